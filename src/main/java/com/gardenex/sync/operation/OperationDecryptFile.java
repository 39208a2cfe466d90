/*
 * Produces the plain local file for a record through a decrypter from the local file system, after
 * clearing a local directory at that path. The record's path is blocked in the shared SyncQueue
 * before decryption starts. It is released by the completion listener when the decrypter reports,
 * or by the catch block if setup or the call throws. On success the listener stores the new local
 * modification date; any other status marks the operation failed.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.crypto.FileDecrypter;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;
import com.gardenex.sync.filesystem.FileCompleteInfo;
import com.gardenex.sync.filesystem.FileCompleteListener;
import com.gardenex.sync.filesystem.FileCompleteStatus;
import com.gardenex.sync.queue.SyncQueue;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public class OperationDecryptFile extends Operation implements CancellableOperation {

    /**
     * Shared queue in which this operation blocks its path while the decrypter runs.
     */
    private final SyncQueue queue;
    /**
     * Stays null until runOperation obtains it, which is why cancel checks for null.
     */
    private FileDecrypter decrypter;


    public OperationDecryptFile(FileMetaData fileRecord, SyncContext context, SyncQueue queue, OperationListener listener) {
        super(fileRecord, context, listener);
        this.queue = queue;
    }

    @Override
    protected void runOperation() {
        try {
            getContext().getLogger().d(this.getClass().getSimpleName(), "REMOTELY_ADDED/REMOTELY_UPDATED:" + getFileRecord().getFullPath());

            File target = getContext().getLocalFileSystem().getFile(getFileRecord());
            FileMetaData localFile = getContext().getLocalFileSystem().getFileMetaData(getFileRecord());

            // A directory at the target path is deleted so the decrypted file can be written
            // there.
            if (localFile != null && localFile.isDirectory()) getContext().getLocalFileSystem().deleteFile(localFile);

            this.decrypter = getContext().getLocalFileSystem().getFileDecrypter(getFileRecord(), target);
            // A missing decrypter becomes an exception, so the catch below marks the failure and
            // releases the path.
            if (decrypter == null) throw new RuntimeException("No valid decrypter");
            decrypter.addFileCompleteListener(new DecryptFileCompleteListener(getFileRecord(), target, getContext()));

            // Blocks the path before decryption starts, passing Long.MAX_VALUE as the duration.
            // The matching releaseOperation happens in the listener's finally block or in the
            // catch below.
            queue.blockOperation(getFileRecord().getFullPath(), Long.MAX_VALUE);

            decrypter.call();

        } catch (Exception e) {
            failed = true;
            setException(e);
            queue.releaseOperation(getFileRecord().getFullPath());
            getContext().getLogger().e(this.getClass().getSimpleName(), e);
        }
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.DECRYPT_FILE;
    }

    @Override
    public void cancel() {
        // Nothing to cancel until the decrypter has been set up.
        if (decrypter != null) this.decrypter.cancel();
    }

    /**
     * Inner class, so it sets the enclosing operation's failed flag and exception and uses its
     * queue.
     */
    public class DecryptFileCompleteListener extends FileCompleteListener {

        private final FileMetaData source;
        private final File         target;
        private final SyncContext  context;

        public DecryptFileCompleteListener(FileMetaData source, File target, SyncContext context) {
            this.source = source;
            this.target = target;
            this.context = context;
        }

        @Override
        public void onComplete(Object sender, FileCompleteInfo fileCompleteInfo) {
            try {
                if (fileCompleteInfo.getStatus() == FileCompleteStatus.SUCCESS) {
                    File file = context.getLocalFileSystem().getFile(source);

                    // Reloads the stored row and changes only its local modification date before
                    // writing it back.
                    FileMetaData fileRecord = context.getDatabaseManager().getFileRecord(source);
                    fileRecord.setLocalLastModifiedDate(new Date(file.lastModified()));

                    context.getDatabaseManager().updateFile(fileRecord);
                    context.getLogger().d(getClass().getSimpleName(), source.getFullPath() + " decrypted file to " + target.getAbsolutePath());
                } else {
                    failed = true;
                    setException(fileCompleteInfo.getException());
                    context.getLogger().w(getClass().getSimpleName(), source.getFullPath() + " download failed", fileCompleteInfo.getException());
                }
            } catch (SQLException e) {
                failed = true;
                setException(e);
                context.getLogger().e(getClass().getSimpleName(), e);
            } catch (IOException e) {
                failed = true;
                setException(e);
                context.getLogger().e(getClass().getSimpleName(), e);
            }
            finally {
                // Runs whatever the outcome, lifting the block taken in runOperation.
                queue.releaseOperation(source.getFullPath());
            }
        }
    }
}
