package com.valdanor.pinduoduo.glide.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Gaussian blur of a loaded bitmap (lego images with a local source and a blur style): a
 * separable Gaussian kernel of the given radius (pixels) and sigma, run horizontally then
 * vertically over the ARGB channels.
 */
public class GlideTransform extends BitmapTransformation {
    private final int radius;
    private final int sigma;

    public GlideTransform(Context context, int radius, int sigma) {
        super(context);
        this.radius = Math.max(0, radius);
        this.sigma = sigma;
    }

    @Override
    public String getId() {
        return "GlideTransform(radius=" + radius + ",sigma=" + sigma + ")";
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (radius == 0) {
            return toTransform;
        }
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        int[] pixels = new int[width * height];
        toTransform.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] kernel = kernel(radius, sigma > 0 ? sigma : Math.max(1f, radius / 2f));
        int[] pass = new int[pixels.length];
        blur(pixels, pass, width, height, kernel, true);
        blur(pass, pixels, width, height, kernel, false);

        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static float[] kernel(int radius, float sigma) {
        float[] kernel = new float[radius * 2 + 1];
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            float value = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            kernel[i + radius] = value;
            sum += value;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /**
     * One pass along rows (horizontal) or columns; edge pixels are repeated past the border.
     */
    private static void blur(int[] in, int[] out, int width, int height, float[] kernel, boolean horizontal) {
        int radius = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int sx = horizontal ? Math.min(width - 1, Math.max(0, x + k)) : x;
                    int sy = horizontal ? y : Math.min(height - 1, Math.max(0, y + k));
                    int color = in[sy * width + sx];
                    float weight = kernel[k + radius];
                    a += ((color >>> 24) & 0xFF) * weight;
                    r += ((color >> 16) & 0xFF) * weight;
                    g += ((color >> 8) & 0xFF) * weight;
                    b += (color & 0xFF) * weight;
                }
                out[y * width + x] = (Math.round(a) << 24) | (Math.round(r) << 16)
                        | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
