/*
 * Receives one frame's bytes with its width, height, rotation and format code.
 */
package com.valdanor.pdd_av_foundation.androidcamera.imagereader;

public interface FrameCallback {
    void onFrame2(byte[] tempBytes, int width, int height, int rotateDegree, int format);
}
