package com.gardenex.sync.filesystem;

import com.gardenex.sync.crypto.FileDecrypter;
import com.gardenex.sync.dto.FileMetaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Local side of sync: resolves metadata to files, builds trees and performs file operations in the
 * storage directory.
 */
public interface LocalFileSystem {
    public File getTempDirectory() throws IOException;

    String getStorageDirectoryPath();

    /**
     * The overload takes a file name for the temporary file.
     */
    public File getPublicTempFile() throws IOException;

    public File getPublicTempFile(String fileName) throws IOException;

    public File getPrivateTempFile() throws IOException;

    /**
     * @param fileMetaData has path of the file
     * @return file specified by this metadata empty or non existing file
     * @throws IOException
     */
    public File getFile(FileMetaData fileMetaData) throws IOException;

    /**
     * @param fileMetaData has path of the file
     * @return file specified by this metadata empty or non existing file
     * @throws IOException
     * */
    public File getEncryptedFile(FileMetaData fileMetaData) throws IOException;


    /**
     * @param fileMetaData has path of th file
     * @return true only if file exists
     */
    public boolean fileExists(FileMetaData fileMetaData);

    /**
     * @param path of the file
     * @return true only if file exists
     */
    public boolean fileExists(String path);

    /**
     * @param fileMetaData is a directory ignores modi flag return list of files and folders metadata
     *                     return empty meta data if fileMetaData is not the directory
     * @throws FileSystemException
     */
    public List<FileMetaData> list(FileMetaData fileMetaData) throws FileSystemException;

    /**
     * Unfiltered counterpart of treeFiltered, covering the whole local storage.
     */
    public Map<String, FileMetaData> tree() throws FileSystemException;

    /**
     * A missing file is reported as FileNotFoundException.
     */
    public void deleteFile(FileMetaData fileMetaData) throws FileNotFoundException;

    public void deleteEncryptedFile(FileMetaData fileMetaData) throws FileNotFoundException;

    /**
     * Same as deleteFile by metadata, but addressed by path.
     */
    public void deleteFile(String path) throws FileNotFoundException;

    /**
     * overrideExisting decides whether an existing target may be replaced.
     */
    public void copyFile(FileMetaData src, FileMetaData target, boolean overrideExisting) throws FileSystemException;

    public void moveFile(FileMetaData source, FileMetaData target, boolean overrideExisting) throws FileSystemException;

    /**
     * Pairs with cancelDownload. Each takes the temporary file and the final target.
     */
    public void finalizeDownload(File tmpFile, File targetFile) throws IOException;

    public void cancelDownload(File tmpFile, File targetFile) throws IOException;

    /**
     * Fails with IOException, not FileSystemException, unlike copy and move.
     */
    public void createDir(FileMetaData folderMetaData) throws IOException;

    /**
     * Declares no exception, so failures are not reported to the caller.
     */
    public void updateFileMeta(FileMetaData fileMetaData);

    public FileMetaData getFileMetaData(FileMetaData fileMetaData);

    /**
     * Filtered lookup, and unlike getFileMetaData it can throw.
     */
    public FileMetaData getFileMetaDataFiltered(FileMetaData fileMetaData) throws FileSystemException;

    public Map<String, FileMetaData> treeFiltered() throws FileSystemException;

    /**
     *
     * @param folder if null then complete local fs will be scanned for folders and files
     * @throws FileSystemException
     */
    public Map<String, FileMetaData> treeFiltered(FileMetaData folder) throws FileSystemException;

    /**
     *
     * @param files files ( or file references) to delete
     * @throws FileNotFoundException
     */
    public void clearDecryptedFiles(List<FileMetaData> files) throws FileNotFoundException;

    /**
     * Both decrypter factories throw FileNotFoundException when a handle cannot be opened.
     */
    FileDecrypter getFileDecrypter(FileMetaData fileMeta, File fileHandle) throws FileNotFoundException;

    FileDecrypter getFileDecrypterForFile(File file, File encryptedFileHandle) throws FileNotFoundException;

    /**
     * Builds metadata from a File. The overload below takes a path string.
     */
    public FileMetaData getFileMetaDataUntrasted(File localFile);

    public FileMetaData getFileMetaDataUntrasted(String localFilePath);

}
