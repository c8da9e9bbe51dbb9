/*
 * Gson model for the play-URL polling response; PlayerTypeV1Presenter treats an empty playUrl as
 * not ready yet and polls again, and once a URL arrives it passes the whole StreamStatus on.
 */
package com.valdanor.station.personal.monitor.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class StreamStatusEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public StreamStatus result;

    public static class StreamStatus {
        @SerializedName("play_url")
        public String playUrl;

        @SerializedName("stream_codec")
        public String streamCodec;

        @SerializedName("stream_status")
        public int streamStatus;

        @SerializedName("video_width")
        public int videoWidth;

        @SerializedName("video_height")
        public int videoHeight;

    }
}
