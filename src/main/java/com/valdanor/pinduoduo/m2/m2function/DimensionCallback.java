/*
 * Callback receiving a width, height and whether the content is an image.
 */
package com.valdanor.pinduoduo.m2.m2function;

public interface DimensionCallback {
    void onDimensions(final int width, final int height, final boolean isImage);
}
