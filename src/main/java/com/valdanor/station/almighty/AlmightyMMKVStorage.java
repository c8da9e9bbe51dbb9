/*
 * Backs FileSystemBridge string storage with a KvStore built for the Almighty module under the
 * name "AlmightyMMKVStorage" in multi-process mode. Both methods guard against a null store:
 * putString returns false and getString returns the caller's default.
 */
package com.valdanor.station.almighty;

import com.valdanor.core.log.Logger;
import com.valdanor.almighty.file.FileSystemBridge;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

public class AlmightyMMKVStorage extends FileSystemBridge {

    private final KvStore storage;
    public AlmightyMMKVStorage() {
        // Built once per instance; multiProcess mode is requested so that more than one process
        // can use the same store.
        storage = new KvStoreFactory.MmkvStoreBuilder(BizModule.Almighty, "AlmightyMMKVStorage")
                .processMode(KvStoreFactory.ProcessMode.multiProcess)
                .build();
    }

    /**
     * Writes the value and returns whether the commit succeeded; false when storage is missing.
     */
    @Override
    public boolean putString(String key, String value) {
        if (storage == null) {
            Logger.w("Almighty.AlmightyMMKVStorage", "putString, mmkv is null");
            return false;
        }
        return storage.putString(key, value).commit();
    }

    @Override
    public String getString(String key, String defaultValue) {
        // A null store yields defaultValue after a warning instead of throwing.
        if (storage == null) {
            Logger.w("Almighty.AlmightyMMKVStorage", "getString, mmkv is null");
            return defaultValue;
        }
        return storage.getString(key, defaultValue);
    }
}
