/*
 * Contract for the key-value store used by the config code. Plain typed put and get pairs take a
 * fallback default on read. Coded encode and decode variants return an MMKVDataWithCode carrying a
 * put state and, for decodes, the value read. remove, clear and key listing complete it.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;

import java.util.Set;

public interface IMangoMmkv {
    /**
     * The boolean result reports whether the write was stored; the no-op store always returns
     * false.
     */
    boolean put(String key, String value);

    boolean putInt(String key, int value);

    boolean putLong(String key, long value);

    boolean putFloat(String key, float value);

    boolean putBoolean(String key, boolean value);

    boolean putStringSet(String key, Set<String> value);

    /**
     * MReporter passes a null default here and treats an empty result as the key being absent.
     */
    String get(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    float getFloat(String key, float defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    Set<String> getStringSet(String key, Set<String> defaultSet);

    MMKVDataWithCode encodeStringWithCode(String key, String value);

    MMKVDataWithCode decodeStringWithCode(String key, String defaultVal);

    MMKVDataWithCode encodeBoolWithCode(String key, boolean value);

    MMKVDataWithCode decodeBoolWithCode(String key, boolean defaultVal);

    MMKVDataWithCode encodeLongWithCode(String key, long cv);

    MMKVDataWithCode decodeLongWithCode(String key, long defaultVal);

    MMKVDataWithCode encodeIntWithCode(String key, int cv);

    MMKVDataWithCode decodeIntWithCode(String key, int defaultVal);

    String remove(String key);

    void clear();

    String[] getAllKeys();
}
