package com.gardenex.sync.db;

/**
 * Checked wrapper with a cause-only constructor, so the message is derived from the wrapped
 * exception.
 */
public class DatabaseException extends Exception {
    public DatabaseException(Exception e) {
        super(e);
    }
}
