package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.model.ValueBox;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.Set;

/**
 * The module's own key-value state (digests, versions, flags) kept in the ConfigStore the host
 * provides.
 */
public class ConfigStoreKv implements MyMMKV {
    private final Supplier<ConfigStore> store;

    public ConfigStoreKv(Supplier<ConfigStore> store) {
        this.store = store;
    }

    /**
     * A named key-value file of the module, kept in the host's store of that name.
     */
    public static Supplier<MyMMKV> of(Supplier<ConfigStore> store) {
        final MyMMKV kv = new ConfigStoreKv(store);
        return new Supplier<MyMMKV>() {
            @Override
            public MyMMKV get() {
                return kv;
            }
        };
    }

    private static MMKVDataWithCode written(boolean ok) {
        MMKVDataWithCode data = new MMKVDataWithCode();
        data.setCode(ok ? MMKVDataWithCode.ERR_SUCCESS : MMKVDataWithCode.ERR_OTHER);
        data.setPutDataState(ok);
        return data;
    }

    private static MMKVDataWithCode read(int code, Object value) {
        MMKVDataWithCode data = new MMKVDataWithCode();
        data.setCode(code);
        data.setResponseData(value);
        return data;
    }

    @Override
    public MMKVDataWithCode encodeStringWithCode(String key, String value) {
        return written(put(key, value));
    }

    @Override
    public MMKVDataWithCode decodeStringWithCode(String key, String defValue) {
        ValueBox box = store.get().getValueOrNull(key, defValue);
        return read(box.getLevel(), box.getPayload());
    }

    @Override
    public MMKVDataWithCode encodeBoolWithCode(String key, boolean value) {
        return written(putBoolean(key, value));
    }

    @Override
    public MMKVDataWithCode decodeBoolWithCode(String key, boolean defValue) {
        return read(MMKVDataWithCode.ERR_SUCCESS, getBoolean(key, defValue));
    }

    @Override
    public MMKVDataWithCode encodeLongWithCode(String key, long value) {
        return written(putLong(key, value));
    }

    @Override
    public MMKVDataWithCode decodeLongWithCode(String key, long defValue) {
        return read(MMKVDataWithCode.ERR_SUCCESS, getLong(key, defValue));
    }

    @Override
    public MMKVDataWithCode encodeIntWithCode(String key, int value) {
        return written(putInt(key, value));
    }

    @Override
    public MMKVDataWithCode decodeIntWithCode(String key, int defValue) {
        return read(MMKVDataWithCode.ERR_SUCCESS, getInt(key, defValue));
    }

    @Override
    public void clear() {
        store.get().reset();
    }

    @Override
    public String get(String key, String defValue) {
        return store.get().getString(key, defValue);
    }

    @Override
    public String[] getAllKeys() {
        return store.get().getAllKeys();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return store.get().getBoolean(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        // ConfigStore keeps no floats; they are written as strings.
        String value = get(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public int getInt(String key, int defValue) {
        return store.get().getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return store.get().getLong(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue) {
        return store.get().getStringSet(key, defValue);
    }

    @Override
    public boolean put(String key, String value) {
        return store.get().putString(key, value);
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        return store.get().putBoolean(key, value);
    }

    @Override
    public boolean putFloat(String key, float value) {
        return put(key, String.valueOf(value));
    }

    @Override
    public boolean putInt(String key, int value) {
        return store.get().putInt(key, value);
    }

    @Override
    public boolean putLong(String key, long value) {
        return store.get().putLong(key, value);
    }

    @Override
    public boolean putStringSet(String key, Set<String> values) {
        return store.get().putStringSet(key, values);
    }

    @Override
    public String remove(String key) {
        return store.get().remove(key);
    }
}
