/*
 * Creates the record's directory on the remote side, removing a remote non-directory at the same
 * path first. It then stores the remote metadata in the database, together with the local
 * modification date and the file id.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;
import com.gardenex.sync.filesystem.FileSystemException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public class OperationCreateRemoteDir extends Operation {

    public OperationCreateRemoteDir(FileMetaData fileRecord, SyncContext context, OperationListener listener) {
        super(fileRecord, context, listener);
    }

    @Override
    protected void runOperation() {
        getContext().getLogger().d(this.getClass().getSimpleName(), "LOCALLY_ADDED/LOCALLY_UPDATED:" + getFileRecord().getFullPath());
        try {
            FileMetaData remoteFile = getContext().getRemoteFileSystem().getFileMeta(getFileRecord());
            // A remote file occupying the path is deleted before createDir; an existing remote
            // directory is left to createDir.
            if (remoteFile != null && ! remoteFile.isDirectory()){
                getContext().getRemoteFileSystem().deleteFile(remoteFile);
            }
            getContext().getRemoteFileSystem().createDir(getFileRecord());

            // The local modification date is read first, so that it can be copied onto the remote
            // metadata below.
            getFileRecord().setLocalLastModifiedDate(new Date(getContext().getLocalFileSystem().getFile(getFileRecord()).lastModified()));


            // The database row is built from freshly read remote metadata, not from the record.
            FileMetaData fileMeta = getContext().getRemoteFileSystem().getFileMeta(getFileRecord());

            // Without remote metadata nothing is stored, and the operation is not marked failed.
            if (fileMeta != null) {
                fileMeta.setLocalLastModifiedDate(getFileRecord().getLocalLastModifiedDate());

                fileMeta.setFileId(getFileRecord().getFileId());

                getContext().getDatabaseManager().updateFile(fileMeta);
            }
        } catch (IOException e) {
            failed = true;
            setException(e);
            getContext().getLogger().e(getClass().getSimpleName(), e);
        } catch (FileSystemException e) {
            failed = true;
            setException(e);
            getContext().getLogger().e(getClass().getSimpleName(), e);
        } catch (SQLException e) {
            failed = true;
            setException(e);
            getContext().getLogger().e(getClass().getSimpleName(), e);
        }
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.CREATE_REMOTE_DIR;
    }
}
