/*
 * Adds width and height to bitmap data; outside code can only read them.
 */
package com.valdanor.almighty.service.inference.data;

public class BitmapSizeAiData extends BitmapAiData {

    protected int width;

    protected int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
