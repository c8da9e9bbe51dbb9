/*
 * Gson model for the play-request response; PlayerTypeV1Presenter uses its streamId and token to
 * poll for a play URL, then passes the info on to PlayerCallback.
 */
package com.valdanor.station.personal.monitor.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PlayStreamEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public PlayStreamInfo result;

    public static class PlayStreamInfo {
        @SerializedName("stream_id")
        public String streamId;

        @SerializedName("token")
        public String token;

        @SerializedName("duration")
        public int duration;

    }
}
