/*
 * Supplies a boolean flag by name, falling back to a given value. BoolConfigShell delegates to it.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface BoolConfig {
    boolean getFlag(String flag, boolean defaultValue);
}
