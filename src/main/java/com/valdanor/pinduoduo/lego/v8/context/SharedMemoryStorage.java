/*
 * An in-memory key-value store for each module behind the IMMKVProvider interface; nothing is
 * written to disk, so commit always returns true and apply does nothing. getInstance keeps one
 * store per module id in a static map and refreshes a size limit shared by all stores. putString
 * refuses writes once a store holds that many keys.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.dependency.IMMKVProvider;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;

import java.util.HashMap;
import java.util.Map;

public class SharedMemoryStorage implements IMMKVProvider {

    private Map<String, String> storage;
    private String moduleId;

    /**
     * Shared by every store, so the most recent getInstance call sets the limit for all of them.
     */
    private static int storageLimit;

    private SharedMemoryStorage(String moduleId) {
        this.moduleId = moduleId;
        this.storage = new HashMap<>();
    }

    public static final SharedMemoryStorage getInstance(String moduleId) {
        // The limit is re-read from the configuration on every lookup
        try {
            // A value that is not a number, or is missing, throws in Integer.valueOf and falls
            // back to 1000 in the catch.
            storageLimit = Integer.valueOf(LegoDependency.getHost().getConfig("lego_config_memory_storage_limit", "1000"));
        } catch (Exception e) {
            LegoLog.error("LegoSharedMemoryStorageHolder", "get limit failed", e);
            storageLimit = 1000;
        }

        // A module id that has been seen before returns the same instance with its stored entries
        // intact.
        if (!InstanceHolder.instances.containsKey(moduleId)) {
            NullSafeOps.safeMapPut(InstanceHolder.instances, moduleId, new SharedMemoryStorage(moduleId));
        }
        return (SharedMemoryStorage) NullSafeOps.safeMapGet(InstanceHolder.instances, moduleId);
    }

    private static class InstanceHolder {
        private static Map<String, SharedMemoryStorage> instances = new HashMap<>();
    }

    @Override
    public void clear() {
        storage.clear();
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public void apply() {
    }

    @Override
    public boolean contains(String key) {
        return storage.containsKey(key);
    }

    @Override
    public String[] getAllKeys() {
        // Returns a snapshot array; later changes to the store do not affect it.
        return storage.keySet().toArray(new String[]{});
    }

    @Override
    public String getModuleID() {
        return this.moduleId;
    }

    /**
     * Returns null when the key is missing.
     */
    @Override
    public String getString(String key) {
        return (String) NullSafeOps.safeMapGet(storage, key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        String result = (String) NullSafeOps.safeMapGet(storage, key);
        if (result == null) {
            return defaultValue;
        }
        return result;
    }

    @Override
    public void putString(String key, String value) {
        // The check counts all keys, so at the limit even overwriting an existing key is refused;
        // for example, with limit 1000 and 1000 keys stored, putString on a stored key is dropped
        // and logged.
        if (NullSafeOps.safeMapSize(storage) >= storageLimit) {
            LegoLog.error("LegoSharedMemoryStorageHolder", "storage limit overflow limit:" + storageLimit + " key:" + key);
            return;
        }
        NullSafeOps.safeMapPut(storage, key, value);
    }

    @Override
    public void remove(String key) {
        storage.remove(key);
    }

}
