/*
 * Reads string and boolean config values with defaults, reads one boolean from cache, and can
 * watch a boolean key, passing each change to a listener as key and string value.
 */
package com.valdanor.pinduoduo.arch.vita;

/**
 * get config
 */
public interface ConfigProvider extends IConfigCenter
{
    String getString(String key, String defString);
    String getStringOrDefault(String key, String defString);
    boolean getBoolean(String key, boolean defBoolean);
    boolean getBooleanFromCache(String key, boolean defBoolean);
    boolean listenBoolean(String key, boolean defBoolean, ConfigChangeListener changeListener);

    interface ConfigChangeListener
    {
        void onConfigChanged(String key, String value);
    }
}
