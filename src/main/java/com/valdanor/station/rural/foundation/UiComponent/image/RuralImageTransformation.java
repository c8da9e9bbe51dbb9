/*
 * A Glide bitmap transformation that fits an image, optionally rotated by a multiple of 90
 * degrees, into a box outWidth wide and outHeight minus offset high. The image is centred, and the
 * bottom offset strip of the output is left empty. When the source is larger than the box, the
 * output is enlarged toward the source size, by at most maxRatio, and then shrunk again if its
 * pixel memory would reach a configured limit. transform keeps a copy of each input in
 * sourceBitmap so renderCurrent can redraw it later at another angle. On any error it logs,
 * reports, and falls back to the input bitmap.
 */
package com.valdanor.station.rural.foundation.UiComponent.image;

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
import com.valdanor.station.track.TrackReporter;

import java.util.HashMap;

public class RuralImageTransformation extends BitmapTransformation {
    /**
     * Pixels of output height left blank at the bottom; the drawn area is outHeight minus this.
     */
    private int offset;
    /**
     * Null until transform has run once, and renderCurrent then returns null.
     */
    private Bitmap sourceBitmap;
    /**
     * The upper limit on how far the output may be enlarged beyond outWidth by outHeight.
     */
    private float maxRatio;

    public RuralImageTransformation(Context context, int offset, float maxRatio) {
        super(context);
        Logger.i("RuralImageReviewTransformation", "init");
        this.offset = offset;
        this.maxRatio = maxRatio;
    }

    /**
     * Returns null for a null or recycled input or on any exception. It returns the input
     * unchanged when a computed height is not positive or the angle is not a multiple of 90.
     */
    private Bitmap scaleBitmap(BitmapPool pool, Bitmap toTransform, int angle, int outWidth, int outHeight) {
        if (toTransform == null || toTransform.isRecycled()) {
            return null;
        }
        try {
            Matrix mMatrix;
            int targetWidth = outWidth;
            int targetHeight = (outHeight - offset);
            float widthPercentage = (float) outWidth / toTransform.getWidth();
            float heightPercentage = (float) (outHeight - offset) / toTransform.getHeight();
            Logger.i("RuralImageReviewTransformation", "widthPercentage:" + widthPercentage + ", heightPercentage:" + heightPercentage + ", toTransformWidth:" + toTransform.getWidth()
                    + ", toTransformHeight:" + toTransform.getHeight() + ", ratioConfig:" + maxRatio + ", ratio1:" + (1 / widthPercentage <= maxRatio) + ", ratio2:" + (1 / heightPercentage <= maxRatio));
            // Example with out 1000x2000, offset 200 and source 2000x1000: width gives 0.5 and
            // height gives 1800/1000 = 1.8, so the width branch runs. With maxRatio 3, 1/0.5 = 2
            // fits, so ratio is 2, targetHeight becomes 3600, targetWidth becomes 2000 and
            // outHeight becomes 4000.
            if (widthPercentage < heightPercentage) {
                if (toTransform.getWidth() > outWidth) {
                    // The ratio is the full source-to-output ratio if that is within maxRatio,
                    // otherwise it is capped at maxRatio.
                    float ratio = 1 / widthPercentage <= maxRatio ? toTransform.getWidth() * 1.0f / outWidth : maxRatio;
                    Logger.i("RuralImageReviewTransformation", "fit width ratio:" + ratio);
                    // The compound assignment on an int truncates, so a height of 1800 times 1.5
                    // gives 2700.
                    targetHeight *= ratio;
                    // In this branch the width becomes the source width even when the ratio was
                    // capped.
                    targetWidth = toTransform.getWidth();
                    outHeight *= ratio;
                }
            } else {
                // When height is the limiting side, all three dimensions are scaled by the same
                // ratio.
                if (toTransform.getHeight() > outHeight) {
                    float ratio = 1 / heightPercentage <= maxRatio ? toTransform.getHeight() * 1f / outHeight : maxRatio;
                    Logger.i("RuralImageReviewTransformation", "fit height ratio:" + ratio);
                    outHeight *= ratio;
                    targetHeight *= ratio;
                    targetWidth *= ratio;
                }
            }
            if (outHeight > 0 && targetHeight > 0 && (angle % 90) == 0) {
                final Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
                if (outHeight > 0 && outHeight > 0) {
                    // shrink the output when it would exceed the configured bitmap memory limit
                    float limit = NumberUtils2.parseFloatOrDefault(Configuration.getInstance().
                            getConfiguration("station_image.bitmap_size_limit", "104857600"), 100f * 1024f * 1024f);
                    // Bytes per pixel: 4 for ARGB_8888 and 2 for any other config.
                    int byteCount = config == Bitmap.Config.ARGB_8888 ? 4 : 2;
                    // Example: 2000 x 4000 x 4 = 32,000,000 bytes, which is below the default
                    // limit, so no shrink happens.
                    if (outHeight * targetWidth * byteCount >= limit) {
                        // Both sides are multiplied by the square root of the byte ratio, so the
                        // result lands just under the limit.
                        float ratio = computeScale(limit, targetWidth, outHeight, byteCount);
                        outHeight *= ratio;
                        targetWidth *= ratio;
                        targetHeight *= ratio;
                    }
                }
                Bitmap result = null;
                if (pool != null) {
                    // The bitmap is taken from Glide's pool when possible, and a new one is
                    // created when the pool is absent or has none.
                    result = pool.get(targetWidth, outHeight, config);
                }
                if (result == null) {
                    result = Bitmap.createBitmap(targetWidth, outHeight, config);
                }
                mMatrix = new Matrix();
                mMatrix.setRotate(angle);
                // A rotated copy is made only for a non-zero angle; with filtering on, a 90-degree
                // turn swaps width and height.
                Bitmap toScale = angle == 0 ? toTransform : Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), mMatrix, true);
                RectF bitmapRect = new RectF(0, 0, toScale.getWidth(), toScale.getHeight());

                float widthScale = 1f * targetWidth / toScale.getWidth();
                float heightScale = 1f * targetHeight / toScale.getHeight();

                // The smaller factor keeps the whole image inside the target area. Example: a
                // 2000x1000 image in 2000x3600 gives factor 1, so it is drawn 1000 high with top =
                // 1300.
                float percent = Math.min(widthScale, heightScale);

                int tWidth = (int) (toScale.getWidth() * percent);
                int tHeight = (int) (toScale.getHeight() * percent);

                // center the scaled image inside the target area
                RectF outRect = new RectF();
                if (widthScale < heightScale) {
                    int top = (targetHeight - tHeight) / 2;
                    outRect.set(0, top, targetWidth, top + tHeight);
                } else {
                    int left = (targetWidth - tWidth) / 2;
                    outRect.set(left, 0, left + tWidth, targetHeight);
                }
                Matrix translationMatrix = new Matrix();
                // FILL maps the whole source rectangle exactly onto the centred rectangle computed
                // above.
                translationMatrix.setRectToRect(bitmapRect, outRect, Matrix.ScaleToFit.FILL);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint();
                canvas.drawBitmap(toScale, translationMatrix, paint);
                return result;
            }
            // Reached only when the size or angle check above fails.
            return toTransform;
        } catch (Throwable e) {
            PLog.e("RuralImageReviewTransformation", "transform exception: " + e);
            reportError(e);
            return null;
        }
    }

    private float computeScale(float limit, int width, int height, int byteCount) {
        // A non-positive argument gives 1, which leaves the size unchanged.
        if (width > 0 && height > 0 && byteCount > 0) {
            // This is the square root of limit divided by the current byte count, applied as a
            // factor to each side. For example, a limit of 100 with 200 current bytes gives about
            // 0.71 per side, or about 50% of the bytes.
            return (float) Math.sqrt((limit / width) / height / byteCount);
        }
        return 1f;
    }

    private static void reportError(Throwable e) {
        // The report carries the build name, version code and full stack trace, so the failing
        // device's app version can be found.
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "event", "image_review_transfrom");
        HashMap<String, String> extra = new HashMap<>();
        NullSafeOps.safeMapPut(extra, "version", AppInfo.getBuildName());
        NullSafeOps.safeMapPut(extra, "internal_no", Foundation.getInstance().getAppTools().getVersionCode() + "");
        NullSafeOps.safeMapPut(extra, "error_msg", Log.getStackTraceString(e) + "");
        CustomReport customReport = new CustomReport.CustomReportBuilder().setTags(tags)
                .setExtras(extra).setReportId(90232L).build();
        TrackReporter.getInstance().report(customReport);
    }

    /**
     * Redraws the cached source without a pool, so each call allocates a new bitmap.
     */
    public Bitmap renderCurrent(int angle, int outWidth, int outHeight) {
        return scaleBitmap(null, sourceBitmap, angle, outWidth, outHeight);
    }

    @Override
    public String getId() {
        // A constant id, the same for every offset and maxRatio.
        return "RuralImageReviewTransformation";
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The copy is kept even if scaling fails, so renderCurrent can still retry at another
        // angle.
        sourceBitmap = toTransform.copy(toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888, false);
        Bitmap bitmap = scaleBitmap(pool, toTransform, 0, outWidth, outHeight);
        if (bitmap != null) {
            return bitmap;
        }
        // On a failed scale Glide gets the untouched input back.
        return toTransform;
    }
}
