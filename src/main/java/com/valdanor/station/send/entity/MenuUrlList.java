package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Page links for the home menu; a missing key leaves its URL null, so check before opening.
 */
public class MenuUrlList {
    @SerializedName("ticket_page_url")
    private String ticketPageUrl;

    @SerializedName("todo_course_url")
    private String todoCourseUrl;

    /**
     * These are public fields with no getters, unlike the private ones.
     */
    @SerializedName("qr_code_page_url")
    public String qrCodePageUrl;

    @SerializedName("print_setting_page_url")
    public String printSettingPageUrl;

    @SerializedName("sts_page_url")
    public String stsPageUrl;

    @SerializedName("instructions_url")
    public String instructionsUrl;

    @SerializedName("position_set_url")
    public String positionSetUrl;

    @SerializedName("waybill_bind_url")
    private String waybillBindUrl;

    @SerializedName("waybill_page_url")
    private String waybillPageUrl;

    public String getWaybillBindUrl() {
        return waybillBindUrl;
    }

    public String getWaybillPageUrl() {
        return waybillPageUrl;
    }


    public String getTicketPageUrl() {
        return ticketPageUrl;
    }

    public String getTodoCourseUrl() {
        return todoCourseUrl;
    }

}
