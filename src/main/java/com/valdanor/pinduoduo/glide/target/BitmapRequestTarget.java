package com.valdanor.pinduoduo.glide.target;

import android.graphics.Bitmap;

import com.bumptech.glide.request.target.SimpleTarget;

/**
 * A target that receives the decoded bitmap itself. GlideUtils loads into it as a bitmap in the
 * image's original format (no pdic or webp rewrite).
 */
public abstract class BitmapRequestTarget extends SimpleTarget<Bitmap> {

    public BitmapRequestTarget() {
    }

    public BitmapRequestTarget(int width, int height) {
        super(width, height);
    }
}
