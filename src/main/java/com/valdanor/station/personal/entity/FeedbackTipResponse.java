/*
 * Gson model for a feedback tip: result carries the tip text and a link, and both stay null when
 * their keys are missing from the JSON.
 */
package com.valdanor.station.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class FeedbackTipResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public FeedbackTipResult result;

    public static class FeedbackTipResult {

        @SerializedName("feedback_tip_link")
        public String feedbackTipLink;

        @SerializedName("feedback_tip")
        public String feedbackTip;
    }
}
