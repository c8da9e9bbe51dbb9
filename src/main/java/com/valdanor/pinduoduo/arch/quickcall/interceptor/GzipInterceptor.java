package com.valdanor.pinduoduo.arch.quickcall.interceptor;

import b.d;
import b.k;
import b.n;

import com.valdanor.pinduoduo.net_base.hera.model.Options;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Compresses the request body on the fly when the request's Options ask for gzip.
 */
public class GzipInterceptor implements Interceptor {
    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType a() {
                return body.a();
            }

            @Override
            public long b() {
                return -1;
            }

            // Content length is unknown until compression finishes, so -1 is reported and the body
            // is sent without a fixed Content-Length.
            @Override
            public void c(d sink) throws IOException {
                d gzipSink = n.c(new k(sink));
                body.c(gzipSink);
                // Closing the gzip sink writes the gzip trailer; without it the receiver gets a
                // truncated stream.
                gzipSink.close();
            }
        };
    }

    @Override
    public Response a(Chain chain) throws IOException {
        Request request = chain.a();
        Options options = request.r(Options.class);
        // Gzip is opt-in per request through the Options tag; a request without Options is sent
        // unchanged.
        if (options != null && options.isGzip()) {
            // Only requests that have a body and no Content-Encoding of their own are compressed,
            // so an already-encoded body is never gzipped twice.
            if (request.q() != null && request.p("Content-Encoding") == null) {
                return chain.b(
                        request.t().o("Content-Encoding", "gzip").u(
                                request.n(), gzipBody(request.q())
                        ).y()
                );
            }
        }

        return chain.b(request);
    }
}
