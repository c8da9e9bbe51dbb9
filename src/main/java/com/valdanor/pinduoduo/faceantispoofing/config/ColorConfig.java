/*
 * Holds the color settings: a float threshold, a list of color strings and how many of them to
 * use. A built-in four-color list takes over when no colors are supplied.
 */
package com.valdanor.pinduoduo.faceantispoofing.config;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Arrays;
import java.util.List;

public class ColorConfig {

    public static final List<String> DEFAULT_COLORS = Arrays.asList("#E74880", "#11A03E", "#3527C6", "#F5C22D");

    private final float threshold;

    private final int count;

    private final List<String> colorList;

    public ColorConfig(float threshold, int count, List<String> colorList) {
        this.threshold = threshold;
        // A null or empty list falls back to DEFAULT_COLORS with a fixed count of 3, and the count
        // argument is ignored.
        if (colorList == null || colorList.isEmpty()) {
            this.colorList = DEFAULT_COLORS;
            this.count = 3;
        } else {
            // Count is clamped into 1..list size: count 0 with two colors gives 1, and count 9
            // with two colors gives 2.
            this.colorList = colorList;
            //count至少为1，且不超过颜色数量
            this.count = Math.min((count < 1 ? 1 : count), NullSafeOps.safeListSize(colorList));
        }
    }

    public float getThreshold() {
        return threshold;
    }

    public List<String> getColors() {
        // colorList is final and never null after construction, so this fallback does not change
        // the result.
        return this.colorList == null ? DEFAULT_COLORS : this.colorList;
    }

    public int getCount() {
        return count;
    }
}
