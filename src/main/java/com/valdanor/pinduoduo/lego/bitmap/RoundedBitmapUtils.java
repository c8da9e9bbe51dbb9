package com.valdanor.pinduoduo.lego.bitmap;

/**
 * Bitmap helpers of the lego image loaders.
 */
public class RoundedBitmapUtils {

    /**
     * Whether the image source is inline data ("data:..." URI) rather than a URL to fetch.
     */
    public static boolean isDataUri(String url) {
        return url != null && url.startsWith("data:");
    }
}
