/*
 * Uploads an unencrypted local file to the remote store after confirming that the file and its
 * database record are unchanged since the operation was queued. runOperation checks the file on
 * disk against the record's plain local timestamp and length and compares the constructor's
 * database snapshot with a fresh read. It then removes a remote directory at the path, checks the
 * parent quota and starts an Uploader. UploadCompleteListener reads the remote metadata again,
 * merges local values into it and updates the database. Early exits report update(this, false) to
 * the SyncQueue; once an upload starts, the listener's finally block reports the outcome.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;
import com.gardenex.sync.filesystem.FileCompleteInfo;
import com.gardenex.sync.filesystem.FileCompleteListener;
import com.gardenex.sync.filesystem.FileCompleteStatus;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.filesystem.FileSystemExceptionCode;
import com.gardenex.sync.filesystem.Uploader;
import com.gardenex.sync.operation.exeption.OutdatedOperationException;
import com.gardenex.sync.queue.SyncQueue;
import com.gardenex.sync.webdav.WebdavFileMetaData;

import java.io.File;
import java.sql.SQLException;
import java.util.Objects;

public class OperationUploadFile extends Operation implements CancellableOperation {

    Uploader uploader;
    /**
     * Snapshot of the database record taken at construction, compared with a fresh read in
     * runOperation to catch changes made while queued.
     */
    FileMetaData databaseFile;

    private final SyncQueue queue;

    public OperationUploadFile(FileMetaData fileRecord, FileMetaData databaseFile, SyncContext context, SyncQueue queue, OperationListener listener) {
        super(fileRecord, context, listener);
        this.queue = queue;
        this.databaseFile = databaseFile;
    }

    /**
     * Same gate sequence as the encrypted upload but on the plain local timestamp and length; the
     * first failing check records its exception, tells the queue false and returns before any
     * remote call.
     */
    @Override
    protected void runOperation() {
        getContext().getLogger().d(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED" + ":" + getFileRecord().getFullPath());
        try {
            File fileToUpload = getContext().getLocalFileSystem().getFile(getFileRecord());
            FileMetaData fileToUploadDB = getContext().getDatabaseManager().getFileRecord(getFileRecord());
            if (fileToUpload == null) {
                getContext().getLogger().w(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED encrypted local file is null");
                setException(new OutdatedOperationException("LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED encrypted local file is null", getFileRecord()));

                queue.update(this, false);
                return;
            }
            // getTime and unboxing below would fail on null, so a record lacking either value is
            // rejected as outdated.
            if (getFileRecord().getLocalLastModifiedDate() == null || getFileRecord().getLocalContentLength() == null) {
                getContext().getLogger().w(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED corrupted file record: " + getFileRecord().getEncryptedLocalLastModifiedDate() + " " + getFileRecord().getEncryptedLocalContentLength());
                setException(new OutdatedOperationException("LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED corrupted file record: ", getFileRecord()));

                queue.update(this, false);
                return;
            }
            // A record with length 1024 against a file now 2048 bytes long, or any change of
            // modification time in milliseconds, marks the operation outdated.
            if (fileToUpload.lastModified() != getFileRecord().getLocalLastModifiedDate().getTime() ||
                    fileToUpload.length() != getFileRecord().getLocalContentLength()) {
                getContext().getLogger().w(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED do not executed due to outdated");
                setException(new OutdatedOperationException("LOCALLY_ADDED/LOCALLY_UPDATED do not executed due to outdated", getFileRecord()));

                queue.update(this, false);
                return;
            }
            // Two nulls pass, exactly one null is outdated, and two records must agree on local
            // timestamp and length.
            if (databaseFile == null || fileToUploadDB == null) {
                if (databaseFile != fileToUploadDB) {
                    getContext().getLogger().w(this.getClass().getSimpleName(), "DB_ADDED/DB_UPDATED do not executed due to outdated");
                    setException(new OutdatedOperationException("DB_ADDED/DB_UPDATED do not executed due to outdated", getFileRecord()));

                    queue.update(this, false);
                    return;
                }
            }
           else if (!(Objects.equals(databaseFile.getLocalLastModifiedDate(), fileToUploadDB.getLocalLastModifiedDate()) && Objects.equals(databaseFile.getLocalContentLength(), fileToUploadDB.getLocalContentLength()))) {
                getContext().getLogger().w(this.getClass().getSimpleName(), "DB_ADDED/DB_UPDATED do not executed due to outdated");
                setException(new OutdatedOperationException("DB_ADDED/DB_UPDATED do not executed due to outdated", getFileRecord()));

                queue.update(this, false);
                return;
            }

            // A remote directory at this path is deleted; an existing remote file stays and its
            // length is credited in the quota check.
            FileMetaData remoteFile = getContext().getRemoteFileSystem().getFileMeta(getFileRecord());
            if (remoteFile != null && remoteFile.isDirectory()) {
                getContext().getRemoteFileSystem().deleteFile(remoteFile);
            }
            // The parent is the text before the last slash; without a slash substring throws and
            // the catch marks the operation failed.
            String parentPath = getFileRecord().getFullPath().substring(0, getFileRecord().getFullPath().lastIndexOf("/"));
            FileMetaData parent = getContext().getRemoteFileSystem().getFileMeta(parentPath);
            if (parent != null) {
                Long quotaFree = ((WebdavFileMetaData) parent).getQuotaAvailable();
                // Needed space is the local length minus the existing remote length, e.g. quota 30
                // with local 200 over remote 180 passes because only 20 more bytes are needed.
                if (quotaFree != null && (quotaFree < fileToUpload.length() - (remoteFile == null || remoteFile.isDirectory() ? 0l : remoteFile.getRemoteContentLength()))) {
                    getContext().getLogger().w(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED do not executed. Insufficient Storage");

                    setException(new FileSystemException(FileSystemExceptionCode.INSUFFICIENT_STORAGE, "No free space for file " + getFileRecord().getFullPath()));

                    queue.update(this, false);
                    return;
                }
            }

            // The plain upload passes the record's path rather than parent metadata and a name.
            uploader = getContext().getRemoteFileSystem().getUploader(fileToUpload.getAbsolutePath(), getFileRecord().getPath());
            uploader.addFileCompleteListener(new UploadCompleteListener(getFileRecord(), getContext()));
            uploader.call();
        } catch (Exception ex) {
            // queue.update receives false here because failed was just set.
            this.failed = true;

            queue.update(this, !failed);
            setException(ex);
            getContext().getLogger().e(this.getClass().getSimpleName(), ex);
        }
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.UPLOAD_FILE;
    }

    @Override
    public void cancel() {
        // Nothing to cancel until the transfer has been set up.
        if (uploader != null) uploader.cancel();
    }

    /**
     * Completion callback for the plain upload: it writes the same database fields as the
     * encrypted upload's listener, including the encrypted values read from local metadata.
     */
    public class UploadCompleteListener extends FileCompleteListener {
        private final FileMetaData target;
        private final SyncContext context;

        public UploadCompleteListener(FileMetaData target, SyncContext context) {
            this.target = target;
            this.context = context;
        }

        @Override
        public void onComplete(Object sender, FileCompleteInfo fileCompleteInfo) {
            try {
                if (fileCompleteInfo.getStatus() == FileCompleteStatus.SUCCESS) {
                    FileMetaData remoteFileMeta = context.getRemoteFileSystem().getFileMeta(target);
                    // target is the operation's own record, so the new remote timestamp is visible
                    // through getFileRecord too.
                    target.setRemoteLastModifiedDate(remoteFileMeta.getRemoteLastModifiedDate());

                    //update file encrypted last modified date in database
                    FileMetaData localFile =context.getLocalFileSystem().getFileMetaData(target);

                    // Without local metadata the database row is written from remote metadata
                    // alone.
                    if (localFile != null) {
                        remoteFileMeta.setEncryptedContentLength(localFile.getEncryptedLocalContentLength());
                        remoteFileMeta.setEncryptedLocalLastModifiedDate(localFile.getEncryptedLocalLastModifiedDate());
                        remoteFileMeta.setLocalLastModifiedDate(localFile.getLocalLastModifiedDate());
                        remoteFileMeta.setFileId(localFile.getFileId());
                    }
                    context.getDatabaseManager().updateFile(remoteFileMeta);
                    context.getLogger().d(this.getClass().getSimpleName(), target.getFullPath() + " uploaded");
                } else {
                    failed = true;

                    setException(fileCompleteInfo.getException());
                    context.getLogger().w(this.getClass().getSimpleName(), target.getFullPath() + " upload failed", fileCompleteInfo.getException());
                }
            } catch (SQLException ex) {
                failed = true;

                setException(ex);
                context.getLogger().e(this.getClass().getSimpleName(), ex);
            }
            catch (FileSystemException ex) {
                failed = true;

                setException(ex);
                context.getLogger().e(this.getClass().getSimpleName(), ex);
            }
            finally {
                // Runs after success, a failure status or a caught SQL or file-system exception,
                // passing true only if failed stayed false.
                queue.update(OperationUploadFile.this, !failed);
            }
        }
    }

}
