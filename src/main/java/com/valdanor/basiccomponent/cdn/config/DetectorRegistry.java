/*
 * Keeps a lookup from a method name to the CdnUrlFilter registered for it. register ignores a null
 * name or a null filter. get returns null for a null name or for a name that was never registered.
 */
package com.valdanor.basiccomponent.cdn.config;

import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class DetectorRegistry {
    private static DetectorRegistry instance;

    /**
     * A plain HashMap with no locking in this class, so registration and lookup share it
     * unguarded.
     */
    private final Map<String, CdnUrlFilter> detectors;

    private DetectorRegistry() {
        detectors = new HashMap<>();
    }

    public static DetectorRegistry getInstance() {
        if (instance == null) {
            instance = DetectorRegistryHolder.instance;
        }
        return instance;
    }

    private static class DetectorRegistryHolder {
        static DetectorRegistry instance = new DetectorRegistry();
    }

    public void register(String method, CdnUrlFilter detector) {
        if (method != null && detector != null) {
            NullSafeOps.safeMapPut(detectors, method, detector);
        }
    }

    public CdnUrlFilter get(String method) {
        if (method == null) {
            return null;
        }
        return (CdnUrlFilter) NullSafeOps.safeMapGet(detectors, method);
    }

}
