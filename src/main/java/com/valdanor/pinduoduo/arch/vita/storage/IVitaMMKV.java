package com.valdanor.pinduoduo.arch.vita.storage;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * 对应MMKV对象的接口
 */
public interface IVitaMMKV extends SharedPreferences, SharedPreferences.Editor {

    // MMKV Only!! No Official Implement!!
    String[] getAllKeys();

    // not override
    String getString(String key);

    /**
     * Single-argument getters have no default parameter; what a missing key returns depends on the
     * implementation.
     */
    int getInt(String key);

    long getLong(String key);

    float getFloat(String key);

    boolean getBoolean(String key);

    Set<String> getStringSet(String key);

    /**
     * import sp data to MMKV
     */
    int importFromSharedPreferences(SharedPreferences preferences);
}
