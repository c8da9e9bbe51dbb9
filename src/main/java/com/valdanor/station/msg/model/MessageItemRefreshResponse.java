/*
 * Gson model of the reply to the message-item request: the base entity fields plus a result
 * holding one message with its tab ids and three unread counts.
 */
package com.valdanor.station.msg.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.msg.bean.Message;

import java.util.List;

public class MessageItemRefreshResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public MessageResult result;

    public static class TabbedMessage extends Message {
        @SerializedName("tab_ids")
        public List<String> tabIds;
    }
    public static class MessageResult {
      @SerializedName("message")
      public TabbedMessage message;
      /**
       * Only tabUnread and businessUnread are read by the shown requester, and tabUnread is
       * narrowed to int there.
       */
      @SerializedName("tab_unread")
      public long tabUnread;
      @SerializedName("business_unread")
      public long businessUnread;
      @SerializedName("unread")
      public long unread;
    }

}
