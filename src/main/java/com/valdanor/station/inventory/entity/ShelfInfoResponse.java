/*
 * Maps a per-shelf summary into ShelfInfoResult, matching Gson to the server's snake_case keys.
 */
package com.valdanor.station.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ShelfInfoResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public ShelfInfoResult result;

    public static class ShelfInfoResult {
        @SerializedName("shelf_number")
        public String shelfNumber;  //货架码
        /**
         * Read straight from the is_completed key; nothing in this class ties it to the counts
         * below, and a missing key leaves it false.
         */
        @SerializedName("is_completed")
        public boolean isCompleted;
        @SerializedName("package_count")
        public int packageCount; //包裹总数目
        @SerializedName("fresh_count")
        public int freshCount; //新鲜包裹数目
        @SerializedName("stay_count")
        public int stayCount; //滞留包裹数目

    }
}
