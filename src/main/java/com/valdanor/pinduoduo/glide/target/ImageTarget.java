package com.valdanor.pinduoduo.glide.target;

import android.graphics.drawable.Drawable;

/**
 * A target that shows the placeholder while loading and the error drawable on failure through
 * {@link #showDrawable}, and is handed the loaded resource.
 */
public abstract class ImageTarget extends ResourceTarget<Object> {

    @Override
    public void onLoadStarted(Drawable placeholder) {
        showDrawable(placeholder);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        showDrawable(errorDrawable);
    }

    public void showDrawable(Drawable drawable) {
    }
}
