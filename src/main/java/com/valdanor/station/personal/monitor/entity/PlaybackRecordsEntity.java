/*
 * Gson model for a package's playback detail: customer, waybill and station identifiers, display
 * titles, and a list of operation records, each saying whether a playback exists for it.
 */
package com.valdanor.station.personal.monitor.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 回放记录列表数据实体
 */
public class PlaybackRecordsEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public PlaybackDetail result;

    public static class PlaybackDetail {
        @SerializedName("package_id")
        public long packageId;

        @SerializedName("customer_name")
        public String customerName;

        @SerializedName("mobile")
        public String mobile;

        @SerializedName("waybill_code")
        public String waybillCode;

        @SerializedName("site_order_sn")
        public String siteOrderSn;

        @SerializedName("waybill_status")
        public String waybillStatus;

        @SerializedName("wp_name")
        public String wpName;

        @SerializedName("pickup_code")
        public String pickupCode;

        /**
         * The JSON key is records, not log_list; Gson leaves the list null when the key is absent,
         * so callers need a null check before iterating.
         */
        @SerializedName("records")
        public List<PlaybackRecord> logList;

        @SerializedName("title")
        public String title;

        @SerializedName("subtitle")
        public String subtitle;

        @SerializedName("package_no")
        public String packageNo;

        @SerializedName("rural_package_id")
        public String ruralPackageId;

        @SerializedName("station_code")
        public String stationCode;
    }

    /**
     * One entry of the record list, with its description, display text, display time, station code
     * and a flag for whether a playback exists.
     */
    public static class PlaybackRecord {

        @SerializedName("desc")
        public String desc;

        @SerializedName("display")
        public String display;

        @SerializedName("display_time")
        public String displayTime;

        @SerializedName("station_code")
        public String stationCode;

        @SerializedName("has_playback")
        public boolean hasPlayback;

    }
}
