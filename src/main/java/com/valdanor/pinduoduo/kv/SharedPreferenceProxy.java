package com.valdanor.pinduoduo.kv;

import android.content.SharedPreferences;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Map;
import java.util.Set;

/**
 * A store over SharedPreferences: the factory's fallback when MMKV can't be used, and the base of
 * MMKVProxy (MMKV is a SharedPreferences too). Each put is written at once (apply), so commit and
 * apply have nothing left to do.
 */
class SharedPreferenceProxy implements KvStore {
    protected final SharedPreferences prefs;
    protected final ModuleInfo moduleInfo;

    SharedPreferenceProxy(SharedPreferences prefs, ModuleInfo moduleInfo) {
        this.prefs = prefs;
        this.moduleInfo = moduleInfo;
    }

    /** Whether puts are written; MMKVProxy turns them off when the disk is nearly full. */
    protected boolean canWrite() {
        return true;
    }

    private Editor write(SharedPreferences.Editor editor) {
        editor.apply();
        return this;
    }

    @Override
    public String getStringCompat(String key) {
        return getString(key, "");
    }

    @Override
    public int getIntCompat(String key) {
        return getInt(key, 0);
    }

    @Override
    public long getLongCompat(String key) {
        return getLong(key, 0L);
    }

    @Override
    public boolean containsKey(String keyName) {
        return prefs.contains(keyName);
    }

    @Override
    public String[] allKeys() {
        return prefs.getAll().keySet().toArray(new String[0]);
    }

    /**
     * Reads the string under keyName (defValue when absent); putDataState tells whether the read
     * succeeded.
     */
    @Override
    public MMKVDataWithCode getDataWithCode(String keyName, String defValue) {
        MMKVDataWithCode data = new MMKVDataWithCode();
        if (keyName == null) {
            data.code = MMKVDataWithCode.ERR_GET_KEY_NULL;
            return data;
        }
        try {
            data.responseData = prefs.getString(keyName, defValue);
            data.code = MMKVDataWithCode.ERR_SUCCESS;
            data.putDataState = true;
        } catch (ClassCastException e) {
            data.code = MMKVDataWithCode.ERR_OTHER;
        }
        return data;
    }

    /** Writes value under keyName; putDataState tells whether it was written. */
    @Override
    public MMKVDataWithCode putDataWithCode(String keyName, String value) {
        MMKVDataWithCode data = new MMKVDataWithCode();
        if (keyName == null) {
            data.code = MMKVDataWithCode.ERR_OP_KEY_NULL;
        } else if (!canWrite()) {
            data.code = MMKVDataWithCode.ERR_OTHER;
        } else {
            putString(keyName, value);
            data.code = MMKVDataWithCode.ERR_SUCCESS;
            data.putDataState = true;
        }
        return data;
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public boolean getBoolean(String s, boolean b) {
        return prefs.getBoolean(s, b);
    }

    @Override
    public float getFloat(String s, float v) {
        return prefs.getFloat(s, v);
    }

    @Override
    public int getInt(String s, int i) {
        return prefs.getInt(s, i);
    }

    @Override
    public long getLong(String s, long l) {
        return prefs.getLong(s, l);
    }

    @Override
    public String getString(String s, String s1) {
        return prefs.getString(s, s1);
    }

    @Override
    public Set<String> getStringSet(String s, Set<String> set) {
        return prefs.getStringSet(s, set);
    }

    @Override
    public Editor edit() {
        return this;
    }

    @Override
    public Editor putBoolean(String s, boolean b) {
        return canWrite() ? write(prefs.edit().putBoolean(s, b)) : this;
    }

    @Override
    public Editor putFloat(String s, float v) {
        return canWrite() ? write(prefs.edit().putFloat(s, v)) : this;
    }

    @Override
    public Editor putInt(String s, int i) {
        return canWrite() ? write(prefs.edit().putInt(s, i)) : this;
    }

    @Override
    public Editor putLong(String s, long l) {
        return canWrite() ? write(prefs.edit().putLong(s, l)) : this;
    }

    @Override
    public Editor putString(String s, String s1) {
        return canWrite() ? write(prefs.edit().putString(s, s1)) : this;
    }

    @Override
    public Editor putStringSet(String s, Set<String> set) {
        return canWrite() ? write(prefs.edit().putStringSet(s, set)) : this;
    }

    @Override
    public Editor remove(String s) {
        return write(prefs.edit().remove(s));
    }

    @Override
    public Editor clear() {
        return write(prefs.edit().clear());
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
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
