package com.valdanor.station.personal.chat.util;

import android.text.TextUtils;

import com.valdanor.station.personal.chat.Message.bean.ChatConfig;

/**
 * The upload buckets of the chat's media: the ones the chat's base info names (ChatConfig), else
 * the chat's own.
 */
public class ChatTags {

    public static String getPicTag() {
        ChatConfig config = ChatConfig.instance;
        return config == null || TextUtils.isEmpty(config.bucketPicTag) ? "station_chat_image" : config.bucketPicTag;
    }

    public static String getVidTag() {
        ChatConfig config = ChatConfig.instance;
        return config == null || TextUtils.isEmpty(config.bucketDivTag) ? "station_chat_video" : config.bucketDivTag;
    }
}
