/*
 * Glide transformation that crops a loaded image into a circle inside a square bitmap, with an
 * optional stroked ring around it. Glide calls transform, which passes the pool, source and target
 * size to circleCrop. circleCrop scales the source to cover the target, centres it, and paints it
 * into a circle through a shader.
 */
package com.valdanor.pinduoduo.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * 圆形pick对象
 */

public class CircleTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    /**
     * Stroke width in output pixels; zero or less means no ring is drawn.
     */
    private float borderWidth = 0;
    private final int borderColor;

    public CircleTransform(Context context) {
        this(context, 0.0f);
    }

    public CircleTransform(Context context, float borderWidth) {
        this(context, borderWidth, 0xFFE0E0E0);
    }

    public CircleTransform(Context context, float borderWidth, int borderColor) {
        super(context);
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    public String getId() {
        // Glide uses this as the cache key, so changing the rounded width or the color yields a
        // separate cached result.
        return "CircleTransform()" + Math.round(borderWidth) + borderColor;
    }

    private Bitmap circleCrop(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source, int widht, int height) {
        if (null == source) return null;

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        //对图像进行scale
        Matrix matrix = new Matrix();

        // The larger ratio makes the scaled image cover both target sides, e.g. 200x100 into
        // 100x100 gives scale max(0.5, 1) = 1.
        float scale = Math.max((float) widht / sourceWidth, (float) height / sourceHeight);
        matrix.setScale(scale, scale);

        //剪裁圆形图像 圆内接正方形区域, size是边长
        int size = Math.min((int) (sourceWidth * scale), (int) (sourceHeight * scale));
        // Centres the scaled image on the square: in that example size is 100, so it shifts by
        // (-50, 0).
        matrix.postTranslate((size - sourceWidth * scale) / 2f, (size - sourceHeight * scale) / 2f);
        // The border width is subtracted so the ring fits inside the square: with size 100 and
        // width 4, r is 48.
        float r = (float) (size - borderWidth) / 2f;

        //新建圆形剪裁然后填充bitmap
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        // Reuses a pooled bitmap of the exact size when Glide has one, and otherwise allocates a
        // new one.
        Bitmap result = pool.get(size, size, config);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, config);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        BitmapShader bsp = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bsp.setLocalMatrix(matrix);
        paint.setShader(bsp);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        if (borderWidth > 0) {
            Paint paint1 = new Paint();
            paint1.setStyle(Paint.Style.STROKE);
            paint1.setAntiAlias(true);
            paint1.setColor(borderColor);
            paint1.setStrokeWidth(borderWidth);
            // Tracing width 4: r1 is 50, so the ring is centred on the square, covers radii 46 to
            // 50, and the image fills radius 46 inside it.
            float r1 = r + (borderWidth / 2);
            canvas.drawCircle(r1, r1, r, paint1);
            canvas.drawCircle(r1, r1, r - borderWidth / 2, paint);
        } else {
            // With no border, the circle fills the whole square, centred at (r, r).
            canvas.drawCircle(r, r, r, paint);
        }

        return result;
    }

    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap transformed,
                               int outWidth, int outHeight) {
        return circleCrop(pool, transformed, outWidth, outHeight);
    }
}
