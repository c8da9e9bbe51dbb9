package com.valdanor.pinduoduo.basekit.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap to JPEG bytes within a size limit. The quality starts at 100 and goes down by 5 until the
 * bytes fit or the quality reaches 0 (then the smallest result is returned, still over the limit).
 * A null or recycled bitmap gives an empty array; the bitmap is left to the caller to recycle.
 */
public class BitmapUtils {

    public static byte[] compressToBytes(Bitmap bitmap, long maxSize) {
        if (bitmap == null || bitmap.isRecycled()) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxSize && quality > 0) {
            out.reset();
            quality -= 5;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }
}
