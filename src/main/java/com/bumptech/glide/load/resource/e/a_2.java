/*
 * Converts a wrapper resource into a drawable resource by taking one of its parts. A bitmap part
 * goes through the injected bitmap-to-drawable transcoder, and the other two parts are returned as
 * they are.
 */
package com.bumptech.glide.load.resource.e;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.l;
import com.bumptech.glide.load.resource.bitmap.j;

public class a_2 implements c<com.bumptech.glide.load.resource.d.a_2, com.bumptech.glide.load.resource.a.b_2> {

    private final c<Bitmap, j> c;

    public a_2(c<Bitmap, j> bitmapTranscoder) {
        this.c = bitmapTranscoder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public l<com.bumptech.glide.load.resource.a.b_2> a(l<com.bumptech.glide.load.resource.d.a_2> toTranscode) {
        com.bumptech.glide.load.resource.d.a_2 drawable = toTranscode.d();
        l<Bitmap> bitmapResource = drawable.i();

        if (bitmapResource != null) {
            // The bitmap part wins. When it is null, j() is tried before k(), and k() is returned
            // without a null check.
            return (l<com.bumptech.glide.load.resource.a.b_2>) (l) c.a(bitmapResource);
        } else if (drawable.j() != null) {
            return (l<com.bumptech.glide.load.resource.a.b_2>) (l) drawable.j();
        } else {
            return (l<com.bumptech.glide.load.resource.a.b_2>) (l) drawable.k();
        }
    }

    @Override
    public String b() {
        return "GifWebpBitmapWrapperDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
    }
}
