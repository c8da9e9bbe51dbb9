/*
 * Gson model of the fail-list response. result carries wpCodes, the entries FailFilterAdapter
 * shows as filter chips. It also carries the supported fail types, start and end times, and the
 * FailItem rows.
 */
package com.valdanor.station.fail;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.station_packet.entity.FilterStringEntity;

import java.util.List;

public class FailListEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public FailResultEntity result;

    public static class FailResultEntity {
        @SerializedName("wp_codes")
        public List<FailTypeEntity> wpCodes;

        @SerializedName("support_fail_types")
        public List<FilterStringEntity> supportFailTypes;

        @SerializedName("start_time")
        public long startTime;

        @SerializedName("end_time")
        public long endTime;

        @SerializedName("details")
        public List<FailItem> details;
    }

    public static class FailTypeEntity {
        @SerializedName("code")
        public String code;

        /**
         * count is kept as text and printed as is inside the chip label, e.g. name "A" with count
         * "3" shows "A(3)".
         */
        @SerializedName("count")
        public String count;

        @SerializedName("name")
        public String name;

    }
}
