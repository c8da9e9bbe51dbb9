/*
 * Holds one component's version rules, read by Gson from the keys specific_app_version and
 * min_comp_version, and decides whether a component version may run under an app version.
 * isCompValid first applies the range keyed by the exact app version, then scans every
 * minimum-app-version rule, and rejects on the first rule that fails.
 */
package com.valdanor.pinduoduo.arch.vita.version;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 内置组件版本控制
 * 优先满足specific_app_version，然后判断min_comp_version；均无配置，表示生效
 *
 * 调用isCompValid接口，返回true是生效。
 */
public class CompVersionControl {
    /**
     * 针对特定app版本的component版本限制；
     * key表示app版本，value是Component的版本范围区间.
     */
    @SerializedName("specific_app_version")
    private Map<String, VersionRange> specificAppVersionMap = new HashMap<>();

    /**
     * 针对component版本的最小app版本限制;
     * key表示所需的最小app版本，value是受此限制的compVersion范围；app版本低于key时，范围内的compVersion无效.
     */
    @SerializedName("min_comp_version")
    private Map<String, VersionRange> minCompVersionMap = new HashMap<>();

    public Map<String, VersionRange> getMinCompVersionMap() {
        return minCompVersionMap;
    }

    public Map<String, VersionRange> getSpecificAppVersionMap() {
        return specificAppVersionMap;
    }

    /**
     * @param appVersion  app版本
     * @param compVersion 组件版本
     */
    public boolean isCompValid(String appVersion, String compVersion) {
        VersionRange range = (VersionRange) SafeCalls.get(getSpecificAppVersionMap(), appVersion);
        // An exact-app-version range can only reject; a component version inside it still goes on
        // to the minimum rules below.
        if (range != null && !range.contains(compVersion)) {
            return false;
        }
        for (Map.Entry<String, VersionRange> entry : minCompVersionMap.entrySet()) {
            // Entries with a null key or a null range are skipped, so they never reject.
            if (entry.getValue() == null || entry.getKey() == null) {
                continue;
            }
            if (entry.getValue().contains(compVersion) && VersionUtils.isRightLarger(appVersion, entry.getKey())) {
                // 当前App版本低于该组件版本要求的最小App版本时，禁用组件
                return false;
            }
        }
        // Reached only when no rule rejected the pair, which includes the case where both maps are
        // empty.
        return true;
    }

    @Override
    public String toString() {
        return "CompVersionControl{" +
                "specificAppVersionMap=" + specificAppVersionMap +
                ", minCompVersionMap=" + minCompVersionMap +
                '}';
    }
}
