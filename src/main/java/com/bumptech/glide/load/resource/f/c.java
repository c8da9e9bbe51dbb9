/*
 * Holds the given bitmap pool as an implementation of the frame decoder's a_3 type.
 */
package com.bumptech.glide.load.resource.f;

public class c implements com.bumptech.glide.i.a_2.a_3 {
    private final com.bumptech.glide.load.engine.a.c a;

    public c(com.bumptech.glide.load.engine.a.c bitmapPool) {
        this.a = bitmapPool;
    }
}
