package com.gardenex.sync.filesystem;

import com.gardenex.sync.ModificationsResult;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.FileVersionMetaData;
import com.gardenex.sync.dto.MultipleShare;
import com.gardenex.sync.dto.MultipleShareResult;
import com.gardenex.sync.dto.Participant;
import com.gardenex.sync.dto.Share;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Remote side of sync: transfers, listings, versions, shares, suggestions and change tracking.
 * Most calls fail with FileSystemException.
 */
public interface RemoteFileSystem {

    /**
     * @param fileMetaData    metadata of the remote file, the fullpath of this metadata is used by downloader
     * @param destinationFile local file where download should be saved
     */
    public Downloader getDownloader(FileMetaData fileMetaData, File destinationFile);

    /**
     * Get downloader for specific version of file
     */
    public Downloader getDownloader(FileMetaData fileMetaData, String versionName, File destinationFile);

    /**
     * @param localFilesPath  local path of the file
     * @param remoteFileMeta  metadata of the remote file being de/encrypted
     */
    public Uploader getUploader(String localFilesPath, FileMetaData remoteFileMeta, String versionName);

    /**
     * Uploader without remote metadata, for a specific version name.
     */
    public Uploader getUploader(String localFilesPath, String versionName);

    /**
     * @param localFilesPath local path of the file
     * @param remoteFileMeta contains encryption, name,
     */
    public Uploader getUploader(String localFilesPath, FileMetaData remoteFileMeta);

    /**
     * @param folder optional folder to search in or null to search in the server
     * @param term search term
     * @throws FileSystemException
     */
    public List<FileMetaData> search(FileMetaData folder, String term) throws FileSystemException;

    /**
     * Get direct children meta data of the folder
     */
    public List<FileMetaData> list(FileMetaData folder) throws FileSystemException;

    /**
     *
     * @param folder full tree if null
     */
    public Map<String, FileMetaData> tree(FileMetaData folder) throws FileSystemException;

    /**
     * Removes the remote file or folder.
     */
    public void deleteFile(FileMetaData file) throws FileSystemException;

    /**
     * Versions are named. Those names feed getDownloader, updateToVersion and deleteVersion.
     */
    public List<FileVersionMetaData> getVersions(FileMetaData file) throws FileSystemException;

    /**
     *
     * @param remoteFileMeta the file whose version is used
     * @param version the version name
     */
    public void updateToVersion(FileMetaData remoteFileMeta, String version) throws FileSystemException;

    /**
     * Removes the named version of the file.
     */
    public void deleteVersion(FileMetaData remoteFileMeta, String version) throws FileSystemException;

    /**
     * overrideExisting decides whether an existing target may be replaced.
     */
    public void copyFile(FileMetaData source, FileMetaData target, boolean overrideExisting) throws FileSystemException;

    public void moveFile(FileMetaData src, FileMetaData target, boolean overrideExisting) throws FileSystemException;

    /**
     * Temporary remote target for an upload. Pass it with the final file to finalizeUpload or
     * cancelUpload.
     */
    public FileMetaData getTempFile(FileMetaData target) throws FileSystemException;

    /**
     * Both upload endings take the temporary file first, then the final file.
     */
    public void finalizeUpload(FileMetaData tmpFile, FileMetaData remoteFile) throws FileSystemException;

    public void cancelUpload(FileMetaData tmpFile, FileMetaData finalFile) throws FileSystemException ;

    /**
     * Pushes changed metadata of the file to the server.
     */
    public void updateFileMeta(FileMetaData fileMetaData) throws FileSystemException;

    /**
     * Fetches metadata by record; the overload below takes a path string.
     */
    public FileMetaData getFileMeta(FileMetaData file) throws FileSystemException;

    public FileMetaData getFileMeta(String path) throws FileSystemException;

    /**
     * Gives the view link of the file.
     */
    public String getFileViewHref(FileMetaData fileMeta) throws FileSystemException;

    public void createDir(FileMetaData fileMetaData) throws FileSystemException;

    /**
     * @return single share for it
     * @throws FileSystemException
     */
    public Share getShare(FileMetaData remoteFileMeta) throws FileSystemException;

    /**
     * Sends the whole Share, including participants.
     */
    public void updateShare(Share share) throws FileSystemException;

    /**
     * Shares several resources at once using the "/webdav"-prefixed URIs built by MultipleShare.
     */
    public MultipleShareResult setMultipleShare(MultipleShare multipleShare) throws FileSystemException;

    /**
     * Suggested participants for a query. The next method returns external ones.
     */
    public Participant[] getSuggestions(String query) throws FileSystemException;

    public Participant[] getExternalSuggestions(String query) throws FileSystemException;

    /**
     *
     * @param token token used to track remote changes, or null if first time
     * @throws FileSystemException
     */
    public ModificationsResult getModi(String token) throws FileSystemException;

    /**
     * Get remote filesystem file meta filters out file and including meta which does not pass pull or push fileter
     *
     * @throws FileSystemException
     */
    public FileMetaData getFileMetaFiltered(FileMetaData file) throws FileSystemException;

    /**
     * Filtered lookup by path instead of by record.
     */
    public FileMetaData getFileMetaFiltered(String filePath) throws FileSystemException;

    /**
     * Filtered tree of the whole remote side, the same as passing null to the overload.
     */
    public Map<String, FileMetaData> treeFiltered() throws FileSystemException;

    /**
     * @param folder if null then complete remote fs will be scanned for folders and files
     * @throws FileSystemException
     */
    public Map<String, FileMetaData> treeFiltered(FileMetaData folder) throws FileSystemException;
}
