/*
 * Process-wide holder for client information: a lazily created singleton that answers shard-value
 * lookups from a concurrent map and keeps listeners in a copy-on-write list, which tolerates
 * concurrent reads while registration happens. Lookups go through a null-safe wrapper rather than
 * reading the map directly.
 */
package com.valdanor.pinduoduo.net_interface.hera;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientInfoManager {


    public interface ChangeListener {
    }

    private static ClientInfoManager instance;
    private Map<String, String> configMap = new HashMap<>();
    private ConcurrentHashMap<String, String> shardValues = new ConcurrentHashMap<>();
    private CopyOnWriteArrayList<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private ClientInfoManager() {

    }

    /**
     * Double-checked creation under the class lock; every caller shares the one instance.
     */
    public static ClientInfoManager getInstance() {
        if (instance == null) {
            synchronized (ClientInfoManager.class) {
                if (instance == null) {
                    instance = new ClientInfoManager();
                }
            }
        }
        return instance;
    }

    public String getShardValue(String key) {
        return (String) NullSafeOps.safeConcurrentMapGet(shardValues, key);
    }


    /**
     * A listener already present (by equals) is ignored, so registering it twice adds it and logs
     * it only once.
     */
    public void registerChangeListener(ChangeListener listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
            Logger.i("ClientInfoManager", "registerChangeListener:" + listener);
        }
    }

}
