package meco.webkit;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for the meco kernel's image download callback (the kernel can't be had here): told
 * the bitmaps the kernel cut from a cached image.
 */
public interface MecoImageDownloadCallback {
    void onFinishDownloadImage(int id, int websiteId, String url, List<Bitmap> result, List<Rect> resultCoord);
}
