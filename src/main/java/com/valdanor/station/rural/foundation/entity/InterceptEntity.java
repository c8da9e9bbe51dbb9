/*
 * Response listing intercepted packages: result holds intercept_list, and each entry pairs a site
 * order number with an integer intercept type.
 */
package com.valdanor.station.rural.foundation.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 拦截信息
 */

public class InterceptEntity extends StationBaseHttpEntity {
    public class InterceptResult {
        @SerializedName("intercept_list")
        public List<InterceptItem> interceptList;
    }

    public class InterceptItem {
        @SerializedName("site_order_sn")
        public String siteOrderSn;

        /**
         * This is a plain int, so an entry without intercept_type reads as 0.
         */
        @SerializedName("intercept_type")
        public int interceptType;
    }

    @SerializedName("result")
    public InterceptResult result;
}
