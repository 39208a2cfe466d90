/*
 * Wraps a SynchronizerUpdateResult together with a sync token string. The four collection getters
 * pass straight through to the wrapped result.
 */
package com.gardenex.sync;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.operation.Operation;

import java.util.Collection;

public class SynchronizerUpdateResultWithSyncToken {

    final String syncToken;
    final SynchronizerUpdateResult result;

    /**
     * The result comes first and the token second. A null result makes every delegating getter
     * throw NullPointerException.
     */
    public SynchronizerUpdateResultWithSyncToken(SynchronizerUpdateResult result, String syncToken) {
        this.result = result;
        this.syncToken = syncToken;
    }

    public SynchronizerUpdateResult getResult() {
        return result;
    }

    public Collection<Operation> getOperations() {
        return result.getOperations();
    }

    public Collection<FileMetaData> getDatabaseCreate() {
	return result.getDatabaseCreate();
    }

    public Collection<FileMetaData> getDatabaseDelete() {
	return result.getDatabaseDelete();
    }

    public Collection<SyncException> getExceptions() {
	return result.getExceptions();
    }

    public String getSyncToken() {
	return syncToken;
    }

}
