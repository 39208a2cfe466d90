/*
 * Base for an upload task run as a Callable whose call returns FileMetaData, built like
 * Downloader. Listeners go into plain lists for subclasses to notify. The volatile canceled flag
 * lets a cancel from another thread be seen by the running call.
 */
package com.gardenex.sync.filesystem;

import com.gardenex.sync.dto.FileMetaData;

import java.util.ArrayList;
import java.util.List;

public abstract class Uploader implements RemoteFileOperation {

    protected final List<FileProgressListener> progressListenerList;
    protected final List<FileCompleteListener> completeListenerList;
    protected volatile Boolean canceled;

    protected Uploader() {
        this.progressListenerList = new ArrayList<FileProgressListener>();
        this.completeListenerList = new ArrayList<FileCompleteListener>();
        this.canceled = false;
    }

    @Override
    public void addFileProgressListener(FileProgressListener progressListener) {
        progressListenerList.add(progressListener);
    }

    @Override
    public void addFileCompleteListener(FileCompleteListener completeListener) {
        completeListenerList.add(completeListener);
    }

    @Override
    public abstract FileMetaData call();

    @Override
    public abstract boolean cancel();
}
