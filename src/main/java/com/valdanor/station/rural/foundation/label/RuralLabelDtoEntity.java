/*
 * Tag description parsed by Gson, with text, colors and type, and Serializable for Java
 * serialization. RuralGradientTagTextView.bind reads only text, text_color, start_color and
 * end_color.
 */
package com.valdanor.station.rural.foundation.label;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 标签
 */

public class RuralLabelDtoEntity implements Serializable {

    /**
     * 开始颜色
     */
    @SerializedName("start_color")
    public String startColor;
    /**
     * 结束颜色
     */
    @SerializedName("end_color")
    public String endColor;
    /**
     * 线条颜色
     */
    @SerializedName("border_color")
    public String borderColor;
    /**
     * 标签内容
     */
    @SerializedName("text")
    public String text;
    /**
     * 标签文字颜色
     */
    @SerializedName("text_color")
    public String textColor;
    /**
     * 标签类型描述
     */
    @SerializedName("label_type_desc")
    public String labelTypeDesc;
    /**
     * 标签类型
     */
    @SerializedName("label_type")
    public Integer labelType;

    /**
     * A primitive int, so a missing value key reads as 0, unlike labelType, which stays null.
     */
    @SerializedName("value")
    public int value;
}
