package com.android.meco.core.config;

/**
 * Stand-in for the meco kernel SDK's config listener (the SDK is not served): told the new value
 * of a config key it was registered for.
 */
public interface ConfigListener {
    void onUpdate(String value);
}
