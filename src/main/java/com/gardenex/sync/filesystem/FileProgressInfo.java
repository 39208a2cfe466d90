package com.gardenex.sync.filesystem;

/**
 * Progress of a running transfer: bytes processed so far out of the whole content length.
 */
public class FileProgressInfo {

    private long contentLengthBytes;
    private long processedBytes;

    public long getContentLengthBytes() {
        return contentLengthBytes;
    }

    public void setContentLengthBytes(long contentLengthBytes) {
        this.contentLengthBytes = contentLengthBytes;
    }

    public long getProcessedBytes() {
        return processedBytes;
    }

    public void setProcessedBytes(long processedBytes) {
        this.processedBytes = processedBytes;
    }
}
