package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.model.ValueBox;

import java.util.Set;

/**
 * Key-value store interface; the second argument of each getter is the value returned when the key
 * is absent in the stub store.
 */
public interface ConfigStore {
    boolean putString(String key, String value);

    String getString(String key, String defaultValue);

    boolean putBoolean(String key, boolean value);

    boolean getBoolean(String key, boolean defaultValue);

    boolean putLong(String key, long value);

    long getLong(String key, long defaultValue);

    boolean putInt(String key, int value);

    int getInt(String key, int defaultValue);

    boolean putStringSet(String key, Set<String> values);

    Set<String> getStringSet(String key, Set<String> defaultValue);

    ValueBox getValue(String key, String flag);

    ValueBox getValueOrNull(String key, String defaultValue);

    String remove(String key);

    void reset();

    String[] getAllKeys();
}
