/*
 * Wraps a decoded bitmap in a bitmap drawable built with the given resources. The result is a
 * resource that also carries the bitmap pool.
 */
package com.bumptech.glide.load.resource.e;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.l;
import com.bumptech.glide.load.resource.bitmap.j;
import com.bumptech.glide.load.resource.bitmap.k;

public class b_2 implements c<Bitmap, j> {
    private final Resources c;
    private final com.bumptech.glide.load.engine.a.c d;

    public b_2(Resources resources, com.bumptech.glide.load.engine.a.c bitmapPool) {
        this.c = resources;
        this.d = bitmapPool;
    }

    @Override
    public l<j> a(l<Bitmap> toTranscode) {
        j drawable =  new j(c, toTranscode.d());
        // The input's j() and k() values pass unchanged into the new resource, so they carry over
        // from the bitmap resource.
        return new k(drawable, d, toTranscode.j(), toTranscode.k());
    }

    @Override
    public String b() {
        return "GlideBitmapDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
    }
}
