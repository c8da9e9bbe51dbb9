/*
 * Gson-mapped reply for the self-post agreement request. The result holds one popup and a village
 * flag. The popup carries its type, its text, a confirm label, a URL, agreement links and a nested
 * confirm popup. SendRequestUtils reads popup and isVillageBox from the result, and popupType
 * decides which dialog it builds.
 */
package com.valdanor.station.biztools.send;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class SendPopupResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    private PopupResult result;

    public PopupResult getResult() {
        return result;
    }

    /**
     * isVillageBox is a primitive, so a missing key reads as false, and openSelfPost then takes
     * the non-village branch.
     */
    public class PopupResult {
        @SerializedName("popup")
        public PopupInfo popup;
        // 是否为村村件
        @SerializedName("is_village_box")
        public boolean isVillageBox;
    }

    /**
     * 弹窗
     */
    public static class PopupInfo {

        /**
         * A missing key reads as 0, which leads to the plain dialog; only 1 selects the option
         * dialog in SendRequestUtils.showPopup.
         */
        @SerializedName("popup_type")
        public int popupType; // 1=签约弹窗

        @SerializedName("title")
        private String title;

        @SerializedName("content")
        private String content;

        @SerializedName("confirm_text")
        public String confirmText;

        @SerializedName("dispose_url")
        public String disposeUrl;

        @SerializedName("custom_content")
        public AgreementContent customContent;

        @SerializedName("confirm_popup")
        public SendPageResponse.SendPageResult.PopupInfo confirmPopup;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }

    public static class AgreementContent {

        @SerializedName("user_read_content")
        public String userReadContent;

        @SerializedName("agreement_title")
        public String agreementTitle;

        @SerializedName("agreement_url")
        public String agreementUrl;

        @SerializedName("content_ext")
        public String contentExt;

        @SerializedName("ticket_agreement_title")
        public String ticketAgreementTitle;

        @SerializedName("ticket_agreement_url")
        public String ticketAgreementUrl;
    }
}
