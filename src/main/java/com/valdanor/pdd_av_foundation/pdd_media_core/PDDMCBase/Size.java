package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * A width and height pair that can be renewed in place; the camera's size lists are turned into it.
 */
public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void renew(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static List<Size> formatToGeneralSizeList(List<Camera.Size> sizes) {
        List<Size> result = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                result.add(new Size(size.width, size.height));
            }
        }
        return result;
    }

    public static List<Size> formatToGeneralSizeList(android.util.Size[] sizes) {
        List<Size> result = new ArrayList<>();
        if (sizes != null) {
            for (android.util.Size size : sizes) {
                result.add(new Size(size.getWidth(), size.getHeight()));
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
