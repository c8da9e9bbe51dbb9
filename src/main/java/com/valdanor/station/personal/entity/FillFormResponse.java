/*
 * Gson model describing what a feedback form requires: result says whether attachments and text
 * are needed, and gives a word limit, a description and words to highlight, each bound by
 * @SerializedName.
 */
package com.valdanor.station.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class FillFormResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public FillFormResult result;


    public static class FillFormResult {

        @SerializedName("need_attachments")
        public boolean needAttachments;

        @SerializedName("need_words")
        public boolean needWords;

        /**
         * Left 0 when words_limited is absent.
         */
        @SerializedName("words_limited")
        public int wordsLimited;

        @SerializedName("fill_desc")
        public String fillDesc;

        @SerializedName("high_light_words")
        public List<String> highLightWords;
    }
}
