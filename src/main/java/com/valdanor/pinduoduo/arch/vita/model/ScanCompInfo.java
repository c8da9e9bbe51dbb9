/*
 * Serializable record of a scanned component, whose fields map to snake_case keys through Gson
 * annotations. Equality compares the id, URL, directory name, directory schemas and version, but
 * not the install time.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ObjectUtil;

import java.io.Serializable;
import java.util.List;

public class ScanCompInfo implements Serializable {

    @SerializedName("cpnt_id")
    public String componentId;

    @SerializedName("full_url")
    public String fullUrl;

    @SerializedName("dir_name")
    public String dirName;

    @SerializedName("dir_schemas")
    public List<String> dirSchemas;

    @SerializedName("version")
    public String version;

    /**
     * Private and read only through getCompInstallTime; it takes part in neither equals nor
     * hashCode.
     */
    @SerializedName("comp_install_time")
    private long compInstallTime;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ScanCompInfo)) return false;

        ScanCompInfo other = (ScanCompInfo) obj;
        return ObjectUtil.isEqual(componentId, other.componentId) && ObjectUtil.isEqual(fullUrl, other.fullUrl)
                && ObjectUtil.isEqual(dirName, other.dirName) && ObjectUtil.isEqual(dirSchemas, other.dirSchemas)
                && ObjectUtil.isEqual(version, other.version);
    }

    public String getVersion() {
        // A missing version reads as the fixed string "999.999.999" rather than null, so callers
        // never get null here.
        return version == null ? "999.999.999" : version;
    }


    public long getCompInstallTime() {
        return compInstallTime;
    }

    @Override
    public int hashCode() {
        // Hashes on the component id alone, which stays consistent with equals because equal
        // objects share the id; with a null id it hashes to zero.
        return componentId != null ? NullSafeOps.safeStringHashCode(componentId) : 0;
    }

    @Override
    public String toString() {
        // Each single character completes the following key, so the output reads like
        // component_id='x'full_url='y' and so on.
        return "ScanCompInfo{" + "component_id='" + componentId + '\'' + 'f' + "ull_url='" + fullUrl + '\'' + 'd' + "ir_name='" + dirName + '\'' + 'd' + "ir_schemas='" + dirSchemas + '\'' + 'v' + "ersion='" + version + '\'' + 'c' + "omp_install_time='" + compInstallTime + '\'' + '}';
    }
}
