/*
 * Extends a channel entry with the waybill, package and event fields a playback needs; Gson also
 * reads inherited fields, so one JSON object fills both sets.
 */
package com.valdanor.station.personal.monitor.entity;

import com.google.gson.annotations.SerializedName;

public class ChannelPlayInfo extends ChannelListEntity.ChannelInfo {
    // 运单号
    @SerializedName("waybill_code")
    public String waybillCode;
    // 包裹号
    @SerializedName("package_id")
    public String packageId;
    // 事件开始时间
    @SerializedName("start_time")
    public long startTime;
    // 事件显示文本
    @SerializedName("event_title")
    public String eventTitle;
    @SerializedName("mail_order_sn")
    public String mailOrderSn;
    @SerializedName("monitor_play_mode")
    public int monitorPlayMode;
}
