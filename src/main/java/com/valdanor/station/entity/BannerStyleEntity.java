/*
 * Gson-mapped banner style: scope, text and its colour, gradient start and end colours, and a
 * border whose float width reads 0 when absent.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

public class BannerStyleEntity {

    @SerializedName("scope")
    public String scope;
    @SerializedName("text")
    public String text;
    @SerializedName("text_color")
    public String textColor;
    @SerializedName("start_color")
    public String startColor;
    @SerializedName("end_color")
    public String endColor;
    @SerializedName("border_color")
    public String borderColor;
    @SerializedName("border_width")
    public float borderWidth;
}
