/*
 * Adapts IMMKVProvider to a KvStore opened for the Lego business module under the given module id,
 * with process mode appendProcessName. Every operation passes straight to that store, and the
 * module id is kept only so getModuleID can return it.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.lego.dependency.IMMKVProvider;

public class MmkvProvider implements IMMKVProvider {
    private KvStore mmkv;
    private String moduleId;

    /**
     * The store is built once per provider; the module id picks it, and the builder settings tie
     * it to the Lego module.
     */
    public MmkvProvider(String moduleId) {
        mmkv = new KvStoreFactory.MmkvStoreBuilder(BizModule.Lego, moduleId)
                .setProcessMode(KvStoreFactory.ProcessMode.appendProcessName).build();
        this.moduleId = moduleId;
    }

    @Override
    public void apply() {
        mmkv.apply();
    }

    @Override
    public void clear() {
        mmkv.clear();
    }

    @Override
    public boolean commit() {
        return mmkv.commit();
    }

    @Override
    public boolean contains(String key) {
        return mmkv.contains(key);
    }

    @Override
    public String[] getAllKeys() {
        return mmkv.getAllKeys();
    }

    @Override
    public String getModuleID() {
        return moduleId;
    }

    @Override
    public String getString(String key) {
        return mmkv.getString(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return mmkv.getString(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        mmkv.putString(key, value);
    }

    @Override
    public void remove(String key) {
        mmkv.remove(key);
    }
}
