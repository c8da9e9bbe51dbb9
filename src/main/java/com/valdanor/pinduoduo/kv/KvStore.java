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
    boolean getBoolean(String s, boolean b);

    @Override
    float getFloat(String s, float v);

    @Override
    int getInt(String s, int i);

    @Override
    long getLong(String s, long l);

    @Override
    String getString(String s, String s1);

    @Override
    Set<String> getStringSet(String s, Set<String> set);

    @Override
    Editor putBoolean(String s, boolean b);

    @Override
    Editor putFloat(String s, float v);

    @Override
    Editor putInt(String s, int i);

    @Override
    Editor putLong(String s, long l);

    @Override
    Editor putString(String s, String s1);

    @Override
    Editor putStringSet(String s, Set<String> set);

    @Override
    Editor remove(String s);
    //endregion
}
