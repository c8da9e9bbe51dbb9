/*
 * Turns raw RGBA pixel buffers and bitmaps into saved image files. saveBitmap opens the output
 * file and has buildBitmap copy the buffer into an ARGB_8888 bitmap, flip it and optionally fit it
 * to a target size. It then compresses the result at quality 100 in the format chosen by
 * getCompressFormat. Fitting goes through fitBitmap, which picks center cropping, scaling or both.
 * crop and flip can recycle their source, so a bitmap passed to them with recycling on must not be
 * used again.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BitmapUtils {

    private static final String TAG                                    = "a";

    /**
     * Scales by -1 on each axis that is asked for, then copies the source through that matrix; a
     * null source gives null. With needRecycle the source is recycled after the copy, so only the
     * returned bitmap stays usable.
     */
    public static Bitmap flip(final Bitmap src,
                              final boolean horizontal, final boolean vertical,
                              final boolean needRecycle) {
        if (src == null) {
            return null;
        }

        final Matrix matrix = new Matrix();
        matrix.setScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        matrix.postTranslate(src.getWidth(), 0F);

        final Bitmap flipped =
                Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
        if (needRecycle && src != null && !src.isRecycled()) {
            src.recycle();
        }
        return flipped;
    }

    /**
     * Returns null and leaves the source alone when the rectangle runs past the right or bottom
     * edge. For example, on a 1080-wide source, x 10 with width 1080 fails because 1070 < 1080. On
     * success the source is recycled only if needRecycle is set.
     */
    public static Bitmap crop(final Bitmap src, final int x, final int y,
                              final int width, final int height, final boolean needRecycle) {
        if (src == null) {
            return null;
        }
        final int bitmapWidth = src.getWidth();
        final int bitmapHeight = src.getHeight();
        if (bitmapWidth - x < width || bitmapHeight - y < height) {
            return null;
        }
        final Bitmap cropped = Bitmap.createBitmap(src, x, y, width, height, null, false);
        if (!(src.isRecycled()) && needRecycle) {
            src.recycle();
        }
        return cropped;
    }

    /**
     * Maps 0 to JPEG, 1 to PNG and 2 to WEBP; any other value falls back to PNG.
     */
    public static Bitmap.CompressFormat getCompressFormat(
            final int value) {
        switch (value) {
            case 1:
                return Bitmap.CompressFormat.PNG;
            case 2:
                return Bitmap.CompressFormat.WEBP;
            case 0:
                return Bitmap.CompressFormat.JPEG;
            default:
                return Bitmap.CompressFormat.PNG;
        }
    }

    /**
     * The file is opened before the bitmap is built, so it is created or truncated even when
     * building fails. The result is true once a bitmap was built and passed to compress. Errors
     * are logged and give false, and the stream is closed in every case.
     */
    public static boolean saveBitmap(PictureOptions options, ByteBuffer buffer, Size size, Size viewSize, boolean useOriginalSize) {
        boolean result = false;
        BufferedOutputStream bos = null;

        try {
            bos = new BufferedOutputStream(new FileOutputStream(options.getPath()));

            Bitmap bitmap = buildBitmap(options, buffer, size, viewSize, useOriginalSize,
                    false, true);

            if (bitmap != null) {
                bitmap.compress(BitmapUtils.getCompressFormat(options.getFormat()), 100, bos);
                bitmap.recycle();
                result = true;
            }
        } catch (FileNotFoundException e1) {
            Logger.e(TAG, e1.toString());
        } catch (Exception e) {
            Logger.e(TAG, "saveBitmap: ", e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.toString());
                }
            }
        }
        return result;
    }

    /**
     * 构建bitmap
     */
    public static Bitmap buildBitmap(PictureOptions options, ByteBuffer buffer, Size originSize, Size viewSize, boolean useOriginalSize, boolean flipH, boolean flipV) {
        // The buffer must hold width × height × 4 RGBA bytes or copyPixelsFromBuffer throws; that,
        // and errors such as OutOfMemoryError, are caught and give null.
        Logger.i(TAG, "saveBitmap " + originSize);
        try {
            Bitmap bitmap = Bitmap.createBitmap(originSize.getWidth(), originSize.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            // The unflipped copy is always recycled here. saveBitmap passes flipV true, because
            // glReadPixels returns the bottom row first.
            bitmap = flip(bitmap, flipH, flipV, true);
            // Fitting is skipped for useOriginalSize or scale type 0. The requested picture size
            // wins over viewSize, and with neither the flipped bitmap is returned unchanged.
            if (!useOriginalSize && options.getScaleType() != 0) {
                if (options.getSize() != null) {
                    bitmap = fitBitmap(bitmap, options.getSize(), originSize, options.getScaleType());
                } else if (viewSize != null) {
                    bitmap = fitBitmap(bitmap, viewSize, originSize, options.getScaleType());
                }
            }
            return bitmap;
        } catch (Exception ee) {
            Logger.e(TAG, ee.toString());
        } catch (Error e) {
            Logger.e(TAG, e.toString());
        }

        return null;
    }


    /**
     * 图片按照指定大小剪裁
     */
    public static Bitmap fitBitmap(Bitmap bitmap, Size size, Size bitmapSize, int scaleType) {
        int scaledWidth;
        int scaledHeight;
        // A target with a non-positive side leaves the bitmap unchanged. Otherwise the region is
        // the largest one inside the bitmap that has the target's aspect ratio. A 720x1280 target
        // (ratio 1.778) on a 1080x1080 bitmap gives height 1080 and width 1080 / 1.778 = 607.
        if (size.getWidth() > 0 && size.getHeight() > 0) {

            float currentRatio = size.getHeight() * 1.0f / size.getWidth();
            float originRatio = bitmapSize.getHeight() * 1.0f / bitmapSize.getWidth();

            if (currentRatio > originRatio) {
                scaledHeight = bitmapSize.getHeight();
                scaledWidth = (int) (bitmapSize.getHeight() / currentRatio);
            } else {
                scaledWidth = bitmapSize.getWidth();
                scaledHeight = (int) (bitmapSize.getWidth() * currentRatio);
            }
            // Type 3 center-crops that region and then scales it to the target, and type 2
            // stretches the whole bitmap. Any other type center-crops exactly the target's pixels,
            // which gives null when the target is larger than the bitmap.
            if (scaleType == 3) {
                Bitmap fitBitmap = centerCrop(bitmap, new Size(scaledWidth, scaledHeight), bitmapSize);
                bitmap.recycle();
                return scaleBitmap(fitBitmap, new Size(size.getWidth(), size.getHeight()));
            } else if (scaleType == 2) {
                return scaleBitmap(bitmap, new Size(size.getWidth(), size.getHeight()));
            } else {
                return centerCrop(bitmap, size, bitmapSize);
            }
        } else {
            return bitmap;
        }
    }

    /**
     * 图片按照中心点剪裁
     */
    public static Bitmap centerCrop(Bitmap bitmap, Size scaleSize, Size bitmapSize) {
        // Offsets come from bitmapSize, halved with integer division: cropping 607 wide out of
        // 1080 starts at x 236. The source is recycled when the crop succeeds.
        int x = (bitmapSize.getWidth() - scaleSize.getWidth()) / 2;
        int y = (bitmapSize.getHeight() - scaleSize.getHeight()) / 2;
        return crop(bitmap, x, y, scaleSize.getWidth(), scaleSize.getHeight(), true);
    }

    /**
     * Returns the same instance when it already has the size; otherwise returns a filtered scaled
     * copy and does not recycle the source.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, Size size) {
        if (bitmap == null) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        if (bitmapWidth == size.getWidth() && bitmapHeight == size.getHeight()) {
            return bitmap;
        } else {
            return Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);
        }
    }
}
