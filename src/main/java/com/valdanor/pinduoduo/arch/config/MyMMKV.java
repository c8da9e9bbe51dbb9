package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;

import java.util.Set;

/**
 * The key-value file the config module keeps its own state in (digests, versions, flags). The
 * put methods tell whether the write took; the *WithCode forms also give MMKV's result code.
 */
public interface MyMMKV {
    MMKVDataWithCode encodeStringWithCode(String key, String value);

    MMKVDataWithCode decodeStringWithCode(String key, String defValue);

    MMKVDataWithCode encodeBoolWithCode(String key, boolean value);

    MMKVDataWithCode decodeBoolWithCode(String key, boolean defValue);

    MMKVDataWithCode encodeLongWithCode(String key, long value);

    MMKVDataWithCode decodeLongWithCode(String key, long defValue);

    MMKVDataWithCode encodeIntWithCode(String key, int value);

    MMKVDataWithCode decodeIntWithCode(String key, int defValue);

    void clear();

    String get(String key, String defValue);

    String[] getAllKeys();

    boolean getBoolean(String key, boolean defValue);

    float getFloat(String key, float defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    Set<String> getStringSet(String key, Set<String> defValue);

    boolean put(String key, String value);

    boolean putBoolean(String key, boolean value);

    boolean putFloat(String key, float value);

    boolean putInt(String key, int value);

    boolean putLong(String key, long value);

    boolean putStringSet(String key, Set<String> values);

    default String getString(String key, String defValue) {
        return get(key, defValue);
    }

    default boolean putString(String key, String value) {
        return put(key, value);
    }

    /** Removes the key and returns the value it held, null when there was none. */
    String remove(String key);
}
