/*
 * Declares a private native NV12-to-RGBA conversion with rotation, flip and range parameters.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

public class VideoConversion {
    private static native void nativeConvertNv12ToRGBA(byte[] srcData, byte[] srcData1, int width, int height, int lineSize, int rotate, int flip, int format, boolean isFullRange);
}
