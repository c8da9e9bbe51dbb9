/*
 * Singleton that lazily builds the ImageLoader class registered in ShellClasses and forwards load
 * requests to it. With no implementation, the request is dropped after being reported and logged.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;

public class ImageLoaderShell {

    private volatile static ImageLoaderShell instance = null;
    private ImageLoader imageLoader;

    public static ImageLoaderShell getInstance() {
        if (instance == null) {
            synchronized (ImageLoaderShell.class) {
                if (instance == null) {
                    instance = new ImageLoaderShell();
                }
            }
        }
        return instance;
    }

    private ImageLoaderShell() {
    }

    private ImageLoader createImageLoader() {
        Class<? extends ImageLoader> clazz = ShellClasses.imageLoaderClass;
        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    public void loadImage(Context context, String url, ImageLoader.ImageLoadCallback callback) {
        // Creation runs on the first call and again on each later call while it keeps failing,
        // because a failure leaves the field null.
        if (imageLoader == null) {
            imageLoader = createImageLoader();
        }

        if (imageLoader != null) {
            imageLoader.loadImage(context, url, callback);
        } else {
            // No callback is invoked on this path, so a caller waiting on it hears nothing when no
            // loader exists.
            StatHelper.reportError("error_interface_no_impl");
            LogShell.getInstance().info("loadImg", "no impl");
        }
    }
}
