/*
 * Uploads a file as an HTTP entity while reporting progress and allowing cancellation partway
 * through. writeTo wraps the outgoing stream in a CountingOutputStream, which passes each write
 * through, adds its size to a running total, reports that total to the ProgressListener and then
 * asks the CancelListener whether to stop. Calling cancel only changes the CancelListener's state;
 * the transfer stops at the next write, which throws a FileProgressRequestEntityCanceledException.
 */
package com.gardenex.javaclient.sync.webdav;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * Pass through file data provider. Allows to read progress and transferred bytes.
 */
public class FileProgressRequestEntity extends FileEntity {

    final File file;
    final String contentType;
    private final ProgressListener listener;
    final CancelListener cancelListener;


    /**
     * Both listeners must be non-null, since every write calls them.
     */
    public FileProgressRequestEntity(final File file, final String contentType, final ProgressListener listener, final CancelListener cancelListener) {
        super(file);
        setContentType(contentType);
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
        this.cancelListener = cancelListener;
    }


    public static interface ProgressListener {

        void transferred(long num);
    }

    public static interface CancelListener {

        boolean isCanceled();
        void cancel();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener, this.cancelListener));
    }

    public void cancel() {
        cancelListener.cancel();
    }
    
    /**
     * Being an IOException, it fits the throws clause of the stream's write methods.
     */
    public static class FileProgressRequestEntityCanceledException extends IOException {
        @Override
        public String getMessage(){
            return "File has been canceled";
        }

    }


    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private final CancelListener cancelListener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener, final CancelListener cancelListener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
            this.cancelListener = cancelListener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // The total is cumulative: writes of 4096 and then 1000 bytes report 4096 and then
            // 5096.
            this.transferred += len;
            this.listener.transferred(this.transferred);
            // The check comes after the write, so the current chunk has already gone to the
            // underlying stream when cancellation is detected.
            if (this.cancelListener.isCanceled()) {
                throw new FileProgressRequestEntityCanceledException();
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
            if (this.cancelListener.isCanceled()) {
                throw new FileProgressRequestEntityCanceledException();
            }
        }

    }
}
