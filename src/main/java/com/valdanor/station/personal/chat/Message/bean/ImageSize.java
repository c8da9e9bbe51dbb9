/*
 * Serializable holder of a width, a height and a separate long imageSize; Photo writes it into a
 * Parcel with writeSerializable, so its fields travel in Java serialized form.
 */
package com.valdanor.station.personal.chat.Message.bean;

import java.io.Serializable;

public class ImageSize implements Serializable {

    private static final long serialVersionUID = -2274886581513878934L;
    private int width;
    private int height;
    private long imageSize;

    public ImageSize() {
    }

    /**
     * Sets only the dimensions; imageSize stays 0 until setImageSize is called.
     */
    public ImageSize(int w, int h) {
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getImageSize() {
        return imageSize;
    }

    public void setImageSize(long imageSize) {
        this.imageSize = imageSize;
    }

    @Override
    public String toString() {
        return "Size{" + "width=" + width + ", height=" + height + ", image_size=" + imageSize + '}';
    }
}
