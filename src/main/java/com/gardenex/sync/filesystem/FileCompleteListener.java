/*
 * Callback receiving the source object and its FileCompleteInfo.
 */
package com.gardenex.sync.filesystem;

public abstract class FileCompleteListener {
    public abstract void onComplete(Object src, FileCompleteInfo info);
}
