/*
 * Rounds a quality from 1 to 100 down to one of 50, 60, 70, 80, 90 or 100; values outside that
 * range get the configured default.
 */
package com.valdanor.pinduoduo.glide.util;

import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;

/**
 * 将质量数值转换为压缩等级
 */
public class ImageQualityUtil {

    /**
     * Read once when the class initialises, so later config changes are not seen.
     */
    private static final int defaultQuality = GlideOptimizeParams.getInstance().getDefaultImageQuality();

    /**
     * @param enableGlideCompatibleValue 为true时，>=80的质量值统一为70
     */
    public static int clampQuality(int quality, boolean enableGlideCompatibleValue) {
        if (quality < 1 || quality > 100) {
            return defaultQuality;
        }

        if (enableGlideCompatibleValue && quality >=80) {
            return 70;
        }

        if (quality < 80 && quality >= 70) {
            return 70;
        } else if (quality < 70 && quality >= 60) {
            return 60;
        } else if (quality < 60) {
            return 50;
        } else if (quality < 90) {
            return 80;
        } else if (quality < 100) {
            return 90;
        } else {
            return 100;
        }
    }
}
