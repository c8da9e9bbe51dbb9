/*
 * Holds a map from component id to virtual version string and answers every read from a fresh
 * copy, so changes made to returned maps never reach the stored one. A map that was never set
 * reads as empty.
 */
package com.valdanor.pinduoduo.arch.vita.virtualversion;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VirtualVersionManager {
    private static final String TAG = "Vita.VirtualVersions";

    /**
     * Null until setVirtualVersionMap is called; that setter stores the caller's map itself, so
     * later changes the caller makes to it show up in later copies.
     */
    private Map<String, String> virtualVersionMap = null;

    public void setVirtualVersionMap(Map<String, String> map) {
        virtualVersionMap = map;
        Logger.d(TAG, "setVirtualVersionMap: %s", map);
    }

    public Map<String, String> getVirtualVersionMap() {
        if (virtualVersionMap == null) {
            Logger.w(TAG, "virtual version is null");
            return new HashMap<>();
        }
        // hand out a copy so callers cannot modify the stored map
        return new HashMap<>(virtualVersionMap);
    }

    /**
     * Example: compIds ["a", "b"] with a stored map {a: "1"} returns {a: "1"}; ids absent from the
     * map are left out rather than mapped to null.
     */
    public Map<String, String> getVirtualVersions(Collection<String> compIds) {
        if (EmptyCheckUtils.isEmpty(compIds)) {
            return new HashMap<>();
        }
        Map<String, String> result = new HashMap<>();
        Map<String, String> curVirtualVersionMap = getVirtualVersionMap();
        for (String compId : compIds) {
            if (curVirtualVersionMap.containsKey(compId)) {
                NullSafeOps.safeMapPut(result, compId, (String) NullSafeOps.safeMapGet(curVirtualVersionMap, compId));
            }
        }
        return result;
    }

    public String getVirtualVersion(String compId) {
        return (String) NullSafeOps.safeMapGet(getVirtualVersionMap(), compId);
    }
}
