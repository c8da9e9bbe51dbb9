package com.valdanor.pinduoduo.power_stats_sdk.power_track;

import com.valdanor.pinduoduo.power.monitor.WakeLockStat;

/**
 * A wake lock as the power tracker recorded it (all processes merged by name): how often it was
 * acquired and how long it was held in all (ms).
 */
public class WakelockInfo {
    private final String name;
    private final int count;
    private final long total;

    WakelockInfo(WakeLockStat stat) {
        this.name = stat.getName();
        this.count = stat.getCount();
        this.total = stat.getTotal();
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "WakelockInfo{name='" + name + "', count=" + count + ", total=" + total + '}';
    }
}
