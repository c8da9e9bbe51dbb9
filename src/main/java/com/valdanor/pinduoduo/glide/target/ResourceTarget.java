package com.valdanor.pinduoduo.glide.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * A target that is handed the loaded resource alone, and the error drawable alone when the load
 * fails.
 */
public abstract class ResourceTarget<T> extends SimpleTarget<T> {

    @Override
    public void onResourceReady(T resource, GlideAnimation<? super T> glideAnimation) {
        onResourceReady(resource);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        onLoadFailed(errorDrawable);
    }

    public abstract void onResourceReady(T resource);

    public void onLoadFailed(Drawable errorDrawable) {
    }
}
