/*
 * Gson model for one stayed package: its light serial, package number, waybill number, wp_code and
 * how many days it has stayed.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PackageStayResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public PackageStayInfo result;

    public static class PackageStayInfo {
        @SerializedName("light_sn")
        public String lightSn;
        @SerializedName("package_id")
        public String packageId; //包裹号
        @SerializedName("waybill_code")
        public String waybillCode; //运单号
        @SerializedName("wp_code")
        public String wpCode;
        /**
         * Primitive int, so a missing stay_days reads as 0 days.
         */
        @SerializedName("stay_days")
        public int stayDays; //滞留天数
    }
}
