/*
 * Handles errors raised while a resource is delivered and reports them through ImageMonitor. A
 * class-cast error is logged with its stack trace and reported. In debug builds it is then
 * rethrown; otherwise the Bitmap is recovered from the resource when possible. Other errors are
 * reported with their source.
 */
package com.bumptech.glide.monitor;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.ImageConfig;
import com.bumptech.glide.load.resource.bitmap.BitmapWrapper;
import com.bumptech.glide.load.resource.webp.WebpDrawableBase;
import com.valdanor.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class ResourceReadyReporter {

    public static <T> Bitmap handleClassCastError(String tag, T data, ClassCastException classCastE) {
        String err = Log.getStackTraceString(classCastE);

        Logger.e(tag, "onResourceReady e:" + err);

        Map<String, String> params = new HashMap<>();
        params.put("classCastE", classCastE.toString());
        params.put("stack", err);
        ImageMonitor.getInstance().notifyClassCastError(params);

        // The report is sent before the rethrow, so debug builds report the error too.
        if (ImageConfig.getInstance().isDebug()) {
            throw classCastE;
        }

        // Stays null when data is neither a BitmapWrapper nor a WebpDrawableBase.
        Bitmap bitmap = null;
        // 从资源对象中取出Bitmap
        if( data instanceof BitmapWrapper) {
            bitmap = ((BitmapWrapper) data).getBitmap();
        }else if (data instanceof com.bumptech.glide.load.resource.webp.WebpDrawableBase) {
            bitmap = ((WebpDrawableBase) data).getBitmap();
        }

        return bitmap;
    }

    public static void handleOtherError(String tag, String from, Exception e) {
        Logger.e(tag, "onResourceReady from:%s, e:%s", from, e.toString());
        Map<String, String> params = new HashMap<>();
        params.put("otherE", e.toString());
        params.put("from", from);
        ImageMonitor.getInstance().notifyOtherError(params);
    }

}
