/*
 * Maps the sync layer's file metadata onto real files under one storage directory per account,
 * where each plain file may have an encrypted sibling with the ".sef" suffix. Storage-relative
 * paths are turned into files by resolveInStorage, which refuses any path that escapes the storage
 * directory. list collapses a plain file and its valid ".sef" sibling into one entry. tree_ walks
 * directories breadth-first through list and skips excluded paths read from the database. The
 * storage path is recomputed from the account on every call. The temp directory is created on
 * first use and then shared by every temp file of the instance.
 */
package com.gardenex.javaclient.sync.filesystem;

import com.gardenex.javaclient.controllers.ScreensController;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.db.DatabaseManagerImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.dto.sync.ESyncExclude;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.crypto.EncryptedFileHeader;
import com.gardenex.sync.crypto.FileDecrypter;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncAccount;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.filesystem.FileSystemExceptionCode;
import com.gardenex.sync.filesystem.LocalFileSystem;
import com.gardenex.sync.webdav.DomainMemberKey;
import com.gardenex.sync.webdav.SharingAttributeKey;
import com.gardenex.sync.webdav.WebdavFileMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one account and one database manager for its lifetime; the lazily created temp directory
 * is its only field that changes.
 */
public class LocalFileSystemImpl implements LocalFileSystem {

    /**
     * Shared by the whole class and also handed to every FileDecrypter built here.
     */
    private final static InternalLogger logger = InternalLoggerImpl.getImpl();

    /**
     * relative to the user dir
     */
    public static final String DEFAULT_PATH_FOLDER_NAME = "gardenex";

    /**
     * Cast to EGardenexAccount when reading its id for decryption keys and when a default storage
     * path is stored, so those calls expect that account type.
     */
    private final SyncAccount account;
    private final DatabaseManagerImpl dbm;
    /**
     * Null until getTempDirectory first succeeds; after that every temp file of this instance is
     * created inside it.
     */
    private File tempDir;

    public LocalFileSystemImpl(SyncAccount account, DatabaseManagerImpl dbm) {
        this.account = account;
        this.dbm = dbm;
    }

    @Override
    public File getFile(FileMetaData fileMetaData) {
        return resolveInStorage(fileMetaData.getFullPath());
    }

    public File getFileEncrypted(FileMetaData fileMetaData) throws IOException {
        // Only builds the path of the encrypted sibling and does not check that it exists or has a
        // valid header; getEncryptedFile performs that check.
        return resolveInStorage(fileMetaData.getFullPath() + ".sef");
    }

    public File getFile(String fullPath) {
        return resolveInStorage(fullPath);
    }

    /**
     * Appends the path to the storage base with '/' turned into the platform separator, then
     * compares normalized absolute forms by path element. For base "/s", "/../x" normalizes to
     * "/x" and is rejected, and "a.txt" without a leading slash gives "/sa.txt", which is also
     * rejected. The returned File keeps the unnormalized form.
     */
    private File resolveInStorage(String fullPath) {
        String base = getStorageDirectoryPath();
        File file = new File(base + fullPath.replace("/", File.separator));
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath)) {
            throw new IllegalArgumentException("Path outside of storage directory: " + fullPath);
        }
        return file;
    }

    @Override
    public File getTempDirectory() throws IOException {
        // Created once in the default temp location; a failure is logged and rethrown, and tempDir
        // stays null, so the next call tries again.
        if (tempDir == null) {
            try {
                tempDir = Files.createTempDirectory(null).toFile();
            } catch (IOException ex) {
                logger.e(LocalFileSystemImpl.class.getSimpleName(), "get temp directory", ex);
                throw ex;
            }
        }
        return tempDir;
    }

    public FileMetaData getRootFileMetaData() {
        return WebdavFileMetaData.buildMetaDirectoryFromPath("/");
    }

    /**
     * The storage path is resolved on every call. A missing value falls back to
     * <user.home>/gardenex/<login@host> and is written back to the account. A failed database
     * update is only logged, and the computed path is still returned. The directory is created on
     * demand, so callers can rely on it existing.
     */
    public static String getStorageDirectoryPath(SyncAccount account) {
    	String storageDirectoryPath = null;
    	
    	// Only an EGardenexAccount carries a stored path; for other account types the value stays
    	// null here.
    	if (account instanceof EGardenexAccount)
    	{
    		storageDirectoryPath = ((EGardenexAccount)account).getStorageDirectoryPath();
    	}
    	
    	if (storageDirectoryPath == null)
    	{
            storageDirectoryPath =  System.getProperty("user.home") + 
                    File.separator + DEFAULT_PATH_FOLDER_NAME + 
                    File.separator + getLocalFsName(account);
            ((EGardenexAccount)account).setStorageDirectoryPath(storageDirectoryPath);
            try {
                DatabaseFacadeImpl.getInst().updateAccount((EGardenexAccount)account);
            } catch (Exception ex) {
                Logger.getLogger(LocalFileSystemImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
    	}
    	
    	File dir = new File(storageDirectoryPath);
    	if (!dir.exists()){
    	    dir.mkdirs();
    	}

        return storageDirectoryPath;
    }

    public static String getLocalFsName(SyncAccount account) {
        String domain = account.getDomain();
        if (domain.endsWith("/")) domain = domain.substring(0,domain.length()-1);
        if (domain.contains("://")) {
            return account.getLogin() + "@" + domain.substring(domain.indexOf("://")+3);
        } else {
            return account.getLogin() + "@" + domain;
        }
    }

    @Override
    public String getStorageDirectoryPath() {
        // Each call may write a default path to the database and create the directory, because the
        // static method does both when needed.
        return getStorageDirectoryPath(account);
    }

    @Override
    public File getPublicTempFile() throws IOException {
        // The "pub" and "pri" prefixes only tell the two kinds of temp file apart; both live in
        // the same temp directory.
        return File.createTempFile("pub", ".tmp", getTempDirectory());
    }

    @Override
    public File getPrivateTempFile() throws IOException {
        return File.createTempFile("pri", ".tmp", getTempDirectory());
    }

    @Override
    public boolean fileExists(FileMetaData file) {
        return getFile(file).exists();
    }

    @Override
    public boolean fileExists(String path) {
        return getFile(path).exists();
    }

    @Override
    public List<FileMetaData>  list(FileMetaData directory) throws FileSystemException {
        // The metadata flag is checked before the disk, so a file entry fails with NOT_DIRECTORY
        // even if it exists.
        if (!directory.isDirectory())
            throw new FileSystemException(FileSystemExceptionCode.NOT_DIRECTORY, "Not a directory");
        File localDir = getFile(directory);
        if (localDir==null || !localDir.exists())
            throw new FileSystemException(FileSystemExceptionCode.NOT_DIRECTORY, "Directory does not exists");
        ArrayList<FileMetaData> list = new ArrayList<FileMetaData>();

        // A name ending in ".sef" whose header validates is stored under its base name, so "a.txt"
        // and "a.txt.sef" become one entry. A ".sef" file with an invalid header keeps its full
        // name. The set's iteration order, and so the list order, is unspecified.
        String[] dirContent = localDir.list();
        Set<String> dirContentSet = new HashSet<String>(dirContent.length);
        for (String fileName : dirContent) {
            if (fileName.endsWith(".sef") && isFileEncrypted(new File(localDir, fileName))) {
                dirContentSet.add(fileName.substring(0, fileName.length()-".sef".length()));
            } else {
                dirContentSet.add(fileName);
            }
        }
        for (String path : dirContentSet) {
            // The result is null when neither the plain file nor its sibling exists any longer;
            // tree_ skips such null entries.
            list.add(getFileMetaData(new File(localDir.getPath() + File.separator + path)));
        }
        return list;
    }

    @Override
    public Map<String, FileMetaData> tree() throws FileSystemException {
        return wholeTree_(null);
    }

    @Override
    public Map<String, FileMetaData> treeFiltered() throws FileSystemException {
        // A TreeMap keyed by full path lets tree_ find the nearest exclude with floorKey instead
        // of scanning the whole list.
        TreeMap<String, ESyncExclude> excludes = new TreeMap<String, ESyncExclude>();
        try {
            List<ESyncExclude> excludesList = dbm.getExcludes();
            for (ESyncExclude exclude : excludesList) {
                excludes.put(exclude.getFullPath(), exclude);
            }
        } catch (SQLException ex) {
            Logger.getLogger(LocalFileSystemImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new FileSystemException(ex);
        }

        return wholeTree_(excludes);
    }

    @Override
    public Map<String, FileMetaData> treeFiltered(FileMetaData path) throws FileSystemException {
        TreeMap<String, ESyncExclude> excludes = new TreeMap<String, ESyncExclude>();
        try {
            List<ESyncExclude> excludesList = dbm.getExcludes();
            for (ESyncExclude exclude : excludesList) {
                excludes.put(exclude.getFullPath(), exclude);
            }
        } catch (SQLException ex) {
            Logger.getLogger(LocalFileSystemImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new FileSystemException(ex);
        }

        // Unlike treeFiltered() this starts at the given path, and the starting directory stays in
        // the result because only "/" is removed at the end.
        return tree_(path, excludes);
    }

    private Map<String, FileMetaData> wholeTree_(TreeMap<String, ESyncExclude> excludes) throws FileSystemException {
        FileMetaData directory = WebdavFileMetaData.buildMetaDirectoryFromPath("/");
        return tree_(directory, excludes);
    }

    /**
     * Returns null when the start path exists neither as a plain file nor as ".sef", or when it is
     * excluded. A file gives a one-entry map, and a directory gives a breadth-first map of
     * everything below it, keyed by full path.
     */
    private java.util.Map<String, FileMetaData> tree_(FileMetaData directory, TreeMap<String, ESyncExclude> excludes) throws FileSystemException {

        HashMap<String, FileMetaData> tree = new HashMap<String, FileMetaData>();

        // An encrypted-only file passes this check through its ".sef" sibling.
        if (!fileExists(directory) && !fileExists(directory.getFullPath() + ".sef")) {
            return null;
        }

        if (excludes != null) {
            // floorKey gives the greatest exclude path not above this one. The path is dropped
            // when it is that key or lies below it; a sibling whose name only begins with the
            // same characters is kept.
            String floorKey = excludes.floorKey(directory.getFullPath());
            if (floorKey != null && (directory.getFullPath().equals(floorKey) || directory.getFullPath().startsWith(floorKey + "/"))) return null;
        }

        if (!directory.isDirectory()) {
            // Metadata is rebuilt from disk instead of trusting the caller's object, so sizes and
            // dates are current.
            tree.put(directory.getFullPath(), getFileMetaData(getFile(directory)));
            return tree;
        }

        // Each directory is queued once, when it is first found. Excluded children are skipped
        // before they are queued, so their whole subtree is never listed.
        Queue<FileMetaData> queue = new LinkedList<FileMetaData>();
        queue.offer(directory);
        tree.put(directory.getFullPath(), directory);

        while(queue.peek() != null){
            FileMetaData current = queue.poll();
            for(FileMetaData file : this.list(current)){
                if(file != null) {
                    if (excludes != null) {
                        String floor = excludes.floorKey(file.getFullPath());
                        if (floor != null && (file.getFullPath().equals(floor) || file.getFullPath().startsWith(floor + "/"))) continue;
                    }
                    tree.put(file.getFullPath(), file);
                    if(file.isDirectory()) queue.offer(file);
                }
            }
        }

        // The root entry is dropped so that a whole-tree result holds only real files and folders;
        // for other start directories nothing is removed.
        tree.remove("/");

        return tree;
    }

    @Override
    public FileMetaData getFileMetaDataFiltered(FileMetaData path) throws FileSystemException {
        try {
        List<ESyncExclude> excludesList = dbm.getExcludes();
        for (ESyncExclude exclude : excludesList) {
            // Linear test against every exclude: the excluded entry itself or a path below it.
            if (path.getFullPath().equals(exclude.getFullPath()) || path.getFullPath().startsWith(exclude.getFullPath() + "/"))
                return null;
        }
        } catch (SQLException ex) {
            Logger.getLogger(LocalFileSystemImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new FileSystemException(ex);
        }

        // May still return null when neither the plain file nor a valid encrypted sibling is on
        // disk.
        return getFileMetaData(path);
    }

    @Override
    public void deleteFile(FileMetaData file) throws FileNotFoundException {
        // The path is resolved and checked against storage here; the String overload it calls does
        // no such check.
        File local = getFile(file);
        if (local.exists()) {
            deleteFile(local.getAbsolutePath());
        }
    }

    @Override
    public void deleteEncryptedFile(FileMetaData file) throws FileNotFoundException {
        try {
            File local = getEncryptedFile(file);
            if (local != null && local.exists()) {
                deleteFile(local.getAbsolutePath());
            }
        } catch (IOException ex) {
            logger.e(getClass().getSimpleName(), ex);
        }
    }

    @Override
    public void deleteFile(String file) throws FileNotFoundException {
        // Takes any path as given, not relative to storage; callers in this class pass absolute
        // paths they have already resolved.
        File local = new File(file.replace("/", File.separator));
        if (local.exists()) {
            // directories are deleted together with their content
            if (local.isDirectory()) {
                com.gardenex.sync.filesystem.FileUtils.deleteFileOrNotEmptyFolder(local);
            } else {
                local.delete();
            }
        }
    }

    @Override
    public void copyFile(FileMetaData source, FileMetaData destination, boolean overwrite) throws FileSystemException {
        try {
            // Both sides are checked before any disk access, so a directory on either side fails
            // without touching files.
            if (source.isDirectory() || destination.isDirectory()) {
                throw new FileSystemException(FileSystemExceptionCode.CANT_COPY_DIR, "Cant copy directories");
            }
            File sourceLocal = getFile(source);
            File destinationLocal = getFile(destination);
            // The existence check and the copy are separate steps; copy truncates an existing
            // destination when overwrite is true.
            if (destinationLocal.exists() && !overwrite) {
                throw new FileSystemException(FileSystemExceptionCode.CANT_OVERWRITE, "Destination file exists");
            }
            copy(sourceLocal, destinationLocal);
        } catch (IOException e) {
            logger.e(LocalFileSystemImpl.class.getSimpleName(), "copy file", e);
            throw new FileSystemException(e);
        }
    }

    @Override
    public void moveFile(FileMetaData source, FileMetaData destination, boolean overwrite) throws FileSystemException {
        File sourceLocal = getFile(source);
        File destinationLocal = getFile(destination);
        if (destinationLocal.exists() && !overwrite) throw new FileSystemException(FileSystemExceptionCode.CANT_OVERWRITE, "Destination file exists");
        // Replaces an existing destination only once the source can take its place; a move that
        // fails leaves both as they were and is reported.
        try {
            Files.move(sourceLocal.toPath(), destinationLocal.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public void finalizeDownload(File tempTarget, File target) throws IOException {
        // Renaming is tried first. When it fails, for example across file systems, the bytes are
        // copied and the temp file is deleted. If the copy throws, the temp file is kept because
        // the delete is never reached.
        if(!tempTarget.renameTo(target)) {
            copy(tempTarget, target);
            tempTarget.delete();
        }
    }

    @Override
    public void cancelDownload(File tempTarget, File target) throws IOException {
        // Only the temp file is removed; an existing target is left untouched.
        tempTarget.delete();
    }

    @Override
    public void createDir(FileMetaData root) throws IOException {
        // File metadata is ignored without error; mkdirs also creates any missing parent
        // directories.
        if (root.isDirectory()) {
            File localDir = getFile(root);
            localDir.mkdirs();
        }
    }

    @Override
    public void updateFileMeta(FileMetaData file) {
        // The metadata must carry a local last-modified date, since getTime on a null Date throws
        // NullPointerException.
        getFile(file).setLastModified(file.getLocalLastModifiedDate().getTime());
    }

    /**
     * FileOutputStream truncates dst, and try-with-resources closes both streams even when a read
     * or write fails.
     */
    private void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[1024];
            int len;
            // read fills up to 1024 bytes and returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
            }
        }
    }

    /**
     * Null only when neither the path nor its ".sef" sibling exists; otherwise the lenient builder
     * below is used.
     */
    public FileMetaDataImpl getFileMetaData(File localFile) {
        File encrLocalFile = new File(localFile.getAbsolutePath() + ".sef");
        if (!localFile.exists() && !encrLocalFile.exists()) return null;
        return getFileMetaDataUntrasted(localFile);
    }

    /**
     * Any IOException, including a missing or unreadable file, yields false; otherwise the header
     * parsed from the start of the file decides.
     */
    public boolean isFileEncrypted(File localFile) {
        EncryptedFileHeader encryptedFileHeader = new EncryptedFileHeader();
        try (FileInputStream in = new FileInputStream(localFile)) {
            encryptedFileHeader.init(in);
        } catch (IOException ex) {
            return false;
        }
        return encryptedFileHeader.validateHeader();
    }

    @Override
    public FileMetaDataImpl getFileMetaDataUntrasted(File localFile) {
        File encrLocalFile = null;
        // A ".sef" path counts as the encrypted sibling when it is missing or has a valid header,
        // and the plain path is the name without the suffix. For "/s/a.txt.sef" with a valid
        // header the plain file is "/s/a.txt". A ".sef" file with a bad header is treated as a
        // plain file whose sibling is "a.txt.sef.sef".
        if (localFile.getAbsolutePath().endsWith(".sef") && (!localFile.exists() || isFileEncrypted(localFile))) {
            encrLocalFile = localFile;
            localFile = new File(localFile.getAbsolutePath().substring(0, localFile.getAbsolutePath().length()-".sef".length()));
        } else {
            encrLocalFile = new File(localFile.getAbsolutePath() + ".sef");
        }

        // This is a string prefix test on the absolute path, and files failing it get no metadata.
        if (!localFile.getAbsolutePath().startsWith(getStorageDirectoryPath())) return null;
        FileMetaDataImpl meta = new FileMetaDataImpl();
        meta.setName(localFile.getName());
        // The storage prefix is removed from the parent and every separator is turned into "/".
        // For storage "/s" and file "/s/docs/a.txt" the path is "/docs". A file directly in
        // storage gives "/".
        String path = localFile.getParent().substring(getStorageDirectoryPath().length());
        if(!path.startsWith(File.separator)) {
            path = "/" + path;
        } else {
            path = "/" + path.substring(1);
        }
        path = path.replace(File.separatorChar, '/');
        meta.setPath(path);
        // isDirectory is false for a missing file, so an entry that exists only as ".sef" is
        // reported as a file.
        meta.setDirectory(localFile.isDirectory());
        // Size, date and the File object come from the plain file only when it exists; otherwise
        // only the encrypted fields below are filled.
        if (localFile.exists()) {
            meta.setContentLength(localFile.length());
            meta.setLocalLastModifiedDate(new Date(localFile.lastModified()));
            meta.setFile(localFile);
            try {
                // The id is the text between ",ino=" and the last ")" of the file key's string
                // form. A null key, a different format or a parse error leaves the id unset,
                // because every exception is swallowed.
                BasicFileAttributes attr = Files.readAttributes(localFile.toPath(), BasicFileAttributes.class);
                Object key = attr.fileKey();
                if (key != null) {
                    String keyStr = String.valueOf(key);
                    String ino = keyStr.substring(keyStr.indexOf(",ino=")+5, keyStr.lastIndexOf(")"));
                    meta.setFileId(Long.parseLong(ino));
                }
            } catch(Exception ignore) {}
        }
        // Because this block runs after the plain one, the sibling's id replaces the plain file's
        // id when both exist.
        if (encrLocalFile.exists()) {
            meta.setEncryptedLocalLastModifiedDate(new Date(encrLocalFile.lastModified()));
            meta.setEncryptedContentLength(encrLocalFile.length());
            try {
                BasicFileAttributes attr = Files.readAttributes(encrLocalFile.toPath(), BasicFileAttributes.class);
                Object key = attr.fileKey();
                if (key != null) {
                    String keyStr = String.valueOf(key);
                    String ino = keyStr.substring(keyStr.indexOf(",ino=")+5, keyStr.lastIndexOf(")"));
                    meta.setFileId(Long.parseLong(ino));
                }
            } catch(Exception ignore) {}
        }
        return meta;
    }

    @Override
    public FileMetaData getFileMetaData(FileMetaData metaData) {
        File localFile = getFile(metaData);
        File encrLocalFile = new File(localFile.getAbsolutePath() + ".sef");
        // localE is true when there is no usable plain file: it is missing or is itself encrypted.
        // encrE is true when there is no usable sibling: it is missing or fails header validation.
        // For a missing plain file with a valid ".sef" sibling, localE is true and encrE is false,
        // so metadata is built.
        boolean localE = !localFile.exists() || isFileEncrypted(localFile);
        boolean encrE = !encrLocalFile.exists() || !isFileEncrypted(encrLocalFile);
        if (localE && encrE) return null;
        if (!localFile.getAbsolutePath().startsWith(getStorageDirectoryPath())) return null;
        FileMetaDataImpl meta = new FileMetaDataImpl();
        // The storage root itself has no parent inside storage and gets path "/" and name "".
        meta.setName(localFile.getAbsolutePath().equals(getStorageDirectoryPath()) ? "" : localFile.getName());
        String path = localFile.getAbsolutePath().equals(getStorageDirectoryPath()) ? "" : localFile.getParent().substring(getStorageDirectoryPath().length());
        if(!path.startsWith(File.separator)) {
            path = "/" + path;
        } else {
            path = "/" + path.substring(1);
        }
        meta.setPath(path);
        meta.setDirectory(localFile.isDirectory());
        // A plain file that holds encrypted content contributes no plain size or date, unlike in
        // getFileMetaDataUntrasted.
        if (localFile.exists() && !isFileEncrypted(localFile)) {
            meta.setContentLength(localFile.length());
            meta.setLocalLastModifiedDate(new Date(localFile.lastModified()));
            meta.setFile(localFile);
            try {
                BasicFileAttributes attr = Files.readAttributes(localFile.toPath(), BasicFileAttributes.class);
                Object key = attr.fileKey();
                if (key != null) {
                    String keyStr = String.valueOf(key);
                    String ino = keyStr.substring(keyStr.indexOf(",ino=")+5, keyStr.lastIndexOf(")"));
                    meta.setFileId(Long.parseLong(ino));
                }
            } catch(Exception ignore) {}
        }
        // Only a sibling with a valid header contributes encrypted fields; its id replaces the
        // plain one when both are set.
        if (encrLocalFile.exists() && isFileEncrypted(encrLocalFile)) {
            meta.setEncryptedLocalLastModifiedDate(new Date(encrLocalFile.lastModified()));
            meta.setEncryptedContentLength(encrLocalFile.length());
            try {
                BasicFileAttributes attr = Files.readAttributes(encrLocalFile.toPath(), BasicFileAttributes.class);
                Object key = attr.fileKey();
                if (key != null) {
                    String keyStr = String.valueOf(key);
                    String ino = keyStr.substring(keyStr.indexOf(",ino=")+5, keyStr.lastIndexOf(")"));
                    meta.setFileId(Long.parseLong(ino));
                }
            } catch(Exception ignore) {}
        }
        return meta;
    }

    @Override
    public void clearDecryptedFiles(List<FileMetaData> filesToClear) throws FileNotFoundException {
        for (FileMetaData fileToClear : filesToClear) {
            deleteFile(fileToClear);
        }
    }

    @Override
    public FileDecrypter getFileDecrypter(FileMetaData localSource, File localTargetFile) throws FileNotFoundException {
	    DomainMemberKey[] domainMemberKeys = ScreensController.getDomainMemberKeys(((EGardenexAccount)account).getId());
	    SharingAttributeKey[] sharingAttributeKeys = ScreensController.getSharingAttributeKeys(((EGardenexAccount)account).getId());
            if (domainMemberKeys == null || sharingAttributeKeys == null) return null;
	    FileDecrypter fileDecrypter = new FileDecrypter(logger,domainMemberKeys,sharingAttributeKeys);
	    try {
	        fileDecrypter.setSrc(getFileEncrypted(localSource));
	    } catch (IOException ex) {
	        Logger.getLogger(LocalFileSystemImpl.class.getName()).log(Level.SEVERE, null, ex);
	    }
	    fileDecrypter.setTarget(localTargetFile);
	    return fileDecrypter;
	}

    @Override
    public FileDecrypter getFileDecrypterForFile(File localSourceFile, File localTargetFile) throws FileNotFoundException {
	    DomainMemberKey[] domainMemberKeys = ScreensController.getDomainMemberKeys(((EGardenexAccount)account).getId());
	    SharingAttributeKey[] sharingAttributeKeys = ScreensController.getSharingAttributeKeys(((EGardenexAccount)account).getId());
            if (domainMemberKeys == null || sharingAttributeKeys == null) return null;
	    FileDecrypter fileDecrypter = new FileDecrypter(logger,domainMemberKeys,sharingAttributeKeys);
            fileDecrypter.setSrc(localSourceFile);
	    fileDecrypter.setTarget(localTargetFile);
	    return fileDecrypter;
	}

    @Override
    public File getPublicTempFile(String filename) throws IOException {
        // The name becomes the temp file prefix, so File.createTempFile throws
        // IllegalArgumentException for names shorter than three characters.
        return File.createTempFile(filename, ".tmp", getTempDirectory());
    }

    @Override
    public File getEncryptedFile(FileMetaData file) throws IOException {
        File encFile = resolveInStorage(file.getFullPath() + ".sef");
        if (!isFileEncrypted(encFile) && encFile.exists()) return null;
        return encFile;
    }

    @Override
    public FileMetaData getFileMetaDataUntrasted(String localFile) {
        return getFileMetaDataUntrasted(getFile(localFile));
    }
}
