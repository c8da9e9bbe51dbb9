package com.valdanor.pinduoduo.basekit.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Scales a bitmap so that its long edge has a given length, keeping its aspect ratio.
 */
public class BitmapScaleUtil {

    /**
     * Always a new bitmap (the caller may recycle the source afterwards); null when the source is
     * missing, recycled or empty, or the length is not positive.
     */
    public static Bitmap scale(Bitmap source, int longEdge) {
        if (source == null || source.isRecycled() || longEdge <= 0) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        float ratio = (float) longEdge / Math.max(width, height);
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        Bitmap scaled = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
        if (scaled == source) {
            scaled = source.copy(source.getConfig(), source.isMutable());
        }
        return scaled;
    }
}
