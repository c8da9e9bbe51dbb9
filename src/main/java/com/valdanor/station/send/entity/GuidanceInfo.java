/*
 * Gson model of a guidance block: text content with an int type, an optional button, an optional
 * pop-up and a style type. Both HomeData and GuidanceData embed it, and any absent object stays
 * null.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;

public class GuidanceInfo {
    /**
     * 指导文案信息
     */
    @SerializedName("content")
    private String content;

    /**
     * 指导文案类型
     */
    @SerializedName("type")
    private int type;

    @SerializedName("button_info")
    private ButtonInfo buttonInfo;

    /**
     * Reuses the PopUpInfo model, the same type GuidanceData also holds at its top level.
     */
    @SerializedName("pop_up_info")
    public PopUpInfo popUpInfo;

    @SerializedName("style_type")
    public int styleType;

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public ButtonInfo getButtonInfo() {
        return buttonInfo;
    }

    /**
     * The button's action, text and link are raw JSON values; action reads 0 when the key is
     * missing.
     */
    public class ButtonInfo {
        @SerializedName("action")
        public int action;

        @SerializedName("button_text")
        public String buttonText;

        @SerializedName("button_link")
        public String buttonLink;
    }
}
