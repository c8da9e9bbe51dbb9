/*
 * Gson model for a response carrying a direct play URL, its id and a duration;
 * PlayerCallback.onPlayUrlResult takes the inner PlayUrlInfo.
 */
package com.valdanor.station.personal.monitor.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PlayUrlEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public PlayUrlInfo result;

    public static class PlayUrlInfo {

        @SerializedName("play_url")
        public String playUrl;

        @SerializedName("url_id")
        public String urlId;

        @SerializedName("duration")
        public int duration;

    }
}
