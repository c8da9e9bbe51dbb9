package com.bumptech.glide.fork;

import android.util.Base64;

/**
 * Stand-in for helpers of the modified Glide 3 build the app was made with (in its shrunk
 * {@code h.i} and {@code h.k} utility classes) that Glide 3.7.0's {@code Util} lacks.
 * Only the members the project calls.
 */
public final class ForkUtil {

    private ForkUtil() {
    }

    /** The calling thread's stack, at most {@code maxFrames} frames below this call, one a line. */
    public static String getStackTrace(int maxFrames) {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        StringBuilder builder = new StringBuilder();
        // frames[0] is getStackTrace itself and frames[1] this method.
        for (int i = 2; i < frames.length && i < maxFrames + 2; i++) {
            builder.append(frames[i]).append('\n');
        }
        return builder.toString();
    }

    /**
     * Milliseconds between two {@code LogTime.getLogTime()} values, which count nanoseconds since
     * boot on Android 4.2 and later.
     */
    public static long getElapsedMillis(long end, long start) {
        return (end - start) / 1000000L;
    }

    /** Decodes URL-safe Base64, as the CDN's watermark parameters carry it; null when it is not Base64. */
    public static byte[] decodeBase64UrlSafe(String text) {
        try {
            return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** URL-safe Base64 without line breaks, as the CDN's watermark parameters take it. */
    public static String encodeBase64UrlSafe(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
