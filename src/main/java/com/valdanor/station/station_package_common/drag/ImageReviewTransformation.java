/*
 * Draws an image, rotated by a multiple of 90 degrees, centred and scaled to fit inside the top
 * part of an output bitmap, leaving a bottom strip of cutHeight rows empty. Glide calls transform,
 * which stores an immutable copy of each incoming bitmap in sourceBitmap and draws the input at 0
 * degrees. transformBitmap later redraws that stored copy at another angle and size, without a
 * pool. transformImage may first resize the output to the source's resolution within the ratio
 * cap, and can shrink it under a configured byte limit. Any throwable is logged and reported, and
 * the method returns null; transform then falls back to the unmodified input.
 */
package com.valdanor.station.station_package_common.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.report.ReportManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片预览变换，只支持90度倍数的旋转
 */
public class ImageReviewTransformation extends BitmapTransformation {

    /**
     * The top outHeight minus cutHeight rows are the drawing area, called showHeight, and the rest
     * of the output stays blank.
     */
    private int cutHeight;//提前减去底部区域的高度

    /**
     * Upper bound for the factor applied when the output size is adjusted towards the source's
     * resolution.
     */
    private float ratio;//缩放比例上限

    /**
     * Replaced on every transform call. It is null until the first one, and in that case
     * transformBitmap returns null.
     */
    private Bitmap sourceBitmap;//记录原始Bitmap

    //是否限制Bitmap的大小，防止OOM
    boolean limitBitmapSize;

    public ImageReviewTransformation(Context context, int cutHeight, float ratio, boolean limitBitmapSize) {
        super(context);
        Logger.i("ImageReviewTransformation", "init");
        this.cutHeight = cutHeight;
        this.ratio = ratio;
        this.limitBitmapSize = limitBitmapSize;
    }

    private Bitmap transformImage(BitmapPool pool, Bitmap toTransform, int degress, int outWidth, int outHeight) {
        if (toTransform == null || toTransform.isRecycled()) {
            return null;
        }
        try {
            int showHeight = outHeight - this.cutHeight;
            //裁剪后的宽高占比
            float widthPercentage = ((float) outWidth) / ((float) toTransform.getWidth());
            float heightPercentage = ((float) showHeight) / ((float) toTransform.getHeight());
            Logger.i("ImageReviewTransformation", "widthPercentage:" + widthPercentage + ", heightPercentage:" + heightPercentage + ", toTransformWidth:" + toTransform.getWidth() + ", toTransformHeight:" + toTransform.getHeight() + ", ratioConfig:" + this.ratio + ", ratio1:" + (1.0f / widthPercentage <= this.ratio) + ", ratio2:" + (1.0f / heightPercentage <= this.ratio));
            // Width is the tighter side. When the source is wider than the output, the output
            // grows to the source's width. Example with ratio 3: out 1080x1920, cutHeight 0 and
            // source 2160x2000 give widthPercentage 0.5 and a factor 2, so the output becomes
            // 2160x3840. If 1/widthPercentage is above ratio, the factor is ratio instead.
            if (widthPercentage < heightPercentage) {
                if (toTransform.getWidth() > outWidth) {
                    float resizeSacle = 1.0f / widthPercentage <= this.ratio ? ((float) toTransform.getWidth()) / ((float) outWidth) : this.ratio;//toTransform.getWidth()会比outWidth大
                    Logger.i("ImageReviewTransformation", "fit width ratio:" + resizeSacle);
                    outHeight = (int) (((float) outHeight) * resizeSacle);
                    outWidth = (int) (((float) toTransform.getWidth()));
                    showHeight = (int) (((float) showHeight) * resizeSacle);
                }
            } else if (toTransform.getHeight() < outHeight) {
                float resizeSacle = 1.0f / heightPercentage <= this.ratio ? ((float) toTransform.getHeight()) / ((float) outHeight) : this.ratio;//toTransform.getHeight()会比outHeight小
                Logger.i("ImageReviewTransformation", "fit height ratio:" + resizeSacle);
                outHeight = toTransform.getHeight();
                showHeight = (int) (((float) showHeight) * resizeSacle);
                outWidth = (int) (((float) outWidth) * resizeSacle);
            }
            // A non-positive height or an angle that is not a multiple of 90 returns the input
            // itself, so the caller gets back the bitmap it passed in.
            if (outHeight <= 0 || showHeight <= 0 || degress % 90 != 0) {
                return toTransform;
            }
            // Bitmaps that report no config are drawn into ARGB_8888.
            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
            if (this.limitBitmapSize && outHeight > 0 && outHeight > 0) {
                String sizeLimitStr = Configuration.getInstance().getConfiguration("station_image.bitmap_size_limit", "104857600");
                float sizeLimit = NumberUtils2.parseFloat(sizeLimitStr, 100f * 1024f * 1024f);//默认100M
                // Four bytes per pixel are assumed for ARGB_8888 and two for every other config.
                int bufferSize = config == Bitmap.Config.ARGB_8888 ? 4 : 2;
                if (outWidth * outHeight * bufferSize >= sizeLimit) {
                    // Example: 8000x6000 at 4 bytes is 192,000,000 bytes, which is above the
                    // 104,857,600 default. The scale is sqrt(104857600/192000000), about 0.739, so
                    // the output becomes about 5912x4434.
                    float scale = computeScale(sizeLimit, outWidth, outHeight, bufferSize);
                    outHeight = (int) (((float) outHeight) * scale);
                    outWidth = (int) (((float) outWidth) * scale);
                }
            }
            // The pool is null on the transformBitmap path, so a new bitmap is created there.
            Bitmap resultBitmap = pool != null ? pool.get(outWidth, outHeight, config) : null;

            if (resultBitmap == null) {
                resultBitmap = Bitmap.createBitmap(outWidth, outHeight, config);
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(degress);
            // At 0 degrees the source is used directly. Any other angle makes a filtered, rotated
            // copy whose width and height swap at 90 or 270 degrees.
            Bitmap rotateBitmap = degress == 0 ? toTransform : Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
            RectF srcRect = new RectF(0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight());
            float ratio1 = ((float) outWidth) / ((float) rotateBitmap.getWidth());
            float ratio2 = ((float) showHeight) / ((float) rotateBitmap.getHeight());

            //取最小值，最大程度的在View中显示
            float ratio = Math.min(ratio1, ratio2);
            int w = (int) (rotateBitmap.getWidth() * ratio);
            int h = (int) (rotateBitmap.getHeight() * ratio);
            RectF dstRect = new RectF();
            if (ratio1 < ratio2) {
                // The image is centred within showHeight, not outHeight, so the cutHeight strip
                // below stays unpainted.
                int offsetY = (showHeight - h) / 2;
                dstRect.set(0, offsetY, outWidth, offsetY + h);
            } else {
                int offsetX = (outWidth - w) / 2;
                dstRect.set(offsetX, 0, offsetX + w, showHeight);
            }
            Matrix matrix1 = new Matrix();
            matrix1.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(rotateBitmap, matrix1, new Paint());
            return resultBitmap;
        } catch (Throwable th) {
            PLog.e("ImageReviewTransformation", "transform exception: " + th);
            reportError(th);
            return null;
        }
    }

    /***
     * 计算缩放的比例
     *
     * @param sizeLimit  最大的尺寸，单位字节
     * @param bufferSize 一个像素对应字节数，eg：Bitmap.Config.ARGB_8888 格式下的像素对应4个字节
     */
    private float computeScale(float sizeLimit, int width, int height, int bufferSize) {
        // For non-positive inputs the method returns 1, meaning no scaling, and this also avoids
        // dividing by zero.
        if (width <= 0 || height <= 0 || bufferSize <= 0) {
            return 1f;
        }
        // The value is the square root of the limit divided by the current byte size, below 1
        // whenever the size reaches the limit.
        return (float) Math.sqrt(sizeLimit / width / height / bufferSize);
    }

    /**
     * Sends one custom report per failure, tagged with the event name and carrying the build name,
     * version code and full stack trace under a fixed report id.
     */
    private static void reportError(Throwable error) {
        Map<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "event", "image_review_transfrom");
        Map<String, String> extraData = new HashMap<>();

        NullSafeOps.safeMapPut(extraData, "version", AppInfo.getBuildName());
        NullSafeOps.safeMapPut(extraData, "internal_no", "" + Foundation.getInstance().getAppTools().getVersionCode());
        NullSafeOps.safeMapPut(extraData, "error_msg", "" + Log.getStackTraceString(error));

        CustomReport report = new CustomReport.CustomReportBuilder().setExtras(extraData).setTags(tags).setReportId(90232L).build();
        ReportManager.getInstance().send(report);
    }

    /**
     * Reuses the copy taken in the last transform call, so the image can be turned to a new angle
     * or fitted to a new size without reloading it.
     */
    public Bitmap transformBitmap(int degress, int screenWidth, int itemHeight) {
        return transformImage(null, sourceBitmap, degress, screenWidth, itemHeight);
    }

    @Override
    public String getId() {
        // Every instance returns this same string, whatever its cutHeight, ratio or size limit.
        return "ImageReviewTransformation";
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The copy is taken before drawing, so later transformBitmap calls work from the original
        // pixels whatever happens to toTransform afterwards.
        sourceBitmap = toTransform.copy(toTransform.getConfig(), false);
        Bitmap result = transformImage(pool, toTransform, 0, outWidth, outHeight);
        // A null result means the transform failed or the input was unusable, and the original
        // bitmap is shown instead.
        if (result == null) {
            return toTransform;
        } else {
            return result;
        }
    }
}
