package com.valdanor.pinduoduo.oaid.impl;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKV;

/**
 * The device-id store, kept in the app's multi-process key-value module "identifier".
 */
public class MMKVImpl implements IMMKV {

    private KvStore store() {
        return KvStoreFactory.getKv("identifier", true);
    }

    @Override
    public void putString(String key, String value) {
        store().putString(key, value).apply();
    }

    @Override
    public String getString(String key) {
        return store().getString(key, null);
    }

    @Override
    public void putLong(String key, long value) {
        store().putLong(key, value).apply();
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return store().getLong(key, defaultValue);
    }
}
