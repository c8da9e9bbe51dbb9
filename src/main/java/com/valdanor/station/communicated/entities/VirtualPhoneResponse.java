/*
 * Response that carries a virtual phone number together with display text: title, content, note
 * and a highlight range within the content.
 */
package com.valdanor.station.communicated.entities;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class VirtualPhoneResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public VirtualPhoneEntity result;

    /**
     * Field names differ from the JSON keys: virtual_number fills phoneNumber, and the highlight
     * keys fill startInx and endInx.
     */
    public static class VirtualPhoneEntity {
      @SerializedName("virtual_number")
      public String phoneNumber;
      @SerializedName("content")
      public String content;
      /**
       * Both bounds are primitive ints, so they read as 0 when the JSON omits them.
       */
      @SerializedName("start_highlight")
      public int startInx;
        @SerializedName("end_highlight")
      public int endInx;
        @SerializedName("title")
      public String title;
        @SerializedName("note")
      public String note;
        @Override
        public String toString() {
            return "VirtualPhoneEntity{" +
                    "phoneNumber='" + phoneNumber + '\'' +
                    ", content='" + content + '\'' +
                    ", startInx=" + startInx +
                    ", endInx=" + endInx +
                    ", title='" + title + '\'' +
                    ", note='" + note + '\'' +
                    '}';
        }
    }
}
