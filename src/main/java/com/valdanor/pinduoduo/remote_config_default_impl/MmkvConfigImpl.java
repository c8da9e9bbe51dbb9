/*
 * Adapts a KvStore to the ConfigStore interface. The constructor opens one store under
 * BizModule.BS, named by configName, and every typed put and get forwards to it unchanged. The two
 * ValueBox getters copy a MMKVDataWithCode result into a new ValueBox: its code becomes the level,
 * its response data the payload and its put-state flag the flag.
 */
package com.valdanor.pinduoduo.remote_config_default_impl;

import com.tencent.mmkv.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.model.ValueBox;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

import java.util.Set;

public class MmkvConfigImpl implements ConfigStore {

    private String configName;
    private final KvStore mmkv;

    public MmkvConfigImpl(String configName, boolean isMultiProcess) {
        this.configName = configName;
        // isMultiProcess and the final true argument go straight to KvStoreFactory, and the store
        // opened here is reused by every method of the instance.
        mmkv = KvStoreFactory.create(BizModule.BS,configName,isMultiProcess,true);
    }

    /**
     * Used by getValueOrNull, while getValue builds an identical box inline, so a change to the
     * mapping must be made in both places.
     */
    private ValueBox toConfigData(MMKVDataWithCode data) {
        ValueBox confObj = new ValueBox();
        confObj.setLevel(data.getCode());
        confObj.setPayload(data.getResponseData());
        confObj.setFlag(data.isPutDataState());
        return confObj;
    }

    @Override
    public boolean putString(String key, String value) {
        mmkv.putString(key, value);
        // Always true, because the store's outcome is not consulted, so callers cannot detect a
        // failed write through this result; every other put method here behaves the same way.
        return true;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return mmkv.getString(key, defaultValue);
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        mmkv.putBoolean(key, value);
        return true;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return mmkv.getBoolean(key,defaultValue);
    }

    @Override
    public boolean putLong(String key, long value) {
        mmkv.putLong(key, value);
        return true;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return mmkv.getLong(key, defaultValue);
    }

    @Override
    public boolean putInt(String key, int value) {
        mmkv.putInt(key, value);
        return true;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return mmkv.getInt(key, defaultValue);
    }

    @Override
    public boolean putStringSet(String key, Set<String> values) {
        mmkv.putStringSet(key, values);
        return true;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return mmkv.getStringSet(key,defaultValue);
    }

    @Override
    public ValueBox getValue(String key, String defaultValue) {
        // Builds the box from the store's putDataWithCode result, whereas getValueOrNull uses
        // getDataWithCode; both pass defaultValue along unchanged.
        MMKVDataWithCode data = mmkv.putDataWithCode(key,defaultValue);
        ValueBox confObj = new ValueBox();
        confObj.setLevel(data.getCode());
        confObj.setPayload(data.getResponseData());
        confObj.setFlag(data.isPutDataState());
        return confObj;
    }

    @Override
    public ValueBox getValueOrNull(String key, String defaultValue) {
        return toConfigData(mmkv.getDataWithCode(key,defaultValue));
    }

    @Override
    public String remove(String key) {
        // The value is read before removal so it can be returned; it comes from the one-argument
        // getString, so for a missing key the caller gets whatever that overload yields.
        String str = mmkv.getString(key);
        mmkv.remove(key);
        return str;
    }

    @Override
    public void reset() {
        // Wipes the whole underlying store through clear(), not just a single key.
        mmkv.clear();
    }


    @Override
    public String[] getAllKeys() {
        return mmkv.getAllKeys();
    }
}
