/*
 * StringResolver for local storage on a KvStore whose id comes from a constant string with slashes
 * and colons turned into underscores. The LegoContext passed in does not affect it, so every
 * instance opens the same id. Writes go through edit() and then apply().
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;

public class MmkvStorage implements StringResolver {
    private final KvStore mmkv;

    public MmkvStorage(LegoContext context) {
        String id = "lego_localStorage_" + "netbar://com.valdanor.station/".replace("/", "_").replace(":", "_");
        mmkv = KvStoreFactory.getStore(id);
        PLog.i("LegoV8.storage", "mmkv module id: " + id);
    }

    /**
     * Returns a key name, not a value, at index in the order getAllKeys gives; an index out of
     * range or a null key array yields null.
     */
    @Override
    public String getStringById(int index) {
        String[] allKeys = mmkv.getAllKeys();
        if (allKeys != null && index >= 0 && index < allKeys.length) {
            return allKeys[index];
        }
        return null;
    }

    @Override
    public String getStringByKey(String key) {
        if (mmkv.contains(key)) {
            return mmkv.getString(key, null);
        }
        return null;
    }

    @Override
    public void putString2(String key, String value) {
        mmkv.edit().putString(key, value).apply();
    }

    @Override
    public void removeKey(String key) {
        mmkv.edit().remove(key).apply();
    }

    @Override
    public void clearAll() {
        mmkv.edit().clear().apply();
    }
}
