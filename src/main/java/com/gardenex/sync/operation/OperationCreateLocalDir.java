/*
 * Makes sure a directory exists locally for the record, then stores that directory's local
 * modification date and local file id in the database.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public class OperationCreateLocalDir extends Operation {

    public OperationCreateLocalDir(FileMetaData fileRecord, SyncContext context, OperationListener listener) {
        super(fileRecord, context, listener);
    }

    @Override
    protected void runOperation() {
        getContext().getLogger().d(getClass().getSimpleName(), "REMOTELY_ADDED/REMOTELY_UPDATED:" + getFileRecord().getFullPath());
        try {
            File target = getContext().getLocalFileSystem().getFile(getFileRecord());

            // A regular file at the target path is removed first; otherwise the directory could
            // not be created there.
            if (target.isFile()) target.delete();

            // An existing directory is kept as it is; only its metadata is refreshed below.
            if (!target.exists()) {
                getContext().getLocalFileSystem().createDir(getFileRecord());
            }


            // Clears any earlier failure flag; a database error below sets it again through
            // setException.
            failed = false;
            try {
                getFileRecord().setLocalLastModifiedDate(new Date(getContext().getLocalFileSystem().getFile(getFileRecord()).lastModified()));

                getFileRecord().setFileId(getContext().getLocalFileSystem().getFileMetaData(getFileRecord()).getFileId());

                getContext().getDatabaseManager().updateFile(getFileRecord());
            } catch (SQLException e) {
                setException(e);
                getContext().getLogger().e(getClass().getSimpleName(), e);
            }
        } catch (IOException e) {
            // Covers errors from the local file system calls; no database row is written in that
            // case.
            failed = true;
            setException(e);
            getContext().getLogger().e(getClass().getSimpleName(), e);

        }
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.CREATE_LOCAL_DIR;
    }
}
