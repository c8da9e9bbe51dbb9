package com.valdanor.pinduoduo.kv;

import android.content.SharedPreferences;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Set;

/**
 * A SharedPreferences that is also its own Editor, so edit() may hand back the same object, as
 * NoOpKvStore does.
 */
public interface KvStore extends SharedPreferences, SharedPreferences.Editor {
    String getStringCompat(String key);

    /** The string under key, "" when there is none (as getStringCompat). */
    default String getString(String key) {
        return getStringCompat(key);
    }

    int getIntCompat(String key);

    long getLongCompat(String key);

    @Override
    Editor clear();

    boolean containsKey(String keyName);

    String[] allKeys();

    default String[] getAllKeys() {
        return allKeys();
    }

    /**
     * The defaults return an empty MMKVDataWithCode without touching storage. Implementations
     * override these to read or write.
     */
    default MMKVDataWithCode getDataWithCode(String keyName, String secretKey) {
        return new MMKVDataWithCode();
    }

    default MMKVDataWithCode putDataWithCode(String keyName, String secretKey) {
        return new MMKVDataWithCode();
    }

    //region SharedPreferences

    @Override
    boolean getBoolean(String key, boolean defValue);

    @Override
    float getFloat(String key, float defValue);

    @Override
    int getInt(String key, int defValue);

    @Override
    long getLong(String key, long defValue);

    @Override
    String getString(String key, String defValue);

    @Override
    Set<String> getStringSet(String key, Set<String> defValues);

    @Override
    Editor putBoolean(String key, boolean value);

    @Override
    Editor putFloat(String key, float value);

    @Override
    Editor putInt(String key, int value);

    @Override
    Editor putLong(String key, long value);

    @Override
    Editor putString(String key, String value);

    @Override
    Editor putStringSet(String key, Set<String> values);

    @Override
    Editor remove(String key);
    //endregion
}
