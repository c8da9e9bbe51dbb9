/*
 * Frame handed to OcrDetector.detect: an OcrImage plus the guide rectangle, in image coordinates,
 * to be recognized.
 */
package com.valdanor.almighty.ocr.bean;

import android.graphics.Rect;

import java.util.Arrays;

public class OcrInput extends OcrImage {

    /**
     * 需要ocr的guide区域（图片坐标）
     */
    private final Rect cropFrame;

    /**
     * The crop rectangle is stored as given and is not checked against width or height.
     */
    public OcrInput(byte[] imageData, ImageType imageType, int width, int height, Rect cropFrame, int rotationDegree) {
        super(imageData, imageType, width, height, rotationDegree);
        this.cropFrame = cropFrame;
    }

    public Rect getCropFrame() {
        return cropFrame;
    }

    @Override
    public String toString() {
        // Reads the inherited protected fields directly and, like OcrImage, prints every byte of
        // the frame.
        return "OcrInput{" +
                "imageData=" + Arrays.toString(imageData) +
                ", imageType=" + imageType +
                ", width=" + width +
                ", height=" + height +
                ", cropFrame=" + cropFrame +
                ", rotation=" + rotation +
                '}';
    }
}
