/*
 * Gson bean that pairs a template reference (main, hash, min_version) with data kept as a raw
 * JsonElement, so LegoHolder can read single fields from it and convert the whole tree to a
 * JSONObject for rendering.
 */
package com.valdanor.station.personal.chat.Message.bean;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.entity.chat.BaseInfo;

public class LegoResponse implements BaseInfo {
    @SerializedName("template")
    public LegoTemplate template;
    @SerializedName("data")
    public JsonElement data;

    public static class LegoTemplate {
        @SerializedName("main")
        public String main;
        @SerializedName("hash")
        public String hash;
        @SerializedName("min_version")
        public String minVersion;
    }
}
