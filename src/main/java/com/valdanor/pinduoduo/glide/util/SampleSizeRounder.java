package com.valdanor.pinduoduo.glide.util;

/**
 * Rounds the widths asked of the CDN down to a step, so that views of nearly the same size ask for
 * the same URL and share its cache entries.
 */
public class SampleSizeRounder {

    private static final int STEP = 10;

    /**
     * A width of a step or more goes down to a multiple of the step (for example 375 gives 370);
     * smaller widths, and -1 for none, stay as they are.
     */
    public static int roundDown(int width) {
        if (width < STEP) {
            return width;
        }
        return width - width % STEP;
    }
}
