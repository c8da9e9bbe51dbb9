/*
 * Combines reading and writing of key-value preferences in one type by extending both
 * SharedPreferences and its Editor. It adds raw-string access, a key check, key listing, and int
 * and long getters that take no default. The put and remove methods return an Editor, so writes
 * can be chained and finished with commit or apply.
 */
package com.valdanor.pinduoduo.arch.vita.storage;

import android.content.SharedPreferences;

import java.util.Set;

public interface ExtendedPreferences extends SharedPreferences, SharedPreferences.Editor {
    String getRawString(String key);

    @Override
    SharedPreferences.Editor clear();

    boolean hasKey(String key);

    String[] getAllKeys();

    @Override
    boolean getBoolean(String key, boolean defValue);

    @Override
    int getInt(String key, int defValue);

    @Override
    long getLong(String key, long defValue);

    int getIntValue(String key);

    @Override
    float getFloat(String key, float defValue);

    @Override
    String getString(String key, String defValue);

    long getLongValue(String key);

    @Override
    Set<String> getStringSet(String key, Set<String> defValues);

    @Override
    SharedPreferences.Editor putBoolean(String key, boolean value);

    @Override
    SharedPreferences.Editor putInt(String key, int value);

    @Override
    SharedPreferences.Editor putLong(String key, long value);

    @Override
    SharedPreferences.Editor putFloat(String key, float value);

    @Override
    SharedPreferences.Editor putString(String key, String value);

    @Override
    SharedPreferences.Editor putStringSet(String key, Set<String> values);

    @Override
    SharedPreferences.Editor remove(String key);
}
