/*
 * Outcome of a finished file operation, passed to FileCompleteListener: a status that starts as
 * SUCCESS and an optional exception.
 */
package com.gardenex.sync.filesystem;

public class FileCompleteInfo {

    private FileCompleteStatus status = FileCompleteStatus.SUCCESS;
    private Exception exception; //set when an error occurred

    public boolean isError() {
        return getStatus() == FileCompleteStatus.ERROR;
    }

    public boolean isCanceled() {
        return getStatus() == FileCompleteStatus.CANCELED;
    }

    public boolean isSuccess() {
        return getStatus() == FileCompleteStatus.SUCCESS;
    }

    public FileCompleteStatus getStatus() {
        return status;
    }

    public void setStatus(FileCompleteStatus status) {
        this.status = status;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * A non-null exception also switches status to ERROR. A null exception leaves status
     * unchanged, so clearing the exception does not restore SUCCESS.
     */
    public void setException(Exception exception) {
        if(exception != null){
            setStatus(FileCompleteStatus.ERROR);
        }
        this.exception = exception;
    }
}
