/*
 * Common view of one file or folder: its identity, paths, access, and sizes and modification dates
 * for the remote, local and encrypted local copies. It also carries lock state, encryption code,
 * share state and href. The isLocalFile, isDbFile and isRemoteFile flags come alongside this data.
 * Setters let callers write dates, encrypted size, encryption code, href and id back onto the same
 * object.
 */
package com.gardenex.sync.dto;

import java.util.Date;

public interface FileMetaData {
    Long getFileId();

    void setFileId(Long id);

    String getName();

    /**
     * @return relative path on the server with the server's URL removed
     */
    String getPath();

    /**
     * @return server path including the current storage path
     */
    String getFullPath();

    AccessType getAccess();

    Long getRemoteContentLength();

    Long getLocalContentLength();

    Long getEncryptedLocalContentLength();

    Date getRemoteLastModifiedDate();

    Date getLocalLastModifiedDate();

    Date getEncryptedLocalLastModifiedDate();

    boolean isDirectory();

    String getEncryptionCode();

    boolean isLocked();

    void lock();

    void unlock();

    void setLocalLastModifiedDate(Date date);

    void setRemoteLastModifiedDate(Date date);

    void setEncryptedLocalLastModifiedDate(Date date);

    void setEncryptedContentLength(Long encryptedContentLength);

    void setEncryptionCode(String encryptionCode);

    SharedResource getSharedResource();

    boolean isLocalFile();

    boolean isDbFile();

    boolean isRemoteFile();

    String getHref();

    void setHref(String href);

    boolean isFileDeleted();

    boolean isFileEncrypted();

}
