/*
 * A width and height pair ordered by height, then by width, with the largest first.
 */
package com.valdanor.pdd_av_foundation.androidcamera.imagereader;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class Resolution implements Comparable {

    private int width;
    private int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int compareSize(Resolution anotherResolution) {
        // Subtracting this from the other reverses the natural order: comparing 1280x720 with
        // 1920x1080 gives 360, which places 1280x720 after it in a sort.
        int diff = anotherResolution.getHeight() - getHeight();
        if (diff == 0) {
            diff = anotherResolution.getWidth() - getWidth();
        }
        return diff;
    }

    @Override
    public int compareTo(Object another) {
        return compareSize((Resolution) another);
    }

    @Override
    public String toString() {
        return SafeCalls.formatSafely("[%s, %s]", width, height);
    }
}
