/*
 * Wraps another request body so its bytes pass through a ProgressOutputStream on their way to the
 * sink. With no listener the delegate writes straight to the sink; with no delegate nothing is
 * written and the length is 0.
 */
package com.valdanor.pinduoduo.upload.body;

import okio.BufferedSink;
import okio.Okio;

import com.valdanor.pinduoduo.upload.task.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

class ProgressRequestBody extends RequestBody {

    private final RequestBody delegate;
    private ProgressListener listener;

    ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;

    }

    public MediaType contentType() {
        return delegate == null ? null : delegate.contentType();
    }

    public long contentLength() throws IOException {
        return delegate == null ? 0L : delegate.contentLength();
    }

    public void writeTo(BufferedSink sink) throws IOException {
        if (delegate != null) {
            if (listener == null) {
                delegate.writeTo(sink);

            } else {
                BufferedSink os_bs = Okio.buffer(Okio.sink(
                        new ProgressOutputStream(sink.outputStream(), listener, this.contentLength())));
                this.delegate.writeTo(os_bs);

                // Okio buffers the wrapped stream, so this flush pushes the last bytes, and their
                // progress report, through before writeTo returns.
                os_bs.flush();
            }
        }
    }
}
