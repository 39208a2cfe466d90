/*
 * Unchecked exception that carries a path and a Date along with its message. SyncErrorsCollection
 * uses the path as its key.
 */
package com.gardenex.sync;

import java.util.Date;

public class SyncException extends RuntimeException {
    final String path;
    final Date time;

    public SyncException(String message, Date time, String path) {
        super(message);
        this.time = time;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Date getTime() {
        return time;
    }
}
