/*
 * Gson model whose result holds two strings, video_tag and tag. result is null when the JSON omits
 * it.
 */
package com.valdanor.station.biztools.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class VideoTagResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public VideoTag result;

    public static class VideoTag {
        @SerializedName("video_tag")
        public String videoTag;

        @SerializedName("tag")
        public String tag;
    }
}
