/*
 * Gson-mapped HTTP response whose "result" array holds one entry per package: its package and
 * waybill identifiers, display text, whether scan-out succeeded, and an interception flag with its
 * description, on top of the fields of the base entity.
 */
package com.valdanor.station.send_home.batch_sign;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class BatchSignEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    public List<BatchInfo> result;

    public static class BatchInfo {
        @SerializedName("package_id")
        public String packageId;
        @SerializedName("waybill_code")
        public String waybillCode;
        @SerializedName("display")
        public String display;
        @SerializedName("scan_out_success")
        public boolean scanOutSuccess;
        @SerializedName("intercept_type_desc")
        public String interceptTypeDesc;
        @SerializedName("intercept_flag")
        public boolean interceptFlag;
    }
}
