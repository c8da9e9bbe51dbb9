/*
 * Gson model for a reason-list response: data.reason_list holds reasons, each with an int code, a
 * description, a classification and an inner code.
 */
package com.valdanor.station.send.appoint;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class AppointReasonResponse extends StationBaseHttpEntity {
    @SerializedName("data")
    public ReasonListData data;

    public static class ReasonItem {
        /**
         * ReasonAdapter compares reasons by this code to decide which row is checked.
         */
        @SerializedName("code")
        public int code;
        @SerializedName("desc")
        public String desc;
        @SerializedName("classify")
        public String classify;
        @SerializedName("inner_code")
        public String innerCode;
    }

    public static class ReasonListData {
        @SerializedName("reason_list")
        public List<ReasonItem> reasonList;
    }
}
