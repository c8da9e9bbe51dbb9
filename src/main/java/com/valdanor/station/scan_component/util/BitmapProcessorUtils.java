/*
 * Turns camera frames and image files into bitmaps sized for display or processing. nv21ToBitmap
 * converts an NV21 frame to ARGB with RenderScript and, unless the ARGB result is wanted, copies
 * it to RGB_565 and passes it to rotateAndScale, which rotates, scales to the preview size and
 * recycles intermediate bitmaps. decodeSampledFile reads a file at reduced resolution, using
 * calculateInSampleSize to pick a power-of-two sample factor for a 480 by 800 target.
 */
package com.valdanor.station.scan_component.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.station.ImageUtils;

public class BitmapProcessorUtils {

    public static Bitmap decodeSampledFile(String path) {
        // Any exception during decoding is logged and turns into a null return.
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = true;
            // 先只解码尺寸
            BitmapFactory.decodeFile(path, options);
            // The bounds pass fills outWidth and outHeight without allocating pixels; those sizes
            // choose the sample factor for the real decode below.
            options.inSampleSize = calculateInSampleSize(options, 480, 800);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Logger.e("BitmapProcessorUtils", e);
        }
        return null;
    }

    /**
     * nv21data 转 bitmap
     * keepArgb 为 true 时直接返回 ARGB 图，否则转为 RGB565 后旋转、缩放并释放中间图
     */
    public static Bitmap nv21ToBitmap(Context context, byte[] nv21, int width, int height, int previewWidth, int previewHeight, int rotation, boolean keepArgb) {
        PLog.d("BitmapProcessorUtils", "nv21ToRGB565: " + keepArgb);
        // A RenderScript context is created and destroyed on each call, so every frame pays the
        // setup cost but holds no native resources afterwards.
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicYuvToRGB yuvToRGB = ScriptIntrinsicYuvToRGB.create(renderScript,
                Element.U8_4(renderScript));
        // The output bitmap must match the frame size, since the allocation below is built from it
        // and receives the converted pixels.
        Bitmap bitmap = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Input is a flat byte allocation of the whole NV21 buffer; the intrinsic reads Y and
        // interleaved VU planes from it.
        Allocation in = Allocation.createSized(renderScript,
                Element.U8(renderScript), nv21.length);
        Allocation out = Allocation.createFromBitmap(renderScript, bitmap);
        in.copyFrom(nv21);
        yuvToRGB.setInput(in);
        yuvToRGB.forEach(out);
        out.copyTo(bitmap);
        in.destroy();
        out.destroy();
        yuvToRGB.destroy();
        renderScript.destroy();
        if (keepArgb) {
            return bitmap;
        }
        // RGB_565 halves memory per pixel compared with ARGB_8888; the ARGB bitmap is recycled
        // right after the copy, so callers only own the returned bitmap.
        Bitmap bitmap565 = bitmap.copy(Bitmap.Config.RGB_565, false);
        //释放ARGB图
        ImageUtils.recycleBitmap(bitmap);
        // recycleOrigin is true because the RGB_565 copy is an intermediate that only this method
        // holds.
        return rotateAndScale(bitmap565, width, height, previewWidth, previewHeight, rotation, true);
    }

    /**
     * 依次对图片旋转，压缩。
     */
    public static Bitmap rotateAndScale(final Bitmap origin, final int width, final int height, final int previewWidth, final int previewHeight, final int rotation, final boolean recycleOrigin) {
        Matrix matrix = new Matrix();
        // width and height describe the region of origin to rotate, so they must not exceed the
        // bitmap's size.
        matrix.setRotate(rotation);
        //旋转
        Bitmap rotate = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        // createBitmap can return the source itself when no transform applies, so origin is
        // recycled only when a new bitmap was made.
        if (recycleOrigin && rotate != origin) {
            ImageUtils.recycleBitmap(origin);
        }
        // If both scale factors are equal within 0.00001 the rotated bitmap is returned unscaled,
        // even when its size differs from the preview. Example: rotating 1280x720 by 90 gives
        // 720x1280; for a 1080x1920 preview both factors are 1.5, so no scaling happens.
        if (Math.abs((1.0f * previewHeight / rotate.getHeight()) - (1.0f * previewWidth / rotate.getWidth())) <= 0.00001) {
            return rotate;
        }
        // A rotated bitmap that is not usable gives null instead of a scaled copy.
        if (ImageUtils.isBitmapUsable(rotate)) {
            Matrix scaleMatrix = new Matrix();
            // Width and height are scaled independently, so a differing aspect ratio stretches the
            // image to fill the preview exactly.
            float scaleW = 1.0f * previewWidth / rotate.getWidth();
            float scaleH = 1.0f * previewHeight / rotate.getHeight();
            scaleMatrix.setScale(scaleW, scaleH);
            //缩放
            Bitmap scale = Bitmap.createBitmap(rotate, 0, 0, rotate.getWidth(), rotate.getHeight(), scaleMatrix, true);
            ImageUtils.recycleBitmap(rotate);//释放旋转图
            return scale;
        }
        return null;
    }

    /**
     * 计算inSampleSize，用于压缩图片
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 较短边记为宽，较长边记为高
        int width = options.outHeight;
        // Together with the swap below, width ends up as the shorter side and height as the
        // longer, whatever the image orientation.
        int height = options.outWidth;
        if (height < width) {
            height = options.outHeight;
            width = options.outWidth;
        }
        int inSampleSize = 1;

        // Example: a 3000x4000 image gives width 3000, height 4000; the halves are 1500 and 2000;
        // 1500/1 and 2000/1 pass so the factor becomes 2, 750 and 1000 pass so it becomes 4, then
        // 375 is below 480 and the loop stops at 4.
        if (height > reqHeight || width > reqWidth) {
            // 取实际宽高的一半
            final int widthRatio = width / 2;
            final int heightRatio = height / 2;
            while (widthRatio / inSampleSize >= reqWidth && heightRatio / inSampleSize >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        PLog.i("BitmapProcessorUtils", "inSampleSize: " + inSampleSize);
        return inSampleSize;
    }
}
