/*
 * Gson model of the message tab response: result.tabs lists each tab's id, name and unread count.
 */
package com.valdanor.station.msg.bean;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 消息中心Tab响应模型
 */
public class MessageTabResponse extends StationBaseHttpEntity {
    
    @SerializedName("result")
    public MessageTabResult result;
    
    public static class MessageTabResult {
        @SerializedName("tabs")
        public List<MessageTab> tabs;
    }
    
    public static class MessageTab {
        @SerializedName("id")
        public String tabId;
        
        @SerializedName("name")
        public String tabName;
        
        /**
         * Kept as a String, so callers parse it before doing arithmetic.
         */
        @SerializedName("unread_count")
        public String unreadCount;
    }
}
