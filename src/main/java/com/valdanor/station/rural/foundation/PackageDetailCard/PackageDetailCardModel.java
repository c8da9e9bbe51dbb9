/*
 * Gson-mapped data for a card entry: type, description, text, border and background colours, a
 * link URL and tracking parameters. Each field is read from the JSON key named in its annotation.
 */
package com.valdanor.station.rural.foundation.PackageDetailCard;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PackageDetailCardModel {

    @SerializedName("type")
    public String type;
    @SerializedName("desc")
    public String desc;
    @SerializedName("text_color")
    public String textColor;
    @SerializedName("border_color")
    public String borderColor;
    @SerializedName("bg_color")
    public String backgroundColor;
    @SerializedName("link_url")
    public String linkUrl;
    @SerializedName("track_info")
    public Map<String, String> trackInfo;
}
