/*
 * Turns the decoder model into a Bitmap resource for one frame. a() takes the decoder's m() bitmap
 * and builds an n from the options' load id, the requested size, the source's h() and i() values
 * and a fixed tag. It then wraps the bitmap with the pool into a bitmap resource.
 */
package com.bumptech.glide.load.resource.webp;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.n;

class WebpFrameResourceDecoder implements com.bumptech.glide.load.e<com.bumptech.glide.i.a_2, Bitmap> {

  private final com.bumptech.glide.load.engine.a.c bitmapPool;

  public WebpFrameResourceDecoder(com.bumptech.glide.load.engine.a.c bitmapPool) {
    this.bitmapPool = bitmapPool;
  }

  @Override
  public String b() {
    return "com.bumptech.glide.load.resource.webp.WebpFrameResourceDecoder";
  }

  @Override
  public com.bumptech.glide.load.engine.l<Bitmap> a(com.bumptech.glide.i.a_2 source, int width, int height,
          com.bumptech.glide.load.b.b_2 options) {

    Bitmap frameBitmap = source.m();
    n dp = com.bumptech.glide.h.k.w(com.bumptech.glide.h.k.C(options),
            frameBitmap,
            width,
            height,
            source.h(),
            source.i(),
            "webp_a");
    return com.bumptech.glide.load.resource.bitmap.c.a(frameBitmap, bitmapPool, dp);
  }
}
