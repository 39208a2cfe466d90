/*
 * Uploads the encrypted copy of a local file to the remote store, but first confirms that nothing
 * changed after the operation was queued. runOperation compares the encrypted file on disk with
 * the record's encrypted timestamp and length. It then compares the database snapshot passed to
 * the constructor with a fresh database read. A null file, a record lacking those values or any
 * mismatch ends the run as outdated; otherwise it removes a remote directory at the path, checks
 * the parent folder's quota and starts an Uploader. Early exits report update(this, false) to the
 * SyncQueue, and after an upload starts, UploadCompleteListener's finally block makes that report.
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

public class OperationUploadEncryptedFile extends Operation implements CancellableOperation {

    /**
     * Set only when runOperation reaches the upload step; cancel depends on it being null before
     * then.
     */
    Uploader uploader;
    /**
     * Database record captured when the operation was built; runOperation compares it with a fresh
     * read to detect a record that changed while the operation waited in the queue.
     */
    FileMetaData databaseFile;
    private final SyncQueue queue;

    public OperationUploadEncryptedFile(FileMetaData fileRecord, FileMetaData databaseFile,SyncContext context, SyncQueue queue, OperationListener listener) {
        super(fileRecord, context, listener);
        this.queue = queue;

        this.databaseFile = databaseFile;
    }

    /**
     * Checks run in order and the first failure records an OutdatedOperationException (or an
     * insufficient-storage FileSystemException) and returns, so no remote call is made for a stale
     * or incomplete record.
     */
    @Override
    protected void runOperation() {
        getContext().getLogger().d(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED" + ":" + getFileRecord().getFullPath());
        try {
            File fileToUpload = getContext().getLocalFileSystem().getEncryptedFile(getFileRecord());
            FileMetaData fileToUploadDB = getContext().getDatabaseManager().getFileRecord(getFileRecord());
            if(fileToUpload == null)
            {
                getContext().getLogger().w(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED encrypted local file is null");
                setException(new OutdatedOperationException("LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED encrypted local file is null",getFileRecord()));

                queue.update(this,false);
                return;
            }
            // The comparison below calls getTime and unboxes the length, so a record missing
            // either value is rejected as outdated instead of throwing a NullPointerException.
            if(getFileRecord().getEncryptedLocalLastModifiedDate() == null || getFileRecord().getEncryptedLocalContentLength() == null){
                getContext().getLogger().w(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED corrupted file record: " + getFileRecord().getEncryptedLocalLastModifiedDate() + " " + getFileRecord().getEncryptedLocalContentLength());
                setException(new OutdatedOperationException("LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED corrupted file record: " ,getFileRecord()));

                queue.update(this,false);
                return;
            }
            // Any difference between the file on disk and the recorded encrypted timestamp
            // (milliseconds) or length marks the run outdated, e.g. a recorded length of 1024
            // against 2048 bytes on disk.
            if(fileToUpload.lastModified() != getFileRecord().getEncryptedLocalLastModifiedDate().getTime() ||
                fileToUpload.length() != getFileRecord().getEncryptedLocalContentLength())
            {
                getContext().getLogger().w(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED do not executed due to outdated");
                setException(new OutdatedOperationException("LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED do not executed due to outdated",getFileRecord()));

                queue.update(this,false);
                return;
            }
            // Two nulls pass; exactly one null means the record appeared or vanished in between
            // and is outdated; two records must agree on encrypted timestamp and length, where
            // Objects.equals also treats two null fields as equal.
            if (databaseFile == null || fileToUploadDB == null) {
                if (databaseFile != fileToUploadDB) {
                    getContext().getLogger().w(this.getClass().getSimpleName(), "DB_ADDED/DB_UPDATED ENCRYPTED do not executed due to outdated");
                    setException(new OutdatedOperationException("DB_ADDED/DB_UPDATED ENCRYPTED do not executed due to outdated", getFileRecord()));

                    queue.update(this, false);
                    return;
                }
            }
            else if (!(Objects.equals(databaseFile.getEncryptedLocalLastModifiedDate(), fileToUploadDB.getEncryptedLocalLastModifiedDate()) &&
                    Objects.equals(databaseFile.getEncryptedLocalContentLength(), fileToUploadDB.getEncryptedLocalContentLength()))) {
                getContext().getLogger().w(this.getClass().getSimpleName(), "DB_ADDED/DB_UPDATED ENCRYPTED do not executed due to outdated");
                setException(new OutdatedOperationException("DB_ADDED/DB_UPDATED ENCRYPTED do not executed due to outdated", getFileRecord()));

                queue.update(this, false);
                return;
            }

            // A remote directory at the target path is deleted before uploading; an existing
            // remote file is kept and its length is credited in the quota check below.
            FileMetaData remoteFile = getContext().getRemoteFileSystem().getFileMeta(getFileRecord());
            if (remoteFile != null && remoteFile.isDirectory()) {
                getContext().getRemoteFileSystem().deleteFile(remoteFile);
            }
            // The parent is the text before the last slash, e.g. /docs/a.txt gives /docs and
            // /a.txt gives an empty string; a path with no slash makes substring throw, and the
            // catch below marks the operation failed.
            String parentPath = getFileRecord().getFullPath().substring(0, getFileRecord().getFullPath().lastIndexOf("/"));
            FileMetaData parent = getContext().getRemoteFileSystem().getFileMeta(parentPath);
            if (parent != null) {
                // A null quota means the server reported none, and the space check is skipped.
                Long quotaFree = ((WebdavFileMetaData) parent).getQuotaAvailable();
                // Only the growth must fit, since the existing remote length is subtracted: with
                // quota 100, local 500 and remote 450, 50 bytes are needed and the check passes;
                // with no remote file the full 500 is needed and it fails.
                if (quotaFree != null && (quotaFree < fileToUpload.length() - (remoteFile == null || remoteFile.isDirectory() ? 0l : remoteFile.getRemoteContentLength()))) {
                    getContext().getLogger().w(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED ENCRYPTED do not executed. Insufficient Storage");

                    setException(new FileSystemException(FileSystemExceptionCode.INSUFFICIENT_STORAGE, "No free space for file " + getFileRecord().getFullPath()));

                    queue.update(this, false);
                    return;
                }
            }
            // The encrypted upload targets the parent metadata plus the record's name, whereas the
            // plain upload passes the record's path.
            uploader = getContext().getRemoteFileSystem().getUploader(fileToUpload.getAbsolutePath(), parent, getFileRecord().getName());
            uploader.addFileCompleteListener(new UploadCompleteListener(getFileRecord(), getContext()));
            // The outcome arrives through the listener registered above, which updates the
            // database and notifies the queue; runOperation does not notify the queue itself after
            // this call.
            uploader.call();
        } catch (Exception ex) {
            // Because failed is set just before, the queue is told false.
            this.failed = true;

            queue.update(this, !failed);
            setException(ex);
            getContext().getLogger().e(this.getClass().getSimpleName(), ex);
        }
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.UPLOAD_ENCRYPTED_FILE;
    }

    @Override
    public void cancel() {
        // Nothing to cancel until the transfer has been set up.
        if (uploader != null) uploader.cancel();
    }

    /**
     * Inner class so it can set the outer operation's failed flag and exception and report that
     * operation to the queue.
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
                // On success the remote metadata is read again, and the database row is built from
                // the server's values.
                if (fileCompleteInfo.getStatus() == FileCompleteStatus.SUCCESS) {
                    FileMetaData remoteFileMeta = context.getRemoteFileSystem().getFileMeta(target);
                    // target is the operation's own record, so the new remote timestamp is also
                    // visible through getFileRecord.
                    target.setRemoteLastModifiedDate(remoteFileMeta.getRemoteLastModifiedDate());

                    //update file encrypted last modified date in database
                    FileMetaData localFile =context.getLocalFileSystem().getFileMetaData(target);
                    context.getLogger().d(this.getClass().getSimpleName(), "localFile for target " + target.getFullPath() + " " +localFile) ;

                    // Local encrypted length and timestamp, plain timestamp and file id are copied
                    // onto the remote metadata; if local metadata is null, the row is written from
                    // remote values alone.
                    if (localFile != null) {
                        remoteFileMeta.setEncryptedContentLength(localFile.getEncryptedLocalContentLength());
                        remoteFileMeta.setEncryptedLocalLastModifiedDate(localFile.getEncryptedLocalLastModifiedDate());
                        remoteFileMeta.setLocalLastModifiedDate(localFile.getLocalLastModifiedDate());
                        remoteFileMeta.setFileId(localFile.getFileId());
                    }
                    context.getDatabaseManager().updateFile(remoteFileMeta);

                    context.getLogger().d(this.getClass().getSimpleName(), "updatedFile " +
                            remoteFileMeta.getFullPath() + " | " +
                            "lts:" + remoteFileMeta.getLocalLastModifiedDate() + " " +
                            "ets:" + remoteFileMeta.getEncryptedLocalLastModifiedDate() + " " +
                            "rts:" + remoteFileMeta.getRemoteLastModifiedDate() + " " +
                            "encC:" + remoteFileMeta.getEncryptionCode()

                    );

                    context.getLogger().d(this.getClass().getSimpleName(), target.getFullPath() + " uploaded");
                } else {
                    // A non-success status carries its own exception, which becomes the
                    // operation's exception.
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
                // passing true only when no branch set failed.
                queue.update(OperationUploadEncryptedFile.this, !failed);
            }
        }
    }

}
