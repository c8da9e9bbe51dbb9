/*
 * One consumer's power figure at a point in time, shaped for JSON with fixed key names. The
 * constructor takes the name and power from a PowerStat and the rest from its arguments, and
 * otherData is kept as an already formed string.
 */
package com.valdanor.pinduoduo.power_monitor.frame;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.power_monitor.data.PowerStat;

public class PowerContribution {

    /**
     * Field names map to capitalized JSON keys through SerializedName.
     */
    public static class OtherData {
        @SerializedName("PowerLevel")
        public int powerLevel;
        @SerializedName("MP")
        public String mp;
        @SerializedName("HpNotice")
        public boolean hpNotice;
        @SerializedName("Duration")
        public int duration;
        @SerializedName("Background")
        public boolean background;
        @SerializedName("PowerThreshold")
        public double threshold;
        @SerializedName("Power")
        public double totalPower;
    }

    @SerializedName("name")
    public String name;
    @SerializedName("item")
    public String item;
    @SerializedName("power")
    public int power;
    @SerializedName("eventTime")
    public long eventTime;
    @SerializedName("otherData")
    public String otherData;

    /**
     * powerStat must be non-null; its name and power are copied, so later reassignments on it are
     * not seen here.
     */
    public PowerContribution(PowerStat powerStat, String item, long eventTime, String otherData) {
        this.name = powerStat.name;
        this.item = item;
        this.power = powerStat.power;
        this.eventTime = eventTime;
        this.otherData = otherData;
    }

    @Override
    public String toString() {
        return "{name='" + name +
                ", power=" + power +
                ", eventTime=" + eventTime +
                ", otherData='" + otherData + '\'' +
                '}';
    }
}
