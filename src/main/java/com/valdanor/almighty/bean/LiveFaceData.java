/*
 * Carries a raw image byte buffer with its pixel format, width, height, rotation and mirror flag.
 * The fields are protected and exposed only through getters, so values come from the full
 * constructor or from a subclass.
 */
package com.valdanor.almighty.bean;

import java.util.Arrays;

public class LiveFaceData {
    /**
     * The constructor stores the caller's array reference, not a copy, so later writes to that
     * array show through getImage.
     */
    protected byte[] image;
    protected LiveFaceImageFormat type;
    protected int width;
    protected int height;
    protected int rotation;
    protected boolean mirror;

    /**
     * Leaves image and type null, the ints at 0 and mirror false until a subclass assigns them.
     */
    public LiveFaceData() {
    }

    public LiveFaceData(byte[] image, LiveFaceImageFormat type, int width, int height, int rotation, boolean mirror) {
        this.image = image;
        this.type = type;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.mirror = mirror;
    }

    public byte[] getImage() {
        return image;
    }

    public LiveFaceImageFormat getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isMirror() {
        return mirror;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every byte of the buffer, so this string grows with the image
        // size.
        return "LiveFaceData{" +
                "image=" + Arrays.toString(image) +
                ", type=" + type +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                ", mirror=" + mirror +
                '}';
    }
}
