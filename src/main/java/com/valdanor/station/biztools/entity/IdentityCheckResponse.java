/*
 * Gson model for an identity check. Its result carries a boolean outcome and a feedback text, and
 * the outcome reads false when absent.
 */
package com.valdanor.station.biztools.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class IdentityCheckResponse extends StationBaseHttpEntity{
    @SerializedName("result")
    public IdentityCheckResult result;

    public static class IdentityCheckResult {
        @SerializedName("identity_feedback_text")
        public String identityFeedbackText;

        @SerializedName("result")
        public boolean result;
    }
}
