/*
 * Keeps a per-library map of version strings supplied from outside and answers version lookups for
 * chosen names. Every read goes through getVirtualVersionMap, which builds a new HashMap each
 * call, so edits to a returned map never reach the stored one.
 */
package com.valdanor.pinduoduo.arch.vita.so;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VirtualVersions {

    private static final String TAG = "Vita.VirtualVersions";

    private Map<String/*libName*/, String/*版本号*/> virtualVersion = null;

    public void setVirtualVersionMap(Map<String, String> map) {
        // The map is kept by reference, so later changes by the caller show up in reads; passing
        // null returns reads to the empty, unset state.
        this.virtualVersion = map;
        Logger.debug(TAG, "setVirtualVersionMap: %s", map);
    }

    public Map<String, String> getVirtualVersionMap() {
        if (virtualVersion == null) {
            Logger.warn(TAG, "virtual version is null");
            return new HashMap<>();
        } else {
            // return a copy
            return new HashMap<>(virtualVersion);
        }
    }

    /**
     * Only names present as keys are returned, for example names {a, c} against {a:1, b:2} yield
     * {a:1}; null or empty names give an empty map.
     */
    public Map<String, String> getLocalVirtualVersions(Collection<String> componentNames) {
        if (CollectionUtils.isEmpty(componentNames)) {
            return new HashMap<>();
        }

        Map<String, String> componentVersionMap = new HashMap<>();
        Map<String, String> virtualVersions = getVirtualVersionMap();
        for (String name : componentNames) {
            if (virtualVersions.containsKey(name)) {
                SafeCalls.put(componentVersionMap, name, (String) SafeCalls.get(virtualVersions, name));
            }
        }
        return componentVersionMap;
    }
}
