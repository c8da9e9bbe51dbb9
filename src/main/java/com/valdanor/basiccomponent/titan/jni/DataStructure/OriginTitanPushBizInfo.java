/*
 * Push message fields that Gson maps to and from JSON under keys such as msgid and sub_type. The
 * fields are reachable from other packages only through getters.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

public class OriginTitanPushBizInfo {
    @SerializedName("msgid")
    String msgId;
    @SerializedName("payload")
    String payload;
    @SerializedName("offset")
    long offset = 0;
    @SerializedName("sub_type")
    int subType = 0;
    @SerializedName("timestamp")
    long timestamp = 0;

    public OriginTitanPushBizInfo(String msgId, String payload, long offset, int subType, long timestamp) {
        this.msgId = msgId;
        this.payload = payload;
        this.offset = offset;
        this.subType = subType;
        this.timestamp = timestamp;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getOffset() {
        return offset;
    }

    public String getPayload() {
        return payload;
    }

    public int getSubType() {
        return subType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Labelled TitanPushBizInfo rather than with the class name, and prints the payload in
        // full.
        return "TitanPushBizInfo{" +
                "msgId='" + msgId + '\'' +
                ", payload='" + payload + '\'' +
                ", offset=" + offset +
                ", subType=" + subType +
                ", timestamp=" + timestamp +
                '}';
    }
}
