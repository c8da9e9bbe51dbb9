/*
 * Gson model of the reply to an inventory upload. It carries a toast text, the check status, the
 * order serial number, and the updated stock, outer and scan counts.
 */
package com.valdanor.station.rural_scan_component.inventory.entity;

import com.google.gson.annotations.SerializedName;

public class InvUploadResponse extends InvBaseResponse {

    @SerializedName("result")
    public Result result;

    public static class Result {
        @SerializedName("toast")
        public String toast;
        /**
         * If the key is missing, Gson leaves this and the count fields at 0.
         */
        @SerializedName("invck_status")
        public int invckStatus;
        @SerializedName("invck_order_sn")
        public String invckOrderSn;
        @SerializedName("stock_num")
        public int stockNum;
        @SerializedName("outer_num")
        public int outerNum;
        @SerializedName("scan_num")
        public int scanNum;
    }
}
