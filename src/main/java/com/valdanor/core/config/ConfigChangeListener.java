package com.valdanor.core.config;

/**
 * Reports the changed key with its previous and its new value.
 */
public interface ConfigChangeListener {

    void onConfigChanged(String key, String oldValue, String newValue);

}
