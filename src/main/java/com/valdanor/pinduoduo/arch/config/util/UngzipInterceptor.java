package com.valdanor.pinduoduo.arch.config.util;

import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

/**
 * Replaces successful bodies with a lazily gunzipped stream; failed responses keep their raw body.
 */
public class UngzipInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response resp = chain.proceed(chain.request());

        return !resp.isSuccessful() ? resp : resp.newBuilder().body(new UngzipBody(resp.body())).build();
    }

    /**
     * Null input gives null; malformed gzip data throws IOException and the stream is still
     * closed.
     */
    public static byte[] unGzip(byte[] compressedData) throws IOException {
        if (compressedData == null) {
            return null;
        }
        GZIPInputStream gzipInputStream=null;
        try {
             gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressedData));
            return MUtils.read(gzipInputStream);
        } finally {
            IOUtils.closeQuietly(gzipInputStream);
        }
    }

    static class UngzipBody extends ResponseBody {

        private final ResponseBody delegate;
        private BufferedSource source;

        public UngzipBody(ResponseBody delegate) {
            this.delegate = delegate;
        }

        @Override
        public MediaType contentType() {
            return this.delegate.contentType();
        }

        @Override
        public synchronized BufferedSource source() {
            if (this.source == null) {
                this.source = Okio.buffer(new GzipSource(this.delegate.source()));
            }
            return this.source;
        }

        @Override
        public long contentLength() {
            // The uncompressed size is unknown until fully read, so the length is reported as -1.
            return -1;
        }
    }

}
