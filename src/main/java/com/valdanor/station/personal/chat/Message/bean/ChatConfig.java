/*
 * Per-chat settings that Gson parses from snake_case keys, with one static instance slot; the chat
 * holders read its avatars and cacheVersion while binding.
 */
package com.valdanor.station.personal.chat.Message.bean;

import com.google.gson.annotations.SerializedName;

public class ChatConfig {
    public static ChatConfig instance;

    @SerializedName("chat_type")
    public int chatType;
    @SerializedName("cs_user_type")
    public int csUserType;
    //访客类型
    @SerializedName("visitor_user_type")
    public int visitorUserType;
    @SerializedName("host_id")
    public String hostId;
    @SerializedName("robot_avatar")
    public String robotAvatar;
    @SerializedName("avatar")
    public String avatar;
    //手动转人工按钮
    @SerializedName("manual_button_show_switch")
    public boolean manualButtonShowSwitch;
    @SerializedName("bucket_pic_tag")
    public String bucketPicTag;
    @SerializedName("bucket_div_tag")
    public String bucketDivTag;


    /**
     * Transient, so Gson neither fills nor writes it; the image holders pass it as the model for
     * the avatar load.
     */
    public transient int cacheVersion;
}
