package com.valdanor.pinduoduo.datasdk.service.node;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.functional.JsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remote calls that failed and are to be sent again later, kept across restarts in the
 * "chat_datasdk" store under one key per queue: each entry is the call's own key (its arguments
 * as JSON) with the number of times it failed. At most maxSize calls are kept; a new one that
 * does not fit is dropped.
 */
public class RemoteRetryLocalNode {
    private final int maxSize;
    private final String storeKey;

    public RemoteRetryLocalNode(int maxSize, String storeKey) {
        this.maxSize = maxSize;
        this.storeKey = storeKey;
    }

    private static KvStore store() {
        return KvStoreFactory.get("chat_datasdk", false, false);
    }

    /**
     * The stored calls in the order they were first kept; an empty map when there are none.
     */
    public synchronized Map<String, Integer> loadRetryMap() {
        String json = store().getString(storeKey, "");
        if (TextUtils.isEmpty(json)) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, Integer> map = JsonUtil.fromJson(json, new TypeToken<LinkedHashMap<String, Integer>>() {
            }.getType());
            if (map != null) {
                return map;
            }
        } catch (Exception e) {
            DataSdkLogger.error("RemoteRetryLocalNode", storeKey + " bad retry map: " + e.getMessage());
        }
        return new LinkedHashMap<>();
    }

    /**
     * Counts one more failure of the call, keeping it if it is new and there is room.
     */
    public synchronized void incrementRetry(String key) {
        Map<String, Integer> map = loadRetryMap();
        Integer count = map.get(key);
        if (count == null && map.size() >= maxSize) {
            DataSdkLogger.info("RemoteRetryLocalNode", storeKey + " retry queue full, dropped " + key);
            return;
        }
        map.put(key, count == null ? 1 : count + 1);
        save(map);
    }

    public synchronized void removeRetry(String key) {
        Map<String, Integer> map = loadRetryMap();
        if (map.remove(key) != null) {
            save(map);
        }
    }

    private void save(Map<String, Integer> map) {
        store().putString(storeKey, JsonUtil.toJson(map));
    }
}
