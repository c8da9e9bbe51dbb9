/*
 * Holds one snapshot of component metadata: the component names, a map from name to
 * V3RespCompInfo, and two timestamps. Lookups go through the map, which getAutoUpgradeComps and
 * findValidComps filter by the auto-upgrade flag and isValid.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetaInfoModel {
    private static final String TAG = "Vita.PullPush.MetaInfoModel";

    private List<String> compNames;
    private Map<String, V3RespCompInfo> compMap;
    private long updateTime;
    private long checkTime;

    public MetaInfoModel(
            List<String> compNames,
            Map<String, V3RespCompInfo> compMap,
            long updateTime,
            long checkTime) {
        // The list and map are copied, so later changes to the caller's collections leave this
        // snapshot alone; null arguments would make these copy constructors throw.
        this.compNames = new ArrayList<>(compNames);
        this.compMap = new HashMap<>(compMap);
        this.updateTime = updateTime;
        this.checkTime = checkTime;
    }

    public List<String> getCompNames() {
        return compNames;
    }

    /**
     * Keeps entries that are both auto-upgrade and valid, in the map's iteration order, which a
     * HashMap does not fix.
     */
    public List<V3RespCompInfo> getAutoUpgradeComps() {
        List<V3RespCompInfo> comps = new ArrayList<>();
        for (V3RespCompInfo respCompInfo : compMap.values()) {
            if (!respCompInfo.autoUpgrade) {
                continue;
            }
            if (!respCompInfo.isValid()) {
                continue;
            }

            comps.add(respCompInfo);
        }

        return comps;
    }

    /**
     * Looks up each requested component by uniqueName; unknown names are logged and skipped,
     * invalid ones are skipped silently, and a name requested twice appears twice in the result.
     */
    public List<V3RespCompInfo> findValidComps(List<UpdateComp> comps) {
        List<V3RespCompInfo> attachedCompInfos = new ArrayList<>();
        Iterator<UpdateComp> iterator = NullSafeOps.safeListIterator(comps);
        while (iterator.hasNext()) {
            UpdateComp component = iterator.next();
            V3RespCompInfo respCompInfo = (V3RespCompInfo) NullSafeOps.safeMapGet(compMap, component.uniqueName);
            if (respCompInfo == null) {
                Logger.i(TAG, "can not found comp : %s", component.uniqueName);
                continue;
            }
            if (respCompInfo.isValid()) {
                attachedCompInfos.add(respCompInfo);
            }
        }

        return attachedCompInfos;
    }

    /**
     * A fresh list on each call, unlike getCompNames and getCompMap, which return the stored
     * collections themselves, so callers can change this model through them.
     */
    public List<V3RespCompInfo> getAllComps() {
        return new ArrayList<>(compMap.values());
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public Map<String, V3RespCompInfo> getCompMap() {
        return compMap;
    }
}
