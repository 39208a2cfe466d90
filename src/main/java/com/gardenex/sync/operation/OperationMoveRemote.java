/*
 * Moves a remote file to a destination record's path. It then replaces the source's database row
 * with one built from the destination's freshly read remote metadata.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;
import com.gardenex.sync.filesystem.FileSystemException;

import java.sql.SQLException;

public class OperationMoveRemote extends Operation  {
    /**
     * Target record; its local modification date and file id are copied into the new database row.
     */
    private final FileMetaData destination;

    public OperationMoveRemote(FileMetaData fileRecord, FileMetaData destination, SyncContext context, OperationListener listener) {
        super(fileRecord, context, listener);
        this.destination = destination;
    }

    @Override
    protected void runOperation() {

        getContext().getLogger().d(this.getClass().getSimpleName(), "MOVE:" + getFileRecord().getFullPath());

        try {
            getContext().getRemoteFileSystem().moveFile(getFileRecord(), destination, true);
            // The source row is removed right after the move, before the destination metadata is
            // read.
            getContext().getDatabaseManager().deleteFile(getFileRecord());

            FileMetaData fileMeta = getContext().getRemoteFileSystem().getFileMeta(destination);
            // With no remote metadata for the destination, the source row is gone and no
            // replacement is stored, and the operation is not marked failed.
            if (fileMeta != null) {
                fileMeta.setLocalLastModifiedDate(destination.getLocalLastModifiedDate());
                fileMeta.setFileId(destination.getFileId());
                getContext().getDatabaseManager().updateFile(fileMeta);
            }

        } catch (FileSystemException ex) {
            failed = true;
            setException(ex);
            getContext().getLogger().e(this.getClass().getSimpleName(), ex);
        } catch (SQLException ex) {
            failed = true;
            setException(ex);
            getContext().getLogger().e(this.getClass().getSimpleName(), ex);
        }
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.MOVE_REMOTE;
    }
}
