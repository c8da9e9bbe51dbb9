/*
 * Keeps the invoker's string key-value data in a KvStore named ipc-invoker, which is created once
 * in the constructor.
 */
package com.valdanor.pinduoduo.ipc.impl;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

public class KVStorageImpl implements cc.dorteza.ipcinvoker.k.b.b_2 {

    private final KvStore mmkv;

    public KVStorageImpl() {
        mmkv = KvStoreFactory.create(BizModule.BS, "ipc-invoker", true);
        Logger.i("IPC.KVStorageMMKVImpl", "create mmkv success: %b", mmkv != null);
    }

    @Override
    public boolean a(String key, String value) {
        // If creating the store failed, writes log the key and value and return false instead of
        // throwing.
        if (mmkv == null) {
            Logger.e("IPC.KVStorageMMKVImpl", "putString(k:%s, v:%s) failed", key, value);
            return false;
        }
        // Returns the commit result, so a failed commit comes back as false.
        return mmkv.putString(key, value).commit();
    }

    @Override
    public String b(String key, String defValue) {
        // With no store, reads log the call and return the caller's default.
        if (mmkv == null) {
            Logger.e("IPC.KVStorageMMKVImpl", "getString(k:%s, d-v:%s) failed", key, defValue);
            return defValue;
        }
        return mmkv.getString(key, defValue);
    }
}
