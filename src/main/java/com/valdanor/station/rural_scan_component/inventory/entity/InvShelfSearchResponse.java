/*
 * Response to a search by shelf and layer, listing a page of shelf layers, each with its inventory
 * order number and stock count.
 */
package com.valdanor.station.rural_scan_component.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 根据货架码层查询盘点单列表
 */
public class InvShelfSearchResponse extends StationBaseHttpEntity {
    public Result result;

    public class Result {
        @SerializedName("shelf_layer_list")
        public List<ShelfLayerItem> shelfLayerList;

        @SerializedName("total")
        public int total;

        /**
         * The JSON key has_next maps to the Java field hasMore.
         */
        @SerializedName("has_next")
        public boolean hasMore;
    }

    public static class ShelfLayerItem {
        @SerializedName("shelf_code")
        public String shelfCode;

        @SerializedName("layer_no")
        public String layerNo;

        @SerializedName("invck_order_sn")
        public String orderSn;

        @SerializedName("stock_num")
        public String stockNum;
    }
}
