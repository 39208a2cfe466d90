/*
 * Callback receiving the source object and a FileProgressInfo.
 */
package com.gardenex.sync.filesystem;

public abstract class FileProgressListener {

    public abstract void onProgress(Object src, FileProgressInfo info);

}
