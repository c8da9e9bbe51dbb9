/*
 * Gson model for the complaint phone response: result carries a popup flag and two phone strings,
 * each bound to its snake_case key by @SerializedName.
 */
package com.valdanor.station.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * Desc：投诉电话响应体
 */
public class ComplaintNumberResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public ComplaintNumberResult result;

    public static class ComplaintNumberResult {

        /**
         * Left false when need_popup is missing from the JSON.
         */
        @SerializedName("need_popup")
        public boolean needPopup;//是否需要弹窗显示电话

        @SerializedName("virtual_number")
        public String virtualNumber;

        @SerializedName("complaint_mobile")
        public String complaintMobile;

    }
}
