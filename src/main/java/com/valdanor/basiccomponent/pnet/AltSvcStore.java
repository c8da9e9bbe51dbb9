/*
 * Keeps a process-wide cache of alt-svc entries per host, backed by a multi-process key-value
 * store. The single instance loads the whole map from one JSON string when it is created. Lookups
 * read only the in-memory map. Each accepted put rewrites the full map back as JSON under the same
 * key. Every read and write of the map and the store happens inside one lock object.
 */
package com.valdanor.basiccomponent.pnet;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.pnet.jni.struct.StAltSvc;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于存储alt-svc
 */
public class AltSvcStore {
    /**
     * Double-checked locking needs this field to be volatile, so a thread that skips the lock
     * still sees a fully constructed instance.
     */
    private static volatile AltSvcStore instance = null;

    /**
     * Stays null if building the store returned null or threw, and then putAltSvc keeps changes in
     * memory only.
     */
    private KvStore mmkv = null;
    private Map<String, List<StAltSvc>> altSvcMap;
    private final Object lock = new Object();

    private AltSvcStore() {
        altSvcMap = new HashMap<>();
        // Loading happens in the constructor, so the first getInstance call performs the store
        // read and JSON parse.
        loadFromMmkv();
    }

    public static AltSvcStore getInstance() {
        if (instance == null) {
            synchronized (AltSvcStore.class) {
                if (instance == null) {
                    instance = new AltSvcStore();
                }
            }
        }
        return instance;
    }


    private void loadFromMmkv() {
        synchronized (lock) {
            try {
                mmkv = new KvStoreFactory.MmkvStoreBuilder(BizModule.Network, "MMKV_MODULE_FOR_PNET_ALT_SVC")
                        .withProcessPrefix()
                        .setProcessMode(KvStoreFactory.ProcessMode.multiProcess)
                        .build();
                if (mmkv == null) return;
                String altSvcMapJson = mmkv.getString("alt_svc_map_json", "");
                // A missing or empty value leaves the empty HashMap created by the constructor in
                // place.
                if (!TextUtils.isEmpty(altSvcMapJson)) {
                    Logger.i("PnetAltSvcManager", "loadAltSvcMapFromMMKV: %s", altSvcMapJson);
                    Map<String, List<StAltSvc>> fromJson =
                            JSONFormatUtils.fromJson(altSvcMapJson, new TypeToken<HashMap<String, List<StAltSvc>>>() {
                            }.getType());
                    // A null parse result, or an exception caught below, keeps the empty map, so
                    // corrupt stored data yields an empty cache rather than a crash.
                    if (fromJson != null) {
                        altSvcMap = fromJson;
                    }
                }
            } catch (Throwable throwable) {
                Logger.e("PnetAltSvcManager", "loadAltSvcMapFromMMKV error:%s", NullSafeOps.safeThrowableMessage(throwable));
            }
        }
    }


    public List<StAltSvc> getAltSvc(String host) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        synchronized (lock) {
            // An unknown host returns null, the same as a null or empty host.
            if (altSvcMap != null && altSvcMap.containsKey(host)) {
                return (List<StAltSvc>) NullSafeOps.safeMapGet(altSvcMap, host);
            }
        }
        return null;
    }


    public void putAltSvc(String host, List<StAltSvc> value) {
        if (host == null || host.isEmpty()) {
            return;
        }
        if (value == null) {
            return;
        }
        synchronized (lock) {
            NullSafeOps.safeMapPut(altSvcMap, host, value);
            // The entire map is serialized on every put, so putting "a.com" while "b.com" is
            // cached writes a JSON object holding both hosts.
            String altSvcMapJson = JSONFormatUtils.toJson(altSvcMap);
            if (!TextUtils.isEmpty(altSvcMapJson) && mmkv != null) {
                Logger.i("PnetAltSvcManager", "store to mmkv:%s", altSvcMapJson);
                mmkv.putString("alt_svc_map_json", altSvcMapJson);
            }
        }
    }
}
