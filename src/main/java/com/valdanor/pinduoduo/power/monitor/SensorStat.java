/*
 * Holds one owner's sensor counters parsed from JSON, where the short keys snrCnt, accCnt and hit
 * map to the three int fields; PowerTracer adds these counters for entries with the same owner.
 */
package com.valdanor.pinduoduo.power.monitor;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

public class SensorStat {
    @SerializedName("owner")
    String owner;

    @SerializedName("snrCnt")
    int snrCount;

    @SerializedName("accCnt")
    int accCount;

    @SerializedName("hit")
    int hitCount;

    /**
     * Returns whatever JSONFormatUtils.fromJson gives, and PowerTracer drops a null result.
     */
    public static SensorStat parse(String json) {
        return JSONFormatUtils.fromJson(json, SensorStat.class);
    }

    public String getOwner() {
        return owner;
    }

    public int getSnrCount() {
        return snrCount;
    }

    public int getAccCount() {
        return accCount;
    }

    public int getHitCount() {
        return hitCount;
    }

    @Override
    public String toString() {
        return "{"+
                "owner='"+owner+'\''+
                ", snrCnt="+snrCount+
                ", accCnt="+accCount+
                ", hit="+hitCount+
                '}';
    }
}
