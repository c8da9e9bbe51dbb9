/*
 * Serializable per-component usage counters: a day count and a timestamp that reset together, a
 * cold-start count, and current and previous used flags.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;

public class CompDailyUsageStatisticsInfo implements Serializable {
    private int coldCount = 0;
    private int days = 0;
    private long time;
    private boolean used;

    private boolean lastUsed;

    public CompDailyUsageStatisticsInfo() {
        time = System.currentTimeMillis();
    }

    public int getColdCount() {
        return coldCount;
    }

    public int getDays() {
        return days;
    }

    public long getTime() {
        return time;
    }

    public boolean isLastUsed() {
        return lastUsed;
    }

    public boolean isUsed() {
        return used;
    }

    /**
     * Restarts the period: stamps the current time and stores days, leaving coldCount and both
     * used flags as they were.
     */
    public void reset(int days) {
        time = System.currentTimeMillis();
        this.days = days;
    }

    public void setColdCount(int coldCount) {
        this.coldCount = coldCount;
    }

    public void setLastUsed(boolean lastUsed) {
        this.lastUsed = lastUsed;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Only the true-to-false transition touches coldCount; for example used true then
     * setUsed(false) sets it to 1, while a second setUsed(false) leaves it unchanged.
     */
    public void setUsed(boolean used) {
        // 组件使用状态从true转为false时，置冷启计数为1
        if (this.used && !used) {
            coldCount = 1;
        }
        this.used = used;
    }
}
