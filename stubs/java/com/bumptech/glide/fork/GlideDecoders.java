package com.bumptech.glide.fork;

import com.valdanor.pinduoduo.glide.pdic.PdicDecoder;

/**
 * Stand-in for the decoder registration the modified Glide 3 build the app was made with had on
 * its {@code Glide} class. Glide 3.7.0 decodes no pdic images, so the registered decoder is only
 * kept. Only the members the project calls.
 */
public final class GlideDecoders {

    private static volatile PdicDecoder pdicDecoder;

    private GlideDecoders() {
    }

    public static void setPdicDecoder(PdicDecoder decoder) {
        pdicDecoder = decoder;
    }
}
