/*
 * Declares clamping a value into a min/max range, plus a maximum and a default value.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface DimensionProvider {
    int clampValue(int value, int min, int max);
    int getMaxValue();
    int getDefaultValue();
}
