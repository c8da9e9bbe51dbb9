/*
 * Gson model for the result of binding devices by serial number: per-device entries, a success
 * count and the entries that bound successfully, both lists using the DeviceBindFailInfo shape.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class DeviceBindResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public DeviceBindResult result;

    public static class DeviceBindResult {
        @SerializedName("bind_info_s")
        public List<DeviceBindFailInfo> bindInfoList;
        @SerializedName("success_num")
        public int successNum;
        @SerializedName("success_bind_info_s")
        public List<DeviceBindFailInfo> successBindInfoList;
    }

    public static class DeviceBindFailInfo {
        @SerializedName("device_sn")
        public String deviceSn;
        @SerializedName("fail_reason")
        public String failReason;
        /**
         * Boxed Integer, so an absent code stays null instead of reading as 0.
         */
        @SerializedName("fail_reason_code")
        public Integer failReasonCode;

        @Override
        public String toString() {
            // Produces text such as {deviceSn:A1, failReason:busy, failReasonCode:null}. with a
            // trailing period.
            return "{" +
                    "deviceSn:" + deviceSn +
                    ", failReason:" + failReason +
                    ", failReasonCode:" + failReasonCode +
                    '}' + ".";
        }
    }
}
