/*
 * String-keyed config source with one required lookup. Its optional extras default to null, false
 * and false, so an implementation that does not override them ignores the caller's default.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface ExpConfig {
    interface ExpListener {
    }
    String getConfig(String key, String defaultValue);

    default String getConfigDefault(String key, String defaultValue) {
        return null;
    }
    default boolean getBooleanConfig(String key, boolean defaultValue, ExpListener listener) {
            return false;
    }
    default boolean registerListener(String key, ExpListener listener) {
        return false;
    }

}
