/*
 * Loads an image from a URL for a context and hands the outcome to a callback.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;

public interface ImageLoader {
    interface ImageLoadCallback {
    }
    void loadImage(Context context, String url, ImageLoadCallback callback);
}
