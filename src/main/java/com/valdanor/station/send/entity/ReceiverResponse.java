/*
 * Response whose data holds a receiver's name and full address detail, the same two keys that
 * TaskItem exposes as receiverName and receiverFullAddrDetail.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ReceiverResponse extends StationBaseHttpEntity {

    @SerializedName("data")
    public ReceiverData data;

    public static class ReceiverData {
        @SerializedName("receiver_name")
        public String receiverName;

        @SerializedName("receiver_full_addr_detail")
        public String receiverFullAddrDetail;
    }
}
