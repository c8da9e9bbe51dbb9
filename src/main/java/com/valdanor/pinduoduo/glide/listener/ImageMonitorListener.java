/*
 * Receives image monitor parameters, and a ready bitmap together with the view's width and height.
 */
package com.valdanor.pinduoduo.glide.listener;

import android.graphics.Bitmap;

import com.valdanor.pinduoduo.glide.monitor.ImageMonitorParams;

public interface ImageMonitorListener {

    void onImageMonitor(ImageMonitorParams monitorParams);

    void onBitmapReady(Bitmap bitmap, int viewWidth, int viewHeight);

}
