/*
 * Base for one sync step on a single file record. run() reports the start to the optional
 * listener, executes the subclass's runOperation, then reports the end. Failure is recorded either
 * through the protected failed flag or through setException, which also keeps the cause.
 * Operations sort by type priority, then by path.
 */
package com.gardenex.sync.operation;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;

public abstract class Operation implements Runnable, Comparable<Operation> {

    private final FileMetaData      fileRecord;
    private final SyncContext       context;
    private final OperationListener listener;
    protected     boolean           failed   = false;
    private Exception exception;

    public Operation(FileMetaData fileRecord, SyncContext context, OperationListener listener) {
        this.fileRecord = fileRecord;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Both notifications synchronize on the listener, so operations sharing one listener deliver
     * onStart and onEnd to it one at a time.
     */
    protected void operationStarted() {
        if (listener != null) {
            synchronized (listener) {
                listener.onStart(Operation.this);
            }
        }
    }

    protected void operationEnded() {
        if (listener != null) {
            synchronized (listener) {
                listener.onEnd(Operation.this);
            }
        }
    }

    public FileMetaData getFileRecord() {
        return fileRecord;
    }

    public SyncContext getContext() {
        return context;
    }

    public abstract OperationType getOperationType();

    @Override
    public int compareTo(Operation o) {
        // Enum compareTo follows declaration order in OperationType, so DECRYPT_FILE sorts before
        // DOWNLOAD_FILE.
        int comparePrio = getOperationType().compareTo(o.getOperationType());
        // For two local deletes the path order is reversed so children come first: "/a/b" precedes
        // "/a". Every other type sorts paths ascending, which puts "/a" before "/a/b".
        if (comparePrio == 0 && this.getOperationType() == OperationType.DELETE_LOCAL)
            return o.getFileRecord().getFullPath().compareTo(this.getFileRecord().getFullPath());
        else return comparePrio != 0 ? comparePrio : this.getFileRecord().getFullPath().compareTo(o.getFileRecord().getFullPath());
    }

    @Override
    public void run() {
        operationStarted();
        try {
            runOperation();
        } catch (InterruptedException ie) {
            // An interruption is logged and marked as a failure, but the end notification below
            // still runs.
            failed = true;
            getContext().getLogger().e(getOperationType().toString(), ie);
        }
        operationEnded();
    }

    protected abstract void runOperation() throws InterruptedException;


    /**
     * Returns whether the operation was successful
     * @return true if not successful, false otherwise
     */
    public boolean isFailed() {
        return failed;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.failed = true;
        this.exception = exception;
    }
}
