/*
 * Downloads a remote file into its local path after checking that the scheduled record is still
 * current. Three checks compare the record with freshly read remote metadata, and the databaseFile
 * snapshot with the row now stored. Any mismatch records an OutdatedOperationException and reports
 * the operation to the queue as unsuccessful, with nothing transferred. Otherwise a local
 * directory at the target is removed and a downloader runs; its listener stores merged remote and
 * local metadata. The queue learns the result through update, called from the catch block or from
 * the listener's finally block.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;
import com.gardenex.sync.filesystem.Downloader;
import com.gardenex.sync.filesystem.FileCompleteInfo;
import com.gardenex.sync.filesystem.FileCompleteListener;
import com.gardenex.sync.filesystem.FileCompleteStatus;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.operation.exeption.OutdatedOperationException;
import com.gardenex.sync.queue.SyncQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Objects;

public class OperationDownloadFile extends Operation implements CancellableOperation {

    /**
     * Receives the update calls that report this operation's result.
     */
    private final SyncQueue queue;
    private Downloader downloader;
    /**
     * Database row as it was when the operation was created; it is compared with the current row
     * to detect changes made since.
     */
    FileMetaData databaseFile;

    public OperationDownloadFile(FileMetaData fileRecord, FileMetaData databaseFile, SyncContext context, SyncQueue queue, OperationListener listener) {
        super(fileRecord, context, listener);
        this.queue = queue;
        this.databaseFile = databaseFile;
    }

    @Override
    protected void runOperation() {
        try {
            getContext().getLogger().d(this.getClass().getSimpleName(), "REMOTELY_ADDED/REMOTELY_UPDATED:" + getFileRecord().getFullPath());


            File target = getContext().getLocalFileSystem().getFile(getFileRecord());


            FileMetaData remoteFile = getContext().getRemoteFileSystem().getFileMeta(getFileRecord());
            FileMetaData fileToDownloadDB = getContext().getDatabaseManager().getFileRecord(getFileRecord());

            // The record is stale if the remote date or length has changed since scheduling: a
            // record with length 100 against a remote length of 120 is skipped. A null remoteFile
            // throws here and ends in the catch as a failure.
            if (!Objects.equals(remoteFile.getRemoteLastModifiedDate(), getFileRecord().getRemoteLastModifiedDate())
                    || !Objects.equals(remoteFile.getRemoteContentLength(), getFileRecord().getRemoteContentLength())) {
                getContext().getLogger().w(getClass().getSimpleName(), "REMOTELY_ADDED/REMOTELY_UPDATED do not executed due to outdated");
                setException(new OutdatedOperationException("REMOTELY_ADDED/REMOTELY_UPDATED do not executed due to outdated", getFileRecord()));
                queue.update(this, false);
                return;
            }
            // Passes when both are null or both are non-null; exactly one null means a row
            // appeared or vanished since scheduling.
            if ((databaseFile == null || fileToDownloadDB == null) && databaseFile != fileToDownloadDB) {
                getContext().getLogger().w(getClass().getSimpleName(), "DB_ADDED/DB_UPDATED do not executed due to outdated");
                setException(new OutdatedOperationException("DB_ADDED/DB_UPDATED do not executed due to outdated", getFileRecord()));
                queue.update(this, false);
                return;
            }

            // Reference inequality skips the comparison when both are null or are the same object.
            // Past the previous check, both are otherwise non-null, so the field reads cannot hit
            // null.
            if (databaseFile != fileToDownloadDB && (
                    !Objects.equals(databaseFile.getRemoteLastModifiedDate(), fileToDownloadDB.getRemoteLastModifiedDate())
                            || !Objects.equals(databaseFile.getRemoteContentLength(), fileToDownloadDB.getRemoteContentLength()))) {
                getContext().getLogger().w(getClass().getSimpleName(), "DB_ADDED/DB_UPDATED do not executed due to outdated");
                setException(new OutdatedOperationException("DB_ADDED/DB_UPDATED do not executed due to outdated", getFileRecord()));
                queue.update(this, false);
                return;
            }

            FileMetaData localFile = getContext().getLocalFileSystem().getFileMetaData(getFileRecord());
            // A directory at the target path is deleted so the file can be written there.
            if (localFile != null && localFile.isDirectory()) getContext().getLocalFileSystem().deleteFile(localFile);


            // A null downloader throws at the next line and is handled by the catch.
            this.downloader = getContext().getRemoteFileSystem().getDownloader(getFileRecord(), target);
            downloader.addFileCompleteListener(new DownloadCompleteListener(getFileRecord(), target, getContext()));

            downloader.call();

        } catch (Exception e) {
            failed = true;
            setException(e);
            // failed was just set, so this always reports false.
            queue.update(this, !failed);
            getContext().getLogger().e(this.getClass().getSimpleName(), e);
        }
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.DOWNLOAD_FILE;
    }

    @Override
    public void cancel() {
        // Nothing to cancel until the transfer has been set up.
        if (downloader != null) this.downloader.cancel();
    }

    /**
     * Inner class: it writes the enclosing operation's failed flag and exception and calls update
     * on its queue.
     */
    public class DownloadCompleteListener extends FileCompleteListener {

        private final FileMetaData source;
        private final File target;
        private final SyncContext context;

        public DownloadCompleteListener(FileMetaData source, File target, SyncContext context) {
            this.source = source;
            this.target = target;
            this.context = context;
        }

        @Override
        public void onComplete(Object sender, FileCompleteInfo fileCompleteInfo) {
            try {
                if (fileCompleteInfo.getStatus() == FileCompleteStatus.SUCCESS) {

                    // Remote metadata is read again after the transfer and becomes the stored row.
                    FileMetaData remoteFileMeta = context.getRemoteFileSystem().getFileMeta(source);

                    // For an unencrypted remote file, any leftover local encrypted copy is
                    // removed; if there is none, that is not an error.
                    if (!remoteFileMeta.isFileEncrypted()) {
                        try {
                            context.getLocalFileSystem().deleteEncryptedFile(source);
                        } catch (FileNotFoundException e) {
                            // no encrypted copy to remove
                        }
                    }

                    FileMetaData localFile = context.getLocalFileSystem().getFileMetaData(source);

                    // Local sizes, dates and file id are merged in only when local metadata can be
                    // read; otherwise the row holds remote fields alone.
                    if (localFile != null) {
                        remoteFileMeta.setEncryptedContentLength(localFile.getEncryptedLocalContentLength());
                        remoteFileMeta.setEncryptedLocalLastModifiedDate(localFile.getEncryptedLocalLastModifiedDate());
                        remoteFileMeta.setLocalLastModifiedDate(localFile.getLocalLastModifiedDate());
                        remoteFileMeta.setFileId(localFile.getFileId());
                    }
                    context.getDatabaseManager().updateFile(remoteFileMeta);
                    if (source.isFileEncrypted()) {
                        context.getLogger().d(this.getClass().getSimpleName(), source.getFullPath() + "downloaded encrypted version to " + target.getName());
                    } else {
                        context.getLogger().d(this.getClass().getSimpleName(), source.getFullPath() + " downloaded");
                    }
                } else {
                    failed = true;
                    setException(fileCompleteInfo.getException());
                    context.getLogger().w(this.getClass().getSimpleName(), source.getFullPath() + " download failed", fileCompleteInfo.getException());
                }
            } catch (SQLException e) {
                failed = true;
                setException(e);
                context.getLogger().e(this.getClass().getSimpleName(), e);
            } catch (FileSystemException e) {
                failed = true;
                setException(e);
                context.getLogger().e(this.getClass().getSimpleName(), e);
            }
            finally {
                // Reports success only if neither the transfer nor the database update flagged a
                // failure.
                queue.update(OperationDownloadFile.this, !failed);
            }

        }

    }
}
