/*
 * Gson model of an account's mobile number and feature flags, filled from the account_info object
 * that both HomeData and GuidanceData carry. A key missing from the JSON leaves its boolean false
 * and the mobile number null.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;

public class AccountInfo {

    @SerializedName("mobile")
    private String mobile;

    @SerializedName("is_major")
    private boolean major;

    @SerializedName("is_open_post")
    private boolean openPost;

    @SerializedName("is_open_ticket")
    private boolean openTicket;

    /**
     * Unlike the other flags, this one has no getter, so callers read the public field directly.
     */
    @SerializedName("is_village_box")
    public boolean villageBox;

    @SerializedName("is_finish_course")
    private boolean finishCourse;

    public String getMobile() {
        return mobile;
    }

    public boolean isMajor() {
        return major;
    }

    public boolean isOpenPost() {
        return openPost;
    }

    public boolean isOpenTicket() {
        return openTicket;
    }

    public boolean isFinishCourse() {
        return finishCourse;
    }

}
