/*
 * Response with an inventory order's details: the order header, one page of scanned items and a
 * flag saying whether more pages follow.
 */
package com.valdanor.station.rural_scan_component.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

import java.util.List;

/**
 * 获取盘点单明细
 */
public class InvDetailsResponse extends InvBaseResponse {
    @SerializedName("result")
    public Result result;

    public static class Result {
        @SerializedName("invck_order")
        public InvOrderInfo invckOrder;

        @SerializedName("detail_list")
        public List<ScanResultItemEntity> detailList;

        /**
         * True when another page of detail_list items can be requested.
         */
        @SerializedName("has_next")
        public boolean hasNext;
    }

    public static class InvOrderInfo {
        @SerializedName("invck_order_status")
        public int orderStatus;

        @SerializedName("invck_order_sn")
        public String orderSn;

        @SerializedName("invck_type")
        public int orderType;

        @SerializedName("shelf_code")
        public String shelfCode;

        /**
         * These count fields are Strings here, while InvStatusResponse maps the same JSON keys to
         * ints.
         */
        @SerializedName("stock_num")
        public String stockNum;

        @SerializedName("scan_num")
        public String scanNum;

        @SerializedName("outer_num")
        public String outerNum;

    }
}
