/*
 * Gson model of the evaluation options reply: an optional title and a list of options, each with a
 * code and display text.
 */
package com.valdanor.station.biztools.personal;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class EvaluationResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public EvaluationData result;

    public static class EvaluationData {
        @SerializedName("title")
        public String title;
        @SerializedName("evaluation_options")
        public List<EvaluationOption> options;
    }

    public static class EvaluationOption {
        @SerializedName("code")
        public int code;
        @SerializedName("content")
        public String content;

        /**
         * Unannotated UI state, set by the option adapter when a row is tapped.
         */
        boolean selected;
    }
}
