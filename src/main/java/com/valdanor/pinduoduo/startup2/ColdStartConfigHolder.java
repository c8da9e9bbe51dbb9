/*
 * Lazily opens the multi-process cold start config store, once per process, and hands every caller
 * the same instance; the synchronized loader keeps two threads from opening it twice.
 */
package com.valdanor.pinduoduo.startup2;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

public class ColdStartConfigHolder {
    private static KvStore config;

    public static KvStore getConfig() {
        return loadConfig();
    }
    private static synchronized KvStore loadConfig() {
        if (config == null) {
            config = KvStoreFactory.getModuleStore(BizModule.Startup, "multi_process_cold_start_config", true);
        }
        return config;
    }
}
