/*
 * Presents itself as a transformation for d drawables, reusing the frame transformation's id.
 * transform returns the input resource unchanged whatever size is requested, and the frame
 * transformation and pool are only stored.
 */
package com.bumptech.glide.load.resource.f;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;

public class g implements Transformation<d> {
    private final com.bumptech.glide.load.engine.a.c b;
    private final Transformation<Bitmap> a;

    public g(Transformation<Bitmap> frameTransformation, com.bumptech.glide.load.engine.a.c bitmapPool) {
        this.a = frameTransformation;
        this.b = bitmapPool;
    }

    @Override
    public String getId() {
        return a.getId();
    }

    @Override
    public com.bumptech.glide.load.engine.l<d> transform(com.bumptech.glide.load.engine.l<d> resource, int outWidth, int outHeight) {
        return resource;
    }
}
