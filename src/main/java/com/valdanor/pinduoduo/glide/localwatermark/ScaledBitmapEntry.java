/*
 * Holds one scaled watermark bitmap, matched by source URL and target size.
 */
package com.valdanor.pinduoduo.glide.localwatermark;

import android.graphics.Bitmap;

class ScaledBitmapEntry {
    public int width;
    public int height;
    public String url;
    public Bitmap bitmap;
}
