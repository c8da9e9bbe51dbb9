/*
 * Holds a metadata response that Gson fills from JSON, mapping the snake_case keys pdd_id,
 * server_time and ext_data onto fields through SerializedName, with plain getters, setters and a
 * toString for logging.
 */
package com.valdanor.station.secure;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * 元信息返回信息
 */
@SuppressWarnings("unused")
public class MetaInfoResponse {
    @SerializedName ("pdd_id")
    private String pddId;

    /**
     * A missing server_time key leaves this primitive at 0, while an absent pdd_id or ext_data
     * stays null.
     */
    @SerializedName ("server_time")
    private long serverTime;

    @SerializedName ("ext_data")
    private JsonObject extData;

    public JsonObject getExtData() {
        return extData;
    }

    public String getPddId() {
        return pddId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setExtData(JsonObject extData) {
        this.extData = extData;
    }

    public void setPddId(String pddId) {
        this.pddId = pddId;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    @Override
    public String toString() {
        return "MetaInfoResponse{" +
                "pddId='" + pddId + '\'' +
                ", serverTime=" + serverTime +
                ", extData=" + extData +
                '}';
    }
}
