/*
 * Holds one owner's alarm counters parsed from JSON; PowerTracer adds these counters together
 * across stored entries that share an owner.
 */
package com.valdanor.pinduoduo.power.monitor;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

public class AlarmStat {
    @SerializedName("owner")
    String owner;

    @SerializedName("regular")
    int regular;

    @SerializedName("exact")
    int exact;

    @SerializedName("idle")
    int idle;

    @SerializedName("repeat")
    int repeat;

    @SerializedName("cancel")
    int cancel;

    long firstTime;
    long lastTime;

    public static AlarmStat parse(String json) {
        return JSONFormatUtils.fromJson(json, AlarmStat.class);
    }

    public String getOwner() {
        return owner;
    }

    public int getRegular() {
        return regular;
    }

    public int getExact() {
        return exact;
    }

    public int getIdle() {
        return idle;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getCancel() {
        return cancel;
    }

    /**
     * Counts regular, exact and idle alarms minus cancels, leaving repeat out: regular 3, exact 1,
     * idle 0 and cancel 2 give 2.
     */
    public int getActiveCount() {
        return regular + exact + idle - cancel;
    }

    /**
     * Returns the later of the two timestamps, whichever of the fields holds it.
     */
    public long getLastTime() {
        return Math.max(firstTime, lastTime);
    }

    @Override
    public String toString() {
        return "{"+
                "owner='"+owner+'\''+
                ", regular="+regular+
                ", exact="+exact+
                ", idle="+idle+
                ", repeat="+repeat+
                ", cancel="+cancel+
                '}';
    }
}
