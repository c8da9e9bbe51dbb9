/*
 * Organization record parsed by Gson, with a code, a name and a numeric type.
 */
package com.valdanor.station.rural.foundation.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * 组织信息
 */
public class OrgInfo {

    /**
     * 组织编码
     */
    @SerializedName("org_code")
    public String orgCode;

    /**
     * 组织名称
     */
    @SerializedName("org_name")
    public String orgName;

    /**
     * 组织类型
     */
    @SerializedName("org_type")
    public int orgType;

    /**
     * Identity is orgCode plus orgType only, and orgName is ignored. For example, {code A, type 1,
     * name X} equals {code A, type 1, name Y}. The getClass() comparison keeps subclasses unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrgInfo orgInfo = (OrgInfo) o;
        return orgType == orgInfo.orgType && Objects.equals(orgCode, orgInfo.orgCode);
    }

    /**
     * Hashes the same two fields that equals compares, so equal records always share a hash in
     * sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(orgCode, orgType);
    }

    @Override
    public String toString() {
        return "OrgInfo{" +
                "orgCode='" + orgCode + '\'' +
                ", orgName='" + orgName + '\'' +
                ", orgType=" + orgType +
                '}';
    }
}
