/*
 * Keeps the time of the last storage report in a key-value store named storage_monitor, which is
 * created on first use and then reused.
 */
package com.valdanor.netbar.base.storage;

import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;

public class StorageReportStore {

    private static StoreFactory.Store storeCache;

    public static StoreFactory.Store getStore() {
        if (storeCache == null) {
            storeCache = StoreManager.getInstance().getStore("storage_monitor", true);
        }
        return storeCache;
    }


    public static void setLastReportTime(long time) {
        getStore().putLong("last_report_sto", time);
    }

    public static long getLastReportTime() {
        // Gives 0 when no time has been stored yet.
        return getStore().getLong("last_report_sto", 0L);
    }


}
