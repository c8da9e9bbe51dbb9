/*
 * Meets the encoder contract for WebP drawables without encoding anything: a() writes nothing to
 * the stream and returns false, and the constructor ignores its pool.
 */
package com.bumptech.glide.load.resource.webp;

import java.io.OutputStream;

public class WebpResourceEncoder implements com.bumptech.glide.load.f<WebpDrawableBase> {

    public WebpResourceEncoder(com.bumptech.glide.load.engine.a.c bitmapPool) {
    }

    @Override
    public String b() {
        return "com.bumptech.glide.load.resource.webp.WebpResourceEncoder";
    }

    @Override
    public boolean a(com.bumptech.glide.load.engine.l<WebpDrawableBase> data, OutputStream os) {

        return false;
    }
}
