/*
 * Cancelable Callable reporting to progress and completion listeners. Its call declares no checked
 * exception, and Downloader and Uploader narrow its return type.
 */
package com.gardenex.sync.filesystem;

import java.util.concurrent.Callable;

public interface  RemoteFileOperation extends Callable<Object> {
    public void addFileProgressListener(FileProgressListener progressListener);
    public void addFileCompleteListener(FileCompleteListener completeListener);
    @Override
    public Object call();
    public boolean cancel();
}
