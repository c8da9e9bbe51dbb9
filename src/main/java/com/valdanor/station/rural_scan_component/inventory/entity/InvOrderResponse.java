/*
 * Gson model of an inventory-check order query. Its result says whether an unfinished order exists
 * and gives that order's serial number, shelf and layer, check type, and the stock, outer and scan
 * counts.
 */
package com.valdanor.station.rural_scan_component.inventory.entity;

import com.google.gson.annotations.SerializedName;

public class InvOrderResponse extends InvBaseResponse {

    @SerializedName("result")
    public Result result;

    public static class Result {
        /**
         * Gson leaves this false when the key is absent.
         */
        @SerializedName("has_unfinish_order")
        public boolean hasUnFinishOrder;
        @SerializedName("invck_order_sn")
        public String invckOrderSn;
        @SerializedName("layer_no")
        public String layerNo;
        @SerializedName("shelf_code")
        public String shelfCode;
        /**
         * When the key is missing, this type and the counts below stay 0.
         */
        @SerializedName("invck_type")
        public int invckType;
        @SerializedName("stock_num")
        public int stockNum;
        @SerializedName("outer_num")
        public int outerNum;
        @SerializedName("scan_num")
        public int scanNum;
    }
}
