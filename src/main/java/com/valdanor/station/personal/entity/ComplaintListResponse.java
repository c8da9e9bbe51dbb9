/*
 * Gson model for a complaint list response: result wraps a server-reported total and the list of
 * complaint items, each bound to its JSON key by @SerializedName.
 */
package com.valdanor.station.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * Desc：投诉列表响应体
 */
public class ComplaintListResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public ComplaintListResult result;

    public static class ComplaintListResult {

        /**
         * Read separately from list, so nothing here ties it to list.size().
         */
        @SerializedName("total")
        public int total;

        @SerializedName("list")
        public List<ComplaintItem> list;

        public static class ComplaintItem {

            @SerializedName("content")
            public String content;

            /**
             * Stays 0 when gmt_create is absent, because Gson leaves a missing primitive at its
             * default.
             */
            @SerializedName("gmt_create")
            public long gmtCreate;

            @SerializedName("id")
            public int id;

            @SerializedName("status")
            public int status;

            @SerializedName("type")
            public int type;
        }
    }
}
