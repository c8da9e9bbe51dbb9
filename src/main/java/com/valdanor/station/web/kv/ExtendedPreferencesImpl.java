package com.valdanor.station.web.kv;

import android.content.SharedPreferences;

import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.kv.KvStore;

import java.util.Map;
import java.util.Set;

/**
 * Vita's key-value store over one of the app's KvStores: every read and write goes to the wrapped
 * store, which is its own editor.
 */
public class ExtendedPreferencesImpl implements ExtendedPreferences {
    private final KvStore kvStore;

    public ExtendedPreferencesImpl(KvStore kvStore) {
        this.kvStore = kvStore;
    }

    @Override
    public String getRawString(String key) {
        return kvStore.getStringCompat(key);
    }

    @Override
    public SharedPreferences.Editor clear() {
        kvStore.clear();
        return this;
    }

    @Override
    public boolean hasKey(String key) {
        return kvStore.containsKey(key);
    }

    @Override
    public String[] getAllKeys() {
        return kvStore.allKeys();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return kvStore.getBoolean(key, defValue);
    }

    @Override
    public int getInt(String key, int defValue) {
        return kvStore.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return kvStore.getLong(key, defValue);
    }

    @Override
    public int getIntValue(String key) {
        return kvStore.getIntCompat(key);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return kvStore.getFloat(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return kvStore.getString(key, defValue);
    }

    @Override
    public long getLongValue(String key) {
        return kvStore.getLongCompat(key);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return kvStore.getStringSet(key, defValues);
    }

    @Override
    public Map<String, ?> getAll() {
        return kvStore.getAll();
    }

    @Override
    public boolean contains(String key) {
        return kvStore.contains(key);
    }

    @Override
    public SharedPreferences.Editor edit() {
        return this;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        kvStore.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        kvStore.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        kvStore.putBoolean(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        kvStore.putInt(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        kvStore.putLong(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        kvStore.putFloat(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        kvStore.putString(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        kvStore.putStringSet(key, values);
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        kvStore.remove(key);
        return this;
    }

    @Override
    public boolean commit() {
        return kvStore.commit();
    }

    @Override
    public void apply() {
        kvStore.apply();
    }
}
