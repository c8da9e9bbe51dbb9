/*
 * Holds one image's bitmap, path, raw bytes and size data, with helpers to check, free and print
 * the bitmap.
 */
package com.valdanor.station.biztools.image;

import android.graphics.Bitmap;

import com.valdanor.station.ImageUtils;

public class ImageItem2 {
    public boolean checked;
    public Bitmap bitmap;
    public String path;
    public byte[] data;
    public String fileName;
    public int rotation;
    public int width;
    public int height;

    /**
     * The other methods call this so they never touch a missing or unusable bitmap.
     */
    public boolean isValid() {
        return ImageUtils.isBitmapUsable(bitmap);
    }

    /**
     * Nulls the field after freeing it, so a second call does nothing.
     */
    public void recycle() {
        if (isValid()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public String toString() {
        // Width, height and byte count print as 0 when the bitmap isn't usable.
        boolean validated = isValid();
        return "{" +
                "b=" + bitmap + ", " +
                "w=" + (validated ? bitmap.getWidth() : 0) + ", " +
                "h=" + (validated ? bitmap.getHeight() : 0) + ", " +
                "s=" + (validated ? bitmap.getByteCount() : 0) + ", " +
                "r=" + rotation +
                '}';
    }

}
