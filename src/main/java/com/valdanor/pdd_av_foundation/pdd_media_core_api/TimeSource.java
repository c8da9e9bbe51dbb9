/*
 * Supplies a single long timestamp reading.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface TimeSource {
    long getTimestamp();
}
