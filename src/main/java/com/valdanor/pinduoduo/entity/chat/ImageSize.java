package com.valdanor.pinduoduo.entity.chat;

import java.io.Serializable;

/**
 * The pixel size of a chat image or video preview, as the server sends it. Photo writes it into
 * its Parcel as a Serializable.
 */
public class ImageSize implements Serializable {
    private static final long serialVersionUID = 1L;

    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
