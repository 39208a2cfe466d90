/*
 * Holds metadata for one file or directory on the local filesystem as a mutable bean that callers
 * fill through setters before reading. Several interface queries answer with fixed values instead
 * of stored state: access is always owner, the origin flags always say local file, and local and
 * remote lengths share one stored length. Whether the file counts as encrypted depends only on
 * whether an encrypted modification date has been stored.
 */
package com.gardenex.javaclient.sync.filesystem;

import com.gardenex.sync.dto.AccessType;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SharedResource;

import java.io.File;
import java.util.Date;

/**
 * Implementation of FileMetaData for files on the local filesystem.
 */
public class FileMetaDataImpl implements FileMetaData {

    /**
     * Inserted between path and name by getFullPath only when the path does not already end with
     * it.
     */
    private static final String SEPARATOR = "/";
    private String name;
    private String path;
    private Date lastLocalModifiedDate;
    /**
     * Written by both encrypted-date setters; a non-null value here is what makes isFileEncrypted
     * return true.
     */
    private Date lastEncryptedLocalModifiedDate;
    private Date lastRemoteModifiedDate;
    private Long contentLength;
    /**
     * Written by both setEncryptedContentLength and setEnctyptedContentLength, which share this
     * single field.
     */
    private Long enctyptedContentLength;
    private boolean directory;
    private File file;
    private Long fileId;

    public String getName() {

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Avoids a doubled separator: path "docs" with name "a.txt" gives "docs/a.txt", and path
     * "docs/" gives the same result. Path must be set first, because a null path throws
     * NullPointerException at endsWith.
     */
    public String getFullPath() {
        if (!path.endsWith(SEPARATOR)) {
            return path + SEPARATOR + name;
        } else {
            return path + name;
        }
    }

    public AccessType getAccess() {
        return AccessType.OWNER;
    }

    /**
     * Local and remote lengths are not tracked separately, so both return the same contentLength
     * value.
     */
    public Long getRemoteContentLength() {
        return getContentLength();
    }

    public Long getLocalContentLength() {
        return getContentLength();
    }

    public Date getRemoteLastModifiedDate() {
        return lastRemoteModifiedDate;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getLocalLastModifiedDate() {
        return lastLocalModifiedDate;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public void setContentLength(Long contentLength) {
        this.contentLength = contentLength;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Lock state is not kept: lock and unlock do nothing, so this stays false after either call.
     */
    public boolean isLocked() {
        return false;
    }

    public void lock() {
    }

    public void unlock() {
    }

    public void setLocalLastModifiedDate(Date localLastModifiedDate) {
        this.lastLocalModifiedDate = localLastModifiedDate;
    }

    public void setRemoteLastModifiedDate(Date remoteLastModifiedDate) {
        this.lastRemoteModifiedDate = remoteLastModifiedDate;
    }

    public SharedResource getSharedResource() {
        return null;

    }


    /**
     * These three flags tell callers where the metadata came from, and this class always reports a
     * local file.
     */
    @Override
    public boolean isLocalFile() {
        return true;
    }

    @Override
    public boolean isDbFile() {
        return false;
    }

    @Override
    public boolean isRemoteFile() {
        return false;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    @Override
    public String getHref() {
        return null;
    }

    @Override
    public void setHref(String href) {
    }

    @Override
    public boolean isFileDeleted() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Long getEncryptedLocalContentLength() {
        return this.enctyptedContentLength;
    }

    @Override
    public Date getEncryptedLocalLastModifiedDate() {
        return this.lastEncryptedLocalModifiedDate;
    }

    @Override
    public String getEncryptionCode() {
        return null;
    }

    @Override
    public void setEncryptedLocalLastModifiedDate(Date encryptedLocalLastModifiedDate) {
        this.lastEncryptedLocalModifiedDate = encryptedLocalLastModifiedDate;
    }

    @Override
    public void setEncryptionCode(String encryptionCode) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isFileEncrypted() {
        // Only the encrypted date is checked, so storing just an encrypted length still leaves
        // this false.
        return lastEncryptedLocalModifiedDate != null;
    }

    @Override
    public void setEncryptedContentLength(Long enctyptedContentLength) {
        this.enctyptedContentLength = enctyptedContentLength;
    }

    public Date getLastEncryptedLocalModifiedDate() {
        return lastEncryptedLocalModifiedDate;
    }

    /**
     * Writes the same field as setEncryptedLocalLastModifiedDate, so either setter affects
     * isFileEncrypted.
     */
    public void setLastEncryptedLocalModifiedDate(Date lastEncryptedLocalModifiedDate) {
        this.lastEncryptedLocalModifiedDate = lastEncryptedLocalModifiedDate;
    }

    public Long getEnctyptedContentLength() {
        return enctyptedContentLength;
    }

    public void setEnctyptedContentLength(Long enctyptedContentLength) {
        this.enctyptedContentLength = enctyptedContentLength;
    }
}
