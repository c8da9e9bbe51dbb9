/*
 * Saves the time of the last face detection in a persistent key-value store, opened on first use
 * and limited to the main process, and reads it back.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.util;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

public class DetectTimeCache {


    public static void recordDetectTime() {
        getCache().putLong("face_detect_time",System.currentTimeMillis()).apply();
    }

    public  static long getLastDetectTime() {
        // Returns 0 when no detection time has been stored.
        return getCache().getLong("face_detect_time", 0);
    }

    private static KvStore cache;

    private static KvStore getCache() {
        // Built on first access and reused by both reads and writes afterwards.
        if (cache == null) {
            cache = new KvStoreFactory.MmkvStoreBuilder(BizModule.FAS, "face_anti_spoofing")
                    .withDefaults()
                    .processMode(KvStoreFactory.ProcessMode.onlyMainProcess)
                    .build();
        }
        return cache;
    }
}
