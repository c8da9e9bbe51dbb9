/*
 * Lists detectable image formats with an alpha flag; only GIF and PNG_A are marked as having
 * alpha.
 */
package com.valdanor.pinduoduo.glide.util;

public enum ImageType2 {
    GIF(true),
    JPEG(false),
    WEBP_STATIC(false),
    WEBP_ANIMATED(false),
    PNG_A(true),
    PNG(false),
    PDIC(false),
    HEIC(false),
    VIDEO(false),
    UNKNOWN(false);

    private final boolean hasAlpha;

    ImageType2(boolean hasAlpha) {
        this.hasAlpha = hasAlpha;
    }
}
