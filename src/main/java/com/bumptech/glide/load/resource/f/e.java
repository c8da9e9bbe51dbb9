/*
 * Bundles the codecs for loading drawables of type d: a stream decoder, a file decoder that reuses
 * that stream decoder, an encoder for the decoded drawable and an encoder for the raw stream. Each
 * getter returns the same instance built in the constructor on every call.
 */
package com.bumptech.glide.load.resource.f;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

public class e implements com.bumptech.glide.f.b_2<InputStream, d> {
    private final k e;
    private final com.bumptech.glide.load.resource.b.c<d> h;
    private final l f;
    private final com.bumptech.glide.load.b.l g;

    public e(Context context, com.bumptech.glide.load.engine.a.c bitmapPool) {
        e = new k(context, bitmapPool);
        h = new com.bumptech.glide.load.resource.b.c<>(e);
        f = new l(bitmapPool);
        g = new com.bumptech.glide.load.b.l();
    }

    @Override
    public com.bumptech.glide.load.e<File, d> a() {
        return h;
    }

    @Override
    public com.bumptech.glide.load.e<InputStream, d> b() {
        return e;
    }

    @Override
    public com.bumptech.glide.load.b_2<InputStream> c() {
        return g;
    }

    @Override
    public com.bumptech.glide.load.f<d> d() {
        return f;
    }
}
