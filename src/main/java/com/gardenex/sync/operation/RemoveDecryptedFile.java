/*
 * Deletes a decrypted local copy and then its database record, unless the copy is still within its
 * allowed lifetime. run simply delegates to runOperation.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.Synchronizer;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Calendar;

public class RemoveDecryptedFile implements Runnable {
    private final FileMetaData decryptedFile;
    private final SyncContext context;


    public RemoveDecryptedFile(FileMetaData decryptedFile, SyncContext context, OperationListener listener) {
        this.context = context;
        this.decryptedFile = decryptedFile;
    }

    @Override
    public void run() {
        runOperation();
    }

    public SyncContext getContext() {
        return context;
    }

    public FileMetaData getDecryptedFile() {
        return decryptedFile;
    }

    protected void runOperation() {
        getContext().getLogger().d(RemoveDecryptedFile.class.getSimpleName(), "REMOTELY_DELETED:" + getDecryptedFile().getFullPath());
        // Returns without deleting when an encrypted timestamp exists and the local modification
        // time is less than DECRYPTED_LIFE_TIME (30 minutes) ago.
        if(getDecryptedFile().getEncryptedLocalLastModifiedDate() !=null && getDecryptedFile().getLocalLastModifiedDate().getTime()+Synchronizer.DECRYPTED_LIFE_TIME>Calendar.getInstance().getTimeInMillis()) {
            return;
        }
        //try to delete file
        try {
            // A missing file is only logged; the record deletion below still runs because each
            // step has its own try.
            getContext().getLocalFileSystem().deleteFile(getDecryptedFile());
        } catch (FileNotFoundException ex) {
            context.getLogger().e("SYNCHRONIZER", ex);
        }
        //try to delete file record
        try {
            // SQL errors are logged and not rethrown, so the Runnable finishes normally either
            // way.
            getContext().getDatabaseManager().deleteFile(getDecryptedFile());
        } catch (SQLException ex) {
            context.getLogger().e("SYNCHRONIZER", ex);
        }
    }
}
