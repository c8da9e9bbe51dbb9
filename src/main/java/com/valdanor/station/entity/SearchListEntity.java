package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of parcel search results. When the keyword matched several addressees, the server sends
 * one aggregation row per addressee (aggregation_display) instead of the parcels.
 */
public class SearchListEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        @SerializedName("total")
        private int total;
        @SerializedName("in_stock")
        private int inStock;
        @SerializedName("packages")
        private List<SearchItemEntity> packages;
        @SerializedName("has_more")
        public boolean hasMore;
        /**
         * Highlight mode for the rows, 0 for none.
         */
        @SerializedName("high_light_prop")
        public int highLightProp;
        @SerializedName("package_list_msg")
        public String packageListMsg;
        @SerializedName("aggregation_display")
        public boolean aggregationDisplay;
        @SerializedName("aggregation_data")
        public List<AggregationItem> mAggregationData;
        /**
         * 1 when the addressees were told apart by mobile, else by name.
         */
        @SerializedName("search_type")
        public int searchType;
        @SerializedName("item_count")
        public String itemCount;
        @SerializedName("pkg_count")
        public String pkgCount;
        @SerializedName("suffix")
        public String suffix;

        public int getTotal() {
            return total;
        }

        public int getInStock() {
            return inStock;
        }

        /**
         * Never null.
         */
        public List<SearchItemEntity> getPackages() {
            return packages == null ? new ArrayList<SearchItemEntity>() : packages;
        }

        /**
         * One addressee the keyword matched, with how many of their parcels wait.
         */
        public static class AggregationItem {
            @SerializedName("name")
            public String name;
            @SerializedName("mobile")
            public String mobile;
            @SerializedName("display_name")
            public String displayName;
            @SerializedName("display_mobile")
            public String displayMobile;
            @SerializedName("decrypt_id")
            public String decryptId;
            @SerializedName("count_desc")
            public String countDesc;
        }
    }
}
