/*
 * Decodes a WebP stream into a WebpDrawableResource by reading all bytes and taking one of three
 * paths. When the options ask for a static image, BitmapFactory decodes one bitmap wrapped in a
 * SystemWebpDrawable or GifWebpDrawable. On API 28 and up, with the config switch on, the bytes go
 * to SystemWebpDrawable. Otherwise the animated decoder is loaded and its first frame seeds a
 * GifWebpDrawable. Every failure returns null.
 */
package com.bumptech.glide.load.resource.webp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.resource.d_2;
import com.valdanor.core.log.Logger;

import java.io.InputStream;

public class WebpResourceDecoder implements com.bumptech.glide.load.e<InputStream, WebpDrawableBase> {

    private final com.bumptech.glide.load.engine.a.c bitmapPool;
    /**
     * One callback, created with the pool, is shared by every animated decode this instance runs.
     */
    private final WebpFrameCallback frameCallback;
    private final Context context;

    public WebpResourceDecoder(Context context, com.bumptech.glide.load.engine.a.c bitmapPool) {
        this.context = context.getApplicationContext();
        this.bitmapPool = bitmapPool;
        frameCallback = new WebpFrameCallback(bitmapPool);
    }

    @Override
    public String b() {
        return "com.bumptech.glide.load.resource.webp.WebpResourceDecoder";
    }

    @Override
    public WebpDrawableResource a(InputStream source, int width, int height, com.bumptech.glide.load.b.b_2 options) {
        final com.bumptech.glide.i.a_2 animatedDecoder = com.bumptech.glide.i.b_2.b();
        // Checked before the stream is read, so with no decoder available the input is left
        // unconsumed.
        if (animatedDecoder == null) {
            return null;
        }
        // Already includes the API 28 check, so the repeated version checks below never change the
        // outcome.
        final boolean useSystemWebp = g_2.b().ai() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        byte[] data = com.bumptech.glide.h.k.q(source);
        //静态解码
        if (options != null && options.bo) {
            Bitmap staticBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (staticBitmap != null) {
                WebpDrawableBase drawable;
                if (useSystemWebp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    drawable = new SystemWebpDrawable(null, staticBitmap, bitmapPool, context);
                } else {
                    drawable = new GifWebpDrawable(context, bitmapPool, d_2.a(),
                            width, height, data.length, staticBitmap, animatedDecoder,
                            com.bumptech.glide.h.k.C(options));
                }
                return new WebpDrawableResource(drawable, width, height, animatedDecoder.d());
            }
            return null;
        }

        // If BitmapFactory cannot decode the bytes here, control falls through to the animated
        // decoder instead of failing.
        if (useSystemWebp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Bitmap firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (firstFrame != null) {
                SystemWebpDrawable drawable = new SystemWebpDrawable(data, firstFrame, bitmapPool, context);
                return new WebpDrawableResource(drawable, width, height, drawable.getFrameCount());
            }
        }

        // Both failure exits below call the decoder's b() before returning null, the same call
        // WebpFrameLoader.clear() makes last.
        animatedDecoder.a(context, data, frameCallback);
        if (animatedDecoder.d() <= 0) {
            Logger.w("Image.WebpResourceDecoder", "getFrameCount() returned <= 0, loadId:%d",
                    com.bumptech.glide.h.k.C(options));
            animatedDecoder.b();
            return null;
        }

        Bitmap firstFrame = animatedDecoder.g();
        if (firstFrame == null) {
            Logger.w("Image.WebpResourceDecoder", "decodeFirstFrame() returned null, loadId:%d",
                    com.bumptech.glide.h.k.C(options));
            animatedDecoder.b();
            return null;
        }
        d_2<Bitmap> transformation = d_2.a();
        GifWebpDrawable drawable = new GifWebpDrawable(context, bitmapPool, transformation,
                width, height, data.length, firstFrame, animatedDecoder, com.bumptech.glide.h.k.C(options));

        return new WebpDrawableResource(drawable, width, height, animatedDecoder.d());
    }
}
