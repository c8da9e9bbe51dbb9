/*
 * Gson model for a list of selectable options, each a code with its display description;
 * result.options stays null if the options key is missing.
 */
package com.valdanor.station.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class OptionsResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public OptionsResult result;

    public static class OptionsResult {
        @SerializedName("options")
        public List<Option> options;
    }

    public static class Option {

        @SerializedName("code")
        public String code;

        @SerializedName("desc")
        public String desc;
    }
}
