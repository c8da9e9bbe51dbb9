/*
 * Declares the bitmap, size values, r and s integers and the release hook that both animated
 * drawables implement.
 */
package com.bumptech.glide.load.resource.f;

import android.graphics.Bitmap;

public abstract class d extends com.bumptech.glide.load.resource.a.b_2 {
    public abstract Bitmap d();

    public abstract int e();

    public abstract int f();

    public abstract int r();

    public abstract int s();

    public abstract void w();
}
