/*
 * Holds one named CPU task's accumulated cpuTime and its count; Gson serializes each field under a
 * key identical to its name.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import com.google.gson.annotations.SerializedName;

public class CpuTaskRecord {
    @SerializedName("name")
    public final String name;

    @SerializedName("cpuTime")
    public long cpuTime;

    @SerializedName("count")
    public int count;

    /**
     * Copies all three fields from another record; the name string is shared rather than
     * duplicated.
     */
    public CpuTaskRecord(CpuTaskRecord other) {
        name = other.name;
        cpuTime = other.cpuTime;
        count = other.count;
    }

    /**
     * cpuTime and count keep their Java default of 0 until set.
     */
    public CpuTaskRecord(String name) {
        this.name = name;
    }

    public CpuTaskRecord(String name, long cpuTime, int count) {
        this.name = name;
        this.cpuTime = cpuTime;
        this.count = count;
    }

    @Override
    public String toString() {
        return "{name='" + name + "', cpuTime=" + cpuTime + ", count=" + count + "}";
    }
}
