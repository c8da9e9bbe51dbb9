package com.valdanor.pinduoduo.power_stats_sdk.power_track;

/**
 * How long something was active in all (ms) and how many times it became active.
 */
public class PTActiveRecord {
    private final String name;
    private final long total;
    private final int activeCount;

    PTActiveRecord(String name, long total, int activeCount) {
        this.name = name;
        this.total = total;
        this.activeCount = activeCount;
    }

    public String getName() {
        return name;
    }

    public long getTotal() {
        return total;
    }

    public int getActiveCount() {
        return activeCount;
    }

    @Override
    public String toString() {
        return "PTActiveRecord{name='" + name + "', total=" + total + ", activeCount=" + activeCount + '}';
    }
}
