/*
 * Persists one long, "current_internal_no", in the store named "pdd_volantis_upgrade_conf", which
 * PatchInfo also requests. The getter returns 0 until a value is set, and getInstance lazily
 * creates a single instance under a class lock.
 */
package com.valdanor.pinduoduo.volantis.store;

import com.valdanor.core.kv.StoreFactory.Store;
import com.valdanor.core.kv.StoreManager;

public class VersionStore {
    private final Store store;
    private static VersionStore instance;

    public VersionStore() {
        store = StoreManager.getInstance().getStore("pdd_volantis_upgrade_conf", true);
    }

    public static synchronized VersionStore getInstance() {
        if (instance == null) {
            instance = new VersionStore();
        }
        return instance;
    }

    public long getCurrentInternalNo() {
        return store.getLong("current_internal_no", 0);
    }

    public void setCurrentInternalNo(long currentInternalNo) {
        store.putLong("current_internal_no", currentInternalNo);
    }

}
