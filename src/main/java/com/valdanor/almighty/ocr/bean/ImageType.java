/*
 * Pixel layouts an OcrImage can carry; getValue gives each layout's integer code.
 */
package com.valdanor.almighty.ocr.bean;

public enum ImageType {
    RGBA(0), YUV_NV21(1), YUV_I420(2), GRAY(3);

    private int value;

    ImageType(int code) {
        this.value = code;
    }

    public int getValue() {
        return value;
    }
}
