/*
 * Thin static wrapper over a single multi-process key-value store, named power_monitor_sp_module
 * under the Papm module, built by KvStoreFactory. It holds the last level-report time, saved
 * regular power data as a JSON string, and arbitrary string entries. All methods share this one
 * store.
 */
package com.valdanor.pinduoduo.power.base.util;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

public class PowerMonitorStorage {

    /**
     * Built once when the class loads. Multi-process mode lets every app process read and write
     * the same entries.
     */
    public final static KvStore storage = new KvStoreFactory.MmkvStoreBuilder(BizModule.Papm, "power_monitor_sp_module").withDefaults().processMode(KvStoreFactory.ProcessMode.multiProcess).build();

    public static void setLevelReportTime(long reportTime) {
        storage.putLong("level_report_time", reportTime);
    }

    public static long getLevelReportTime() {
        // Returns -1 when no report time has been stored yet.
        return storage.getLong("level_report_time", -1);
    }

    public static void setLevelRegularPowerData(String jsonString) {
        // Changing this key string would leave data already stored under it unreachable, so the
        // spelling must stay as it is.
        storage.putString("leve_regular_power_data", jsonString);
    }

    public static String getLevelRegularPowerData() {
        return storage.getString("leve_regular_power_data");
    }

    /**
     * Shares one key space with the fixed keys above, so a caller-chosen key can overwrite them.
     */
    public static void putString(String key, String value) {
        storage.putString(key, value);
    }

    public static String getString(String key) {
        return storage.getString(key);
    }

}
