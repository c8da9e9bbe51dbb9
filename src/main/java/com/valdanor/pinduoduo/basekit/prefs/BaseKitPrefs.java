package com.valdanor.pinduoduo.basekit.prefs;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

/**
 * basekit's own values kept across restarts (shared by the app's processes): the device uuid saved
 * by the uuid migration.
 */
public class BaseKitPrefs {

    private static final class Holder {
        static final BaseKitPrefs instance = new BaseKitPrefs();
    }

    private final KvStore store = new KvStoreFactory.MmkvStoreBuilder(BizModule.BS, "basekit_prefs")
            .setProcessMode(KvStoreFactory.ProcessMode.multiProcess)
            .build();

    public static BaseKitPrefs getInstance() {
        return Holder.instance;
    }

    /** @return the saved uuid, or "" when none was saved */
    public String getSavedUuid() {
        return store.getString("saved_uuid", "");
    }

    public void setSavedUuid(String uuid) {
        store.putString("saved_uuid", uuid);
    }
}
