/*
 * Compresses request bodies with gzip when the request's Options tag asks for it, and adds a
 * Content-Encoding: gzip header.
 */
package com.valdanor.pinduoduo.arch.quickcall.interceptor;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import com.valdanor.pinduoduo.net_base.hera.model.Options;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GzipInterceptor implements Interceptor {
    /**
     * Wraps a body so its bytes pass through a GzipSink while they are written; the content type
     * is passed through unchanged.
     */
    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // The compressed size is unknown until the body is written, so -1 is reported and
                // OkHttp sends the body without a fixed Content-Length.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing finishes the gzip stream and writes its trailer; without it the server
                // would receive truncated gzip data.
                gzipSink.close();
            }
        };
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Options options = request.tag(Options.class);
        if (options != null && options.isGzip()) {
            // Skipped for requests with no body, and when Content-Encoding is already set, so an
            // encoded body is not compressed twice.
            if (request.body() != null && request.header("Content-Encoding") == null) {
                return chain.proceed(
                        request.newBuilder().header("Content-Encoding", "gzip").method(
                                request.method(), gzipBody(request.body())
                        ).build()
                );
            }
        }

        return chain.proceed(request);
    }
}
