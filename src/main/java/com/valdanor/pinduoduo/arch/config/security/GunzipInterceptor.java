/*
 * Decompresses gzip data in two ways: a static helper inflates a whole byte array at once, and, as
 * an OkHttp interceptor, the class wraps the body of each successful response so that reading it
 * yields the gunzipped bytes. The wrapping body builds its GzipSource over the original source
 * only on the first call to source().
 */
package com.valdanor.pinduoduo.arch.config.security;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

import com.valdanor.pinduoduo.arch.foundation.functional.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GunzipInterceptor implements okhttp3.Interceptor {

    /**
     * Returns null for null input; otherwise it inflates the whole array through
     * ConfigUtils.readStream, and the finally block closes the stream even when reading throws.
     */
    public static byte[] gunzip(byte[] buf) throws IOException {
        if (buf == null) {
            return null;
        }
        GZIPInputStream gis = null;
        try {
            gis = new GZIPInputStream(new ByteArrayInputStream(buf));
            return ConfigUtils.readStream(gis);
        } finally {
            IoUtils.closeQuietly(gis);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        // Only successful responses get the decompressing body; all others pass through unchanged.
        if (originalResponse.isSuccessful()) {
            return originalResponse.newBuilder()
                    .body(new GunzipResponseBody(originalResponse.body()))
                    .build();
        }
        return originalResponse;
    }

    static class GunzipResponseBody extends ResponseBody {

        private final ResponseBody originalBody;
        private BufferedSource bufferedSource;

        public GunzipResponseBody(ResponseBody body) {
            this.originalBody = body;
        }

        @Override
        public MediaType contentType() {
            return originalBody.contentType();
        }

        @Override
        public long contentLength() {
            // -1 means the length is unknown, because the decompressed size is known only after
            // reading.
            return -1;
        }

        @Override
        public synchronized BufferedSource source() {
            // The source is built once and cached, and the method is synchronized, so every caller
            // shares one decompressing stream instead of wrapping the original source twice.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(new GzipSource(originalBody.source()));
            }
            return bufferedSource;
        }
    }
}
