/*
 * Wraps a ResponseBody and counts the bytes read through source() against the declared content
 * length. It logs an error when a read timeout is queried, or the body is closed, before all
 * declared bytes were read. Content type and length queries pass straight to the delegate.
 */
package com.valdanor.pinduoduo.glide.cdn;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

import com.valdanor.core.log.Logger;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

class ProgressResponseBody extends ResponseBody {
    /**
     * Read only for the log messages.
     */
    private final HttpUrl request;
    private final ResponseBody delegate; // Actual response body
    private BufferedSource bufferedSource; // Wrapped buffered source
    /**
     * Updated by the wrapped source on every read. fullLength is refreshed from the delegate each
     * time, so it is -1 when the length is unknown, and then the incompleteness checks never fire.
     */
    long totalBytesRead = 0;
    long fullLength = 0;

    int statusCode = 0;
    /**
     * Wraps a response body and tracks how many bytes were read from it.
     * @param request    origin url for response.
     * @param delegate    Actual response body.
     * @param statusCode  status code
     */
    ProgressResponseBody(HttpUrl request, ResponseBody delegate, int statusCode) {
        this.request = request;
        this.delegate = delegate;
        this.statusCode = statusCode;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {

            @Override public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                fullLength = delegate.contentLength();
                // At end of stream the counter is set to the full length, so a fully read body
                // never logs as incomplete. A 1000-byte body read as 600 and then 400 ends at
                // 1000.
                if(bytesRead == -1){
                    totalBytesRead = fullLength;
                } else {
                    totalBytesRead += bytesRead;
                }
                return bytesRead;
            }

            @Override
            public Timeout timeout() {
                // Logs each time the timeout is queried while bytes are still missing, along with
                // a stack trace.
                if(totalBytesRead < fullLength){
                    Logger.e("Image.ResponseBody", "response read timeout, url:%s, totalBytesRead:%d, fullLength:%d, stackInfo:%s", request.toString(), totalBytesRead, fullLength, com.bumptech.glide.fork.ForkUtil.getStackTrace(20));
                }
                return super.timeout();
            }
        };
    }


    @Override public MediaType contentType() {
        return delegate.contentType();
    }

    @Override public long contentLength() {
        return delegate.contentLength();
    }


    @Override public BufferedSource source() {
        // Built lazily and cached, so all callers share one counting source and the totals cover
        // every read.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(delegate.source()));
        }
        return bufferedSource;
    }

    @Override
    public void close(){
        // Checked before closing; a body closed after 600 of 1000 bytes logs here.
        if(totalBytesRead < fullLength){
            Logger.e("Image.ResponseBody", "ResponseError stream close abnormal, totalBytesRead:%d, fullLength:%d, url:%s", totalBytesRead, fullLength, request.toString());
        }
        super.close();
    }
}
