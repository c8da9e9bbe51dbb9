/*
 * Gson model for the channel list response: the base entity carries the request outcome, and
 * result holds counts, two binding flags and the channel entries. ChannelListPresenter hands the
 * parsed object to its callback, or null when the request fails, so readers must expect result and
 * channelList to be absent.
 */
package com.valdanor.station.personal.monitor.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 监控通道列表数据实体
 */
public class ChannelListEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public ChannelListResult result;

    /**
     * Totals and binding flags for the whole list; when channel_list is missing from the JSON,
     * channelList stays null.
     */
    public static class ChannelListResult {
        @SerializedName("total_count")
        public int totalCount;

        @SerializedName("online_count")
        public int onlineCount;

        @SerializedName("bind_active_register_device")
        public boolean bindActiveRegisterDevice;

        @SerializedName("bind_device")
        public boolean bindDevice;

        @SerializedName("channel_list")
        public List<ChannelInfo> channelList;
    }

    /**
     * One camera channel; ChannelPlayInfo extends it, so changing these keys also changes how that
     * class parses.
     */
    public static class ChannelInfo {
        @SerializedName("device_id")
        public String deviceId;

        @SerializedName("channel_id")
        public String channelId;

        @SerializedName("channel_name")
        public String channelName;

        @SerializedName("channel_status")
        public boolean channelStatus;

        @SerializedName("channel_prompt")
        public String channelPrompt;

        @SerializedName("pic_url")
        public String picUrl;

        @SerializedName("play_type")
        public String playType;

        @SerializedName("show_hik_cloud_storage_button")
        public boolean showHikCloudStorageButton;

        @SerializedName("created_at")
        public long createdAt;

    }
}
