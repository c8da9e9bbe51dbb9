/*
 * Holds a version window mapped from JSON by Gson; when a key is absent, the field initializers
 * 0.0.0 and 999.999.999 serve as the bounds.
 */
package com.valdanor.pinduoduo.arch.vita.versioncontrol;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;

public class VersionRange {
    @SerializedName("min_version")
    private String minVersion = "0.0.0";

    @SerializedName("max_version")
    private String maxVersion = "999.999.999";


    public String getMinVersion() {
        return minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * True when the version is at least the minimum and the maximum is at least the version; with
     * the defaults, 1.2.3 passes both checks.
     */
    public boolean isInRange(String version) {
        return VersionUtil.isVersionAtLeast(version, getMinVersion()) &&
                VersionUtil.isVersionAtLeast(getMaxVersion(), version);
    }

    @Override
    public String toString() {
        return "VersionRange{" +
                "minVersion='" + minVersion + '\'' +
                ", maxVersion='" + maxVersion + '\'' +
                '}';
    }
}
