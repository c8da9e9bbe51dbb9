/*
 * Gson-mapped tag style and label: start, end and text colours plus text, read from the snake_case
 * JSON keys in the annotations.
 */
package com.valdanor.station.entity;

import com.android.efix.PatchRedirect;
import com.google.gson.annotations.SerializedName;

public class BaseGradientTagEntity {
    public static PatchRedirect efixTag;
    @SerializedName("start_color")
    public String startColor;
    @SerializedName("end_color")
    public String endColor;
    @SerializedName("text_color")
    public String textColor;
    @SerializedName("text")
    public String text;
}
