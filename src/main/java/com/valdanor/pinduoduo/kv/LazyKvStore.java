package com.valdanor.pinduoduo.kv;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Map;
import java.util.Set;

/**
 * Handed out while the factory has no context yet: the real store is opened on the first call made
 * after KvStoreFactory.init; until then calls fall through to a store that keeps nothing.
 */
class LazyKvStore implements KvStore {
    private final ModuleInfo moduleInfo;
    private final String relativePath;
    private final boolean lazy;
    private final KvStore empty = new NoOpKvStore();
    private volatile KvStore delegate;

    LazyKvStore(ModuleInfo moduleInfo, String relativePath, boolean lazy) {
        this.moduleInfo = moduleInfo;
        this.relativePath = relativePath;
        this.lazy = lazy;
    }

    private KvStore store() {
        if (delegate == null && KvStoreFactory.context != null) {
            synchronized (this) {
                if (delegate == null) {
                    delegate = KvStoreFactory.createModule(moduleInfo, relativePath, lazy);
                }
            }
        }
        return delegate != null ? delegate : empty;
    }

    @Override
    public Editor edit() {
        return this;
    }

    @Override
    public String getStringCompat(String key) {
        return store().getStringCompat(key);
    }

    @Override
    public int getIntCompat(String key) {
        return store().getIntCompat(key);
    }

    @Override
    public long getLongCompat(String key) {
        return store().getLongCompat(key);
    }

    @Override
    public boolean containsKey(String keyName) {
        return store().containsKey(keyName);
    }

    @Override
    public String[] allKeys() {
        return store().allKeys();
    }

    @Override
    public MMKVDataWithCode getDataWithCode(String keyName, String defValue) {
        return store().getDataWithCode(keyName, defValue);
    }

    @Override
    public MMKVDataWithCode putDataWithCode(String keyName, String value) {
        return store().putDataWithCode(keyName, value);
    }

    @Override
    public Map<String, ?> getAll() {
        return store().getAll();
    }

    @Override
    public boolean contains(String key) {
        return store().contains(key);
    }

    @Override
    public boolean getBoolean(String s, boolean b) {
        return store().getBoolean(s, b);
    }

    @Override
    public float getFloat(String s, float v) {
        return store().getFloat(s, v);
    }

    @Override
    public int getInt(String s, int i) {
        return store().getInt(s, i);
    }

    @Override
    public long getLong(String s, long l) {
        return store().getLong(s, l);
    }

    @Override
    public String getString(String s, String s1) {
        return store().getString(s, s1);
    }

    @Override
    public Set<String> getStringSet(String s, Set<String> set) {
        return store().getStringSet(s, set);
    }

    @Override
    public Editor putBoolean(String s, boolean b) {
        store().putBoolean(s, b);
        return this;
    }

    @Override
    public Editor putFloat(String s, float v) {
        store().putFloat(s, v);
        return this;
    }

    @Override
    public Editor putInt(String s, int i) {
        store().putInt(s, i);
        return this;
    }

    @Override
    public Editor putLong(String s, long l) {
        store().putLong(s, l);
        return this;
    }

    @Override
    public Editor putString(String s, String s1) {
        store().putString(s, s1);
        return this;
    }

    @Override
    public Editor putStringSet(String s, Set<String> set) {
        store().putStringSet(s, set);
        return this;
    }

    @Override
    public Editor remove(String s) {
        store().remove(s);
        return this;
    }

    @Override
    public Editor clear() {
        store().clear();
        return this;
    }

    @Override
    public boolean commit() {
        return store().commit();
    }

    @Override
    public void apply() {
        store().apply();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store().unregisterOnSharedPreferenceChangeListener(listener);
    }
}
