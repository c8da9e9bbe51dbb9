/*
 * Response body carrying one tracking number with its shipping company code and name in result.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 预报面单号接口返回
 */
public class RuralForecastTrackNumberResponse extends StationBaseHttpEntity {

    public Result result;
    /**
     * Non-static inner class, so each Result instance is tied to an enclosing response object.
     */
    public class Result {

        @SerializedName("tracking_number")
        public String trackingNumber;

        @SerializedName("shipping_code")
        public String shippingCode;

        @SerializedName("shipping_name")
        public String shippingName;
    }
}
