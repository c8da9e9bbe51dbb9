/*
 * Wraps an output stream and reports a running byte count to a listener after every write,
 * measured against a length fixed at construction. A negative length means the total is unknown;
 * each write then reports -1, -1 and no count is kept.
 */
package com.valdanor.pinduoduo.upload.body;

import com.valdanor.pinduoduo.upload.task.ProgressListener;

import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends OutputStream {

    private final OutputStream delegate;
    private final ProgressListener listener;

    private long bytesWritten;
    private long totalBytes;


    /**
     * The listener must not be null, since every write calls it; a null delegate only turns writes
     * into counting-only calls.
     */
    ProgressOutputStream(OutputStream delegate, final ProgressListener progressListener, long contentLength) {
        this.delegate = delegate;
        this.listener = progressListener;
        this.totalBytes = contentLength;
    }

    @Override
    public void close() throws IOException {
        if (delegate != null) {
            delegate.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if (delegate != null) {
            delegate.flush();
        }
    }

    @Override
    public void write(int w) throws IOException {
        if (delegate != null) {
            delegate.write(w);
        }

        if (totalBytes < 0) {
            listener.onProgress(-1, -1);
            return;
        }

        bytesWritten++;
        listener.onProgress(bytesWritten, totalBytes);
    }

    @Override
    public void write(byte[] byteArray, int off, int len) throws IOException {
        if (delegate != null) {
            delegate.write(byteArray, off, len);
        }

        if (totalBytes < 0) {
            listener.onProgress(-1, -1);
            return;
        }

        // Adds len, capped at the array's length: writing 100 bytes from an 8192-byte array adds
        // 100, and the listener then receives the new total.
        if (len < byteArray.length) {
            bytesWritten += len;
        } else {
            bytesWritten += byteArray.length;
        }

        listener.onProgress(bytesWritten, totalBytes);
    }
}
