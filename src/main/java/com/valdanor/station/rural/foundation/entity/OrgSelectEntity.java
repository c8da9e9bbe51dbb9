/*
 * Response for choosing delivery organizations: lists of center and site OrgInfo entries, plus a
 * default org code for each kind.
 */
package com.valdanor.station.rural.foundation.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 组织选择信息
 */
public class OrgSelectEntity extends StationBaseHttpEntity {

    public class Result {

        @SerializedName("default_center_org_code")
        public String defaultCenterOrgCode;

        @SerializedName("default_site_org_code")
        public String defaultSiteOrgCode;

        @SerializedName("delivery_center_list")
        public List<OrgInfo> orgCenterList;

        @SerializedName("delivery_site_list")
        public List<OrgInfo> orgSiteList;
    }

    public Result result;
}
