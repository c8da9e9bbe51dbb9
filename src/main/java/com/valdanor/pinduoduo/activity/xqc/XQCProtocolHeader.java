/*
 * Common header for XQC messages: an id, an int base_time and a long timestamp read by Gson, plus
 * timestampMS, which is set only through its setter.
 */
package com.valdanor.pinduoduo.activity.xqc;

import com.google.gson.annotations.SerializedName;

public class XQCProtocolHeader {

    @SerializedName("id")
    protected String id;

    @SerializedName("base_time")
    protected int baseTime;

    @SerializedName("timestamp")
    protected long timestamp;

    /**
     * Gson's default settings skip transient fields, so this stays 0 after parsing until
     * setTimestampMS is called.
     */
    protected transient long timestampMS;

    public XQCProtocolHeader() {

    }

    /**
     * Copies id, baseTime and timestamp but not timestampMS, which stays 0 in the copy.
     */
    public XQCProtocolHeader(XQCProtocolHeader xqcProtocolHeader) {
        this.id = xqcProtocolHeader.id;
        this.baseTime = xqcProtocolHeader.baseTime;
        this.timestamp = xqcProtocolHeader.timestamp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getBaseTime() {
        return baseTime;
    }

    public void setBaseTime(int baseTime) {
        this.baseTime = baseTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestampMS() {
        return timestampMS;
    }

    public void setTimestampMS(long timestampMS) {
        this.timestampMS = timestampMS;
    }

    @Override
    public String
    toString() {
        return "XQCProtocolHeader{"
                + "id='" + id + '\''
                + ", baseTime=" + baseTime
                + ", timestamp=" + timestamp
                + ", timestampMS=" + timestampMS
                + '}';
    }
}
