/*
 * Applies a remote deletion locally. For an encrypted record only the local encrypted copy is
 * removed, and the database row stays. Otherwise the local file is deleted and then its row, so a
 * failed local delete leaves the row in place.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;

import java.io.FileNotFoundException;
import java.sql.SQLException;

public class OperationDeleteLocalNode extends Operation {

    public OperationDeleteLocalNode(FileMetaData fileRecord, SyncContext context, OperationListener listener) {
        super(fileRecord, context, listener);
    }

    @Override
    protected void runOperation() {
        getContext().getLogger().d(OperationDeleteLocalNode.class.getSimpleName(), "REMOTELY_DELETED:" + getFileRecord().getFullPath());
        try {
            if (getFileRecord().isFileEncrypted()) {
                getContext().getLogger().d(OperationDeleteLocalNode.class.getSimpleName(), "REMOTELY_DELETED ENCRYPTED:" + getFileRecord().getFullPath());
                getContext().getLocalFileSystem().deleteEncryptedFile(getFileRecord());
            }
            else {
                getContext().getLocalFileSystem().deleteFile(getFileRecord());
                getContext().getDatabaseManager().deleteFile(getFileRecord());
            }
        } catch (FileNotFoundException ex) {
            // A missing local file counts as a failure, not as already deleted.
            failed = true;
            setException(ex);
            getContext().getLogger().e(OperationDeleteLocalNode.class.getSimpleName(), ex);
        } catch (SQLException ex) {
            // A database error after a successful local delete leaves the row behind, with the
            // file already gone.
            failed = true;
            setException(ex);
            getContext().getLogger().e(OperationDeleteLocalNode.class.getSimpleName(), ex);
        }
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.DELETE_LOCAL;
    }
}
