package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.model.ValueBox;

import java.util.Set;

/**
 * Key-value store interface; the second argument of each getter is the value returned when the key
 * is absent in the stub store.
 */
public interface ConfigStore {
    boolean putString(String str, String iStat);

    String getString(String str, String cvv);

    boolean putBoolean(String str, boolean e);

    boolean getBoolean(String str, boolean e);

    boolean putLong(String str, long defaultValue);

    long getLong(String str, long defaultValue);

    boolean putInt(String str, int defaultValue);

    int getInt(String str, int e);

    boolean putStringSet(String str, Set<String> se);

    Set<String> getStringSet(String str, Set<String> se);

    ValueBox getValue(String str, String flag);

    ValueBox getValueOrNull(String str, String flag);

    String remove(String str);

    void reset();

    String[] getAllKeys();
}
