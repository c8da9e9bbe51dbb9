/*
 * Wraps a drawable of type d as a resource. It records in an n object tagged "webp_a" the sample
 * size, the drawable's e() and f() values, and the bitmap's width and height.
 */
package com.bumptech.glide.load.resource.f;

import com.bumptech.glide.load.resource.bitmap.n;

public class f extends com.bumptech.glide.load.resource.a.a_2<d> {
    private final n c;

    public f(d drawable, int targetWidth, int targetHeight, int sampleSize) {
        super(drawable);
        c = new n(drawable.o(), targetWidth, targetHeight, "webp_a");
        c.k = sampleSize;
        c.f = drawable.e();
        c.g = drawable.f();
        c.d = drawable.d().getWidth();
        c.e = drawable.d().getHeight();
    }

    @Override
    public int g() {
        return ((d) a).r();
    }

    @Override
    public int h() {
        return c.d;
    }

    @Override
    public int i() {
        return c.e;
    }

    @Override
    public n j() {
        return c;
    }

    /**
     * Stops the drawable before calling w(), so the animation ends before the release hook runs.
     */
    @Override
    public void l() {
        ((d) a).stop();
        ((d) a).w();
    }

    /**
     * Prepares the bitmap for drawing ahead of the first draw call.
     */
    @Override
    public void o() {
        ((d) a).d().prepareToDraw();
    }
}
