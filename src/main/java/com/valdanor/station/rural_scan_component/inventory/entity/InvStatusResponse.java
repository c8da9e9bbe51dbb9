/*
 * Status of an inventory order. It carries the order numbers, type, counts and shelf location,
 * plus a scene value and a toast message.
 */
package com.valdanor.station.rural_scan_component.inventory.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 盘点单状态响应
 */
public class InvStatusResponse extends InvBaseResponse {
    @SerializedName("result")
    public InvStatusResult result;

    /**
     * 盘点单状态
     */
    public static class InvStatusResult {
        /**
         * 场景
         */
        @SerializedName("scene")
        public String scene;

        /**
         * 盘点单状态
         */
        @SerializedName("invck_status")
        public int status;

        /**
         * 消息
         */
        @SerializedName("toast")
        public String toast;

        /**
         * 盘点单号
         */
        @SerializedName("invck_order_sn")
        public String orderSn;

        /**
         * Kept separate from orderSn because it maps to a different key, site_invck_order_sn.
         */
        @SerializedName("site_invck_order_sn")
        public String siteOrderSn ;

        /**
         * 盘点类型
         */
        @SerializedName("invck_type")
        public int orderType;

        /**
         * 库存数量
         */
        @SerializedName("stock_num")
        public int stockNum;

        /**
         * 扫描数量
         */
        @SerializedName("scan_num")
        public int scanNum;

        /**
         * 外部数量
         */
        @SerializedName("outer_num")
        public int outerNum;

        /**
         * 货架码
         */
        @SerializedName("shelf_code")
        public String shelfCode;

        /**
         * 货架层号
         */
        @SerializedName("layer_no")
        public String layerNo;
        /**
         * 货架数量
         */
        @SerializedName("shelf_num")
        public int shelfNum;
    }
}
