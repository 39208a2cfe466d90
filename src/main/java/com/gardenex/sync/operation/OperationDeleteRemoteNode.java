/*
 * Applies a local deletion on the remote side, then removes the database row only when the record
 * is not encrypted. A remote failure throws before the row is touched, so the row survives. For
 * encrypted records the row is kept even after success.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;
import com.gardenex.sync.filesystem.FileSystemException;

import java.sql.SQLException;

public class OperationDeleteRemoteNode extends Operation {

    public OperationDeleteRemoteNode(FileMetaData fileRecord ,SyncContext context, OperationListener listener) {
        super(fileRecord, context, listener);
    }

    @Override
    protected void runOperation() {
        getContext().getLogger().d(this.getClass().getSimpleName(), "LOCALLY_DELETED:" + getFileRecord().getFullPath());

        try {
            getContext().getRemoteFileSystem().deleteFile(getFileRecord());
            // Encrypted records keep their row here, as they also do in OperationDeleteLocalNode.
            if(! getFileRecord().isFileEncrypted()) {
                getContext().getLogger().d(this.getClass().getSimpleName(), "LOCALLY_DELETED NOT ENCRYPTED:" + getFileRecord().getFullPath());
                getContext().getDatabaseManager().deleteFile(getFileRecord());
            }
        } catch (FileSystemException ex) {
            failed = true;
            setException(ex);
            getContext().getLogger().e(this.getClass().getSimpleName(), ex);
        }catch (SQLException ex) {
            failed = true;
            setException(ex);
            getContext().getLogger().e(this.getClass().getSimpleName(), ex);
        }
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.DELETE_REMOTE;
    }

}
