/*
 * Replaces the body of responses for which c() is true with an UngzipBody wrapping the original,
 * and leaves other responses as they are. unGzip performs the same step on a byte array held in
 * memory.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import okhttp3.aa;
import okhttp3.ai;
import okhttp3.aj;
import okhttp3.z;

import okio.d;
import okio.k;
import okio.n;

public class UngzipInterceptor implements z {



    @Override
    public ai intercept(a_2 chain) throws IOException {



        ai response = chain.a(chain.a());
        return response.c() ? response.h().a(new UngzipBody(response.g())).a() : response;
    }

    public static byte[] unGzip(byte[] originBytes) throws IOException {
        // A null input gives a null result; malformed data makes the GZIPInputStream constructor
        // throw an IOException, and the finally block closes the stream once it has been opened.
        if (originBytes == null) return null;


        GZIPInputStream gis = null;
        try {
            gis = new GZIPInputStream(new ByteArrayInputStream(originBytes));
            return MUtils.read(gis);
        } finally {
            IOUtils.closeQuietly(gis);
        }
    }


    static class UngzipBody extends aj {

        private final aj delegate;
        private d source;

        public UngzipBody(aj delegate) {
            this.delegate = delegate;
        }

        @Override
        public aa contentType() {
            return delegate.contentType();
        }

        @Override
        public synchronized d source() {
            // Built once under the lock, so repeated or concurrent source() calls share one
            // wrapper over delegate.source().
            if (source == null) source = n.a(new k(delegate.source()));
            return source;
        }

        @Override
        public long contentLength() {
            // Reports -1 instead of passing on the delegate's length.
            return -1;
        }
    }
}
