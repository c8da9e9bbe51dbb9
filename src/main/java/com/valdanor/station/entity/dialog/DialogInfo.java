/*
 * Gson model for a dialog's content, link, colour and tracking map.
 */
package com.valdanor.station.entity.dialog;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DialogInfo {
    @SerializedName("content")
    public String content;
    @SerializedName("url")
    public String url;
    @SerializedName("color")
    public String color;
    @SerializedName("track_info")
    public Map<String, String> trackInfo;

    /**
     * Marked transient, so Gson skips it: the flag stays local and starts false.
     */
    public transient boolean shown;
}
