/*
 * Pairs a file path with the id, version and install time of the component it belongs to. The
 * path-only constructor leaves those three at null and 0. The UriInfo constructor copies them from
 * the record. All four fields take part in equals and hashCode.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;

import java.util.Objects;

/**
 * 文件路径及其所属组件的信息
 */
public class VitaUriFile {
    /**
     * 完整的文件路径
     */
    private final String path;

    /**
     * 此文件所属的组件id和版本号信息
     */
    private String compId;
    private String compVersion;

    /**
     * 此文件所属的组件的安装时间戳
     */
    private long compInstallTime;

    public VitaUriFile(String path) {
        this.path = path;
    }

    /**
     * uriInfo must be non-null. Only absolutePath is null-guarded, falling back to an empty path;
     * compId and version may still arrive as null.
     */
    public VitaUriFile(UriInfo uriInfo, long installTime) {
        this.path = uriInfo.absolutePath != null ? uriInfo.absolutePath : "";
        this.compId = uriInfo.compId;
        this.compVersion = uriInfo.version;
        this.compInstallTime = installTime;
    }

    public String getPath() {
        return path;
    }

    public String getCompId() {
        return compId;
    }

    public String getCompVersion() {
        return compVersion;
    }

    public long getCompInstallTime() {
        return compInstallTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VitaUriFile that = (VitaUriFile) o;
        return compInstallTime == that.compInstallTime && SafeCalls.stringEquals(path, (Object) that.path) && Objects.equals(compId, that.compId) && Objects.equals(compVersion, that.compVersion);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts the null compId and compVersion left by the path-only constructor,
        // and boxes compInstallTime into the hash.
        return Objects.hash(path, compId, compVersion, compInstallTime);
    }

    @Override
    public String toString() {
        return "VitaUriFile{" +
                "path='" + path + '\'' +
                ", compId='" + compId + '\'' +
                ", compVersion='" + compVersion + '\'' +
                ", compInstallTime=" + compInstallTime +
                '}';
    }
}
