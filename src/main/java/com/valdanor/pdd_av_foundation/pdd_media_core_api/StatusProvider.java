/*
 * Exposes an integer level and an enabled flag.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface StatusProvider {
    int getLevel();
    boolean isEnabled();
}
