/*
 * Hands out one key-value store per scan type and logged-in user, created lazily and kept in a map
 * held by a single lazily built instance. Each static getter passes its ScanType to getCache,
 * which puts the type's label into the store name. The labels must therefore stay unique and
 * unchanged, or data written earlier is no longer found. ScanEntityStore and ScanResultStore share
 * these stores and keep JSON strings in them.
 */
package com.valdanor.station.rural_scan_component.b;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * kv缓存工具类
 */
public class ScanCacheManager {


    /**
     * Scan flows that get separate storage. toString returns the label, and getCache builds the
     * store name from that label.
     */
    public enum ScanType {
        SCANIN("scanIn"),
        DELIVERY("delivery"),
        MOVE("move"),
        POP("pop"),
        REJECTION("rejection"),
        INVENTORY("inventory"),
        DISTRIBUTION_IN("distribution_in"),
        DISTRIBUTION_OUT("distribution_out");

        private final String label;

        ScanType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    /**
     * Keyed by store name. Nothing here removes entries, so a store made for one user stays cached
     * under its own key after another user logs in.
     */
    private final Map<String, KvStore> cacheMap = new HashMap<>();

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class SingletonHolder {

        private static final ScanCacheManager instance = new ScanCacheManager();

    }

    private ScanCacheManager(){

    }

    public static ScanCacheManager getInstance() {
        return SingletonHolder.instance;
    }

    public static KvStore getScanInCache() {
        return getInstance().getCache(ScanType.SCANIN);
    }

    public static KvStore getDeliveryCache() {
        return getInstance().getCache(ScanType.DELIVERY);
    }

    public static KvStore getMoveCache() {
        return getInstance().getCache(ScanType.MOVE);
    }

    public static KvStore getPopCache() {
        return getInstance().getCache(ScanType.POP);
    }

    public static KvStore getRejectionCache() {
        return getInstance().getCache(ScanType.REJECTION);
    }

    public static KvStore getInventoryCache() {
        return getInstance().getCache(ScanType.INVENTORY);
    }

    public static KvStore getDistributionInCache() {
        return getInstance().getCache(ScanType.DISTRIBUTION_IN);
    }

    public static KvStore getDistributionOutCache() {
        return getInstance().getCache(ScanType.DISTRIBUTION_OUT);
    }

    private synchronized KvStore getCache(ScanType type) {
        String userId = AppSession.getInstance().getUserInfo().getUid();
        // The enum's toString gives the label, so DELIVERY for uid 123 yields delivery_of_123. The
        // uid is read on every call, so the store follows the current session user.
        String user = type + "_of_" + userId;
        if (!cacheMap.containsKey(user)) {
            synchronized (this) {
                if (!cacheMap.containsKey(user)) {
                    NullSafeOps.safeMapPut(cacheMap, user, KvStoreFactory.create(user, true));
                }
            }
        }
        // The read happens under the method lock, so concurrent creation of a different key
        // cannot race with this lookup.
        return (KvStore) NullSafeOps.safeMapGet(cacheMap, user);
    }
}
