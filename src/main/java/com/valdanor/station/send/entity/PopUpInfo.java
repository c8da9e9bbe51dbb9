/*
 * Gson model of a pop-up described by the server: a title, an ordered list of content entries and
 * a list of buttons, plus the type and pop_type codes, the is_forbid_return flag and a lego_url
 * string. GuidanceInfo and GuidanceData both hold it. List fields are null, not empty, when their
 * keys are missing.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PopUpInfo {

    @SerializedName("type")
    public int type;

    @SerializedName("title")
    public String title;

    @SerializedName("content_list")
    public List<PopUpContent> contentList;

    @SerializedName("button_list")
    public List<PopUpButton> buttonList;

    @SerializedName("pop_type")
    public int popType;

    @SerializedName("is_forbid_return")
    public boolean forbidReturn;

    @SerializedName("lego_url")
    public String legoUrl;

    /**
     * Each button carries text, a link, an api string, an int action code and a countdown time,
     * all raw JSON values; the ints read 0 when absent.
     */
    public static class PopUpButton {
        @SerializedName("button_text")
        public String buttonText;

        @SerializedName("button_link")
        public String buttonLink;

        @SerializedName("action")
        public int action;

        @SerializedName("button_api")
        public String buttonApi;

        @SerializedName("button_countdown_time")
        public int buttonCountdownTime;

    }

    /**
     * A content entry mixes text fields (text, highlight, link) with image fields (imgUrl, width,
     * height) and an alignment code; missing ints read 0 and missing strings read null.
     */
    public static class PopUpContent {
        @SerializedName("content_type")
        public int contentType;

        @SerializedName("text")
        public String text;

        @SerializedName("highlight")
        public String highlight;

        @SerializedName("img_url")
        public String imgUrl;

        @SerializedName("link")
        public String link;

        @SerializedName("alignment")
        public int alignment;

        @SerializedName("width")
        public int width;

        @SerializedName("height")
        public int height;

    }
}
