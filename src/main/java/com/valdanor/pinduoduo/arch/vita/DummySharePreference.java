package com.valdanor.pinduoduo.arch.vita;

import android.content.SharedPreferences;

import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preferences kept in memory only: each instance holds its own values for as long as it lives,
 * nothing is written to disk and no listener is ever told of a change.
 */
public class DummySharePreference implements ExtendedPreferences {

    private final Map<String, Object> values = new HashMap<>();

    @Override
    public synchronized String getRawString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public synchronized SharedPreferences.Editor clear() {
        values.clear();
        return this;
    }

    @Override
    public synchronized boolean hasKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized String[] getAllKeys() {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(values);
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defValue;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defValue;
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defValue;
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        Object value = values.get(key);
        return value instanceof Float ? (Float) value : defValue;
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defValue;
    }

    @Override
    public int getIntValue(String key) {
        return getInt(key, 0);
    }

    @Override
    public long getLongValue(String key) {
        return getLong(key, 0L);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        Object value = values.get(key);
        return value instanceof Set ? new HashSet<>((Set<String>) value) : defValues;
    }

    @Override
    public synchronized SharedPreferences.Editor putBoolean(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putInt(String key, int value) {
        values.put(key, value);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putLong(String key, long value) {
        values.put(key, value);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putFloat(String key, float value) {
        values.put(key, value);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putStringSet(String key, Set<String> value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, new HashSet<>(value));
        }
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor remove(String key) {
        values.remove(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor edit() {
        return this;
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public void apply() {
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    }
}
