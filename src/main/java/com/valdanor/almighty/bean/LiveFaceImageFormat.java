/*
 * Lists the pixel formats a LiveFaceData image may use, each with a fixed int from 0 to 3 read
 * through getValue.
 */
package com.valdanor.almighty.bean;

/**
 * Image format of live face data
 *
 */
public enum LiveFaceImageFormat {
    RGBA(0),
    YUV_NV21(1),
    YUV_I420(2),
    YUV_NV12(3);

    private int value;

    private LiveFaceImageFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
