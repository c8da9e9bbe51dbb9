/*
 * One stored entry that ties a uri, component id and version to its relative and absolute paths,
 * length and md5. Only the first three fields define equality.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

import java.util.Objects;

public class UriInfo {
    public String uri;
    public String compId;
    /**
     * 组件版本
     */
    public String version;
    public String relativePath;
    public String absolutePath;
    public long length;

    /**
     * 资源MD5
     */
    public String md5;

    public UriInfo(String uri,
                   String compId,
                   String version,
                   String relativePath,
                   String absolutePath,
                   long length,
                   String md5) {
        this.uri = uri;
        this.compId = compId;
        this.version = version;
        this.relativePath = relativePath;
        this.absolutePath = absolutePath;
        this.length = length;
        this.md5 = md5;
    }

    /**
     * equals and hashCode use only uri, compId and version, the same columns RoomUriDao's delete
     * matches on. Entries that differ only in paths, length or md5 are therefore equal and
     * collapse to one in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UriInfo uriInfo = (UriInfo) o;
        return Objects.equals(uri, uriInfo.uri) &&
                Objects.equals(compId, uriInfo.compId) &&
                Objects.equals(version, uriInfo.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, compId, version);
    }

    @Override
    public String toString() {
        return "UriInfo{" +
                "uri='" + uri + '\'' +
                ", compId='" + compId + '\'' +
                ", version='" + version + '\'' +
                ", relativePath='" + relativePath + '\'' +
                ", absolutePath='" + absolutePath + '\'' +
                ", length=" + length +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
