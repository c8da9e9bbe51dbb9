/*
 * Declares native methods to create an encoder handle from a correction level, encode UTF-8
 * content into a Bitmap, and destroy the handle.
 */
package com.valdanor.pinduoduo.pxing.writer;

import android.graphics.Bitmap;

public class MultiFormatWriter extends BaseWriter {

    private native long createInstance(int correctLevel);

    private native Bitmap encode(long handle, byte[] contentsUtf8Bytes, int color, int opacity, int width, int height, int paddings);

    private native void destroyInstance(long handle);
}
