/*
 * Gson-bound range of component versions with a lower and an upper bound. contains checks a target
 * against both bounds using the shared version comparison helper.
 */
package com.valdanor.pinduoduo.arch.vita.version;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;

public class VersionRange {
    /**
     * Stays 0.0.0 when the JSON omits min_version, since Gson keeps field initializers here.
     */
    @SerializedName("min_version")
    private String minVersion = "0.0.0";
    @SerializedName("max_version")
    private String maxVersion = "";

    public String getMinVersion() {
        return minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public boolean contains(String targetVersion) {
        // Both checks allow equality, so the range is inclusive; for example, min 1.0.0 and max
        // 2.0.0 accept 2.0.0.
        return VersionUtils.leftLargerOrEqualRightVersion(targetVersion, getMinVersion()) && VersionUtils.leftLargerOrEqualRightVersion(getMaxVersion(), targetVersion);
    }

    @Override
    public String toString() {
        return "VersionRange{" +
                "minVersion='" + minVersion + '\'' +
                ", maxVersion='" + maxVersion + '\'' +
                '}';
    }
}
