package com.valdanor.pinduoduo.glide.target;

import android.graphics.drawable.Drawable;

/**
 * A target told of the placeholder when the load starts and handed the loaded resource.
 */
public abstract class ImageCallback extends ResourceTarget<Object> {

    @Override
    public void onLoadStarted(Drawable placeholder) {
        onLoadPlaceholder(placeholder);
    }

    public void onLoadPlaceholder(Drawable placeholder) {
    }
}
