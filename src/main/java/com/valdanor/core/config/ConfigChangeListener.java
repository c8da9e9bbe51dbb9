package com.valdanor.core.config;

/**
 * Reports the group along with the changed key and its value.
 */
public interface ConfigChangeListener {

    void onConfigChanged(String group, String key, String value);

}
