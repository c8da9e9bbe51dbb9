/*
 * Decides from two Gson-mapped rule tables whether a component version may run on a given app
 * version. specific_app_version is keyed by component version and limits that exact version to an
 * app range. min_comp_version is keyed by a threshold version and applies when the app version
 * falls in its range. When both tables are empty, every pair is compatible.
 */
package com.valdanor.pinduoduo.arch.vita.versioncontrol;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;

import java.util.HashMap;
import java.util.Map;

public class CompVersionControl {
    @SerializedName("specific_app_version")
    private Map<String, VersionRange> specificAppVersionMap = new HashMap<>();
    @SerializedName("min_comp_version")
    private Map<String, VersionRange> minCompVersionMap = new HashMap<>();

    public Map<String, VersionRange> getSpecificAppVersionMap() {
        return specificAppVersionMap;
    }

    /**
     * The exact-version rule is checked first. Example: specific {"2.0.0": app 5.0.0 to 6.0.0},
     * component 2.0.0 on app 4.9.0 gives false. Component 1.0.0 has no entry, so only the minimum
     * rules apply to it.
     */
    public boolean isCompatible(String compVersion, String appVersion) {
        VersionRange versionRange = (VersionRange) NullSafeOps.safeMapGet(getSpecificAppVersionMap(), compVersion);
        if (versionRange != null && !versionRange.isInRange(appVersion)) {
            return false;
        }
        for (Map.Entry<String, VersionRange> entry : minCompVersionMap.entrySet()) {
            if (entry.getValue() == null || entry.getKey() == null) {
                continue;
            }

            // A rule fires when the app version is in range and the component is lower than the
            // key version; entries with a null key or range are skipped.
            if (entry.getValue().isInRange(appVersion) && VersionUtil.isVersionLower(compVersion, entry.getKey())) {
                //minCompVersion合规，但是comp版本更新，那么不兼容。
                return false;
            }
        }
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
