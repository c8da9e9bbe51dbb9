/*
 * Gson model of a send response that adds a nested data object to the base HTTP entity, carrying a
 * jump flag and URL, a success toast text and guidance info.
 */
package com.valdanor.station.send;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.send.entity.GuidanceInfo;

public class SendResultEntity extends StationBaseHttpEntity {
    @SerializedName("data")
    public ResultData resultData;

    /**
     * Mapped from the JSON "data" member, so each field below is filled only when the server sends
     * its key.
     */
    public class ResultData {

        @SerializedName("is_jump")
        public boolean isJump;

        @SerializedName("jump_url")
        public String jumpUrl;

        @SerializedName("suc_toast")
        public String sucToast;

        @SerializedName("guidance")
        public GuidanceInfo guidance;
    }
}
