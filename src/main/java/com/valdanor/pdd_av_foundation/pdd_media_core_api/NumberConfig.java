/*
 * Reads int and float settings by key, each with a fallback value.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface NumberConfig {
    int getIntConfig(String key, int defaultValue);

    float getFloatConfig(String key, float defaultValue);
}
