/*
 * Gson-mapped response whose result holds one insurance popup description: a popup key, an app
 * background image URL, cancel and confirm button texts, and a schema string for the confirm
 * action. All fields are public and stay null when the JSON omits them.
 */
package com.valdanor.station.personal;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class InsurancePopupEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    public InsurancePopupWrapper result;

    public static class InsurancePopupWrapper {
        @SerializedName("insurance_popup_info")
        public InsurancePopupInfo insurancePopupInfo;

        public static class InsurancePopupInfo {
            @SerializedName("popup_key")
            public String popupKey;

            @SerializedName("background_image_app_url")
            public String backgroundImageAppUrl;

            @SerializedName("cancel_text")
            public String cancelText;

            @SerializedName("confirm_text")
            public String confirmText;

            @SerializedName("confirm_schema")
            public String confirmSchema;
        }
    }
}
