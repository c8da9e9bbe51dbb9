/*
 * Gson model of the mobile-record reply; its result holds the number, its display form, type,
 * expiry and the identity-feedback texts that the record dialog is bound with.
 */
package com.valdanor.station.biztools.packetDetail.identity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class MobileRecordResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    private MobileRecordEntity result;

    public MobileRecordEntity getResult() {
        return result;
    }

    /**
     * The caller opens the dialog only when mobile is non-empty; a missing result means the
     * reply's error message is shown instead.
     */
    public class MobileRecordEntity {
        @SerializedName("mobile")
        public String mobile;

        @SerializedName("display_mobile")
        public String displayMobile;

        @SerializedName("mobile_type")
        public int mobileType;
        @SerializedName("expire_time")
        public String expireTime;

        @SerializedName("identity_feedback_status")
        public int identityFeedbackStatus;
        @SerializedName("identity_feedback_button")
        public String identityFeedbackButton;
        @SerializedName("identity_feedback_text")
        public String identityFeedbackText;

        @SerializedName("identity_out_type_text")
        public String outIdentificationText;
    }
}
