/*
 * Response to a request to send an SMS, giving the SMS send URL, the inventory order number and a
 * URL to open after the inventory ends.
 */
package com.valdanor.station.rural_scan_component.inventory.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 发送短信响应
 */
public class SmsSendResponse extends InvBaseResponse {
    /**
     * Holds the data payload, while the fields from the base classes sit at the top level of the
     * response.
     */
    @SerializedName("result")
    public SmsResult result;

    public static class SmsResult {
        /**
         * 发送短信链接
         */
        @SerializedName("sms_send_url")
        public String smsSendUrl;

        /**
         * 盘点单号
         */
        @SerializedName("invck_order_sn")
        public String invckOrderSn;

        /**
         * 盘点结束后跳转的链接
         */
        @SerializedName("jump_url")
        public String jumpUrl;
    }
}
