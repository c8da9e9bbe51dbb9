/*
 * Applies a parsed watermark to decoded bitmaps through WatermarkManager and feeds its shared
 * failure counter, so repeated errors turn watermarking off.
 */
package com.valdanor.pinduoduo.glide.localwatermark;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.valdanor.core.log.Logger;

public class WatermarkTransformation extends BitmapTransformation {
    WatermarkInfo watermarkInfo;

    public WatermarkTransformation(Context context, WatermarkInfo watermarkInfo) {
        super(context);
        this.watermarkInfo = watermarkInfo;
    }

    /**
     * The id is the full source URL, so transformed results are keyed by the whole watermark
     * directive.
     */
    @Override
    public String getId() {
        return watermarkInfo.base64Watermark;
    }

    /**
     * Any exception leaves the original bitmap as the result, is stored on the callback's
     * fallbackException when a callback is present, and counts as a failure; a successful draw
     * resets the count to zero.
     */
    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null || watermarkInfo == null) {
            return toTransform;
        }
        Bitmap result = toTransform;
        try {
            result = WatermarkManager.getInstance().drawWatermark(toTransform, watermarkInfo);
            WatermarkManager.getInstance().resetFailCount();
        } catch (Exception e) {
            Logger.e("Image.WatermarkTransform", "tryDrawWatermark throw:%s, watermarkInfo:%s", e, watermarkInfo);
            if (watermarkInfo.key != null) {
                watermarkInfo.key.fallbackException = e;
            }
            WatermarkManager.getInstance().incrementFailCount();
        }

        return result;
    }
}
