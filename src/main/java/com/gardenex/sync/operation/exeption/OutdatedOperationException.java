package com.gardenex.sync.operation.exeption;

import com.gardenex.sync.dto.FileMetaData;

/**
 * An operation that was not run because its file changed after it was queued. The file is synced
 * again.
 */
public class OutdatedOperationException extends Exception {

    private final FileMetaData file;

    public OutdatedOperationException(String message, FileMetaData file) {
        super(message);
        this.file = file;
    }

    public FileMetaData getFile() {
        return file;
    }
}
