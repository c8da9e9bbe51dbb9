/*
 * Immutable description of one camera frame: raw bytes, their pixel layout, dimensions and
 * clockwise rotation. The fields are protected so that OcrInput's toString can read them directly.
 */
package com.valdanor.almighty.ocr.bean;

import java.util.Arrays;

public class OcrImage {

    /**
     * The array is stored as passed, not copied, so later writes by the caller show through
     * getImageData.
     */
    protected final byte[] imageData;
    protected final ImageType imageType;
    protected final int width;
    protected final int height;

    /**
     * 图片数据在相机中顺时针旋转角度
     */
    protected final int rotation;

    public OcrImage(byte[] imageData, ImageType imageType, int width, int height, int rotationDegree) {
        this.imageData = imageData;
        this.imageType = imageType;
        this.width = width;
        this.height = height;
        this.rotation = rotationDegree;
    }


    public int getHeight() {
        return height;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        // Prints every byte of imageData, so the output grows with the frame; a 640x480 NV21 frame
        // gives 460,800 values.
        return "OcrImage{" +
                "imageData=" + Arrays.toString(imageData) +
                ", imageType=" + imageType +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                '}';
    }
}
