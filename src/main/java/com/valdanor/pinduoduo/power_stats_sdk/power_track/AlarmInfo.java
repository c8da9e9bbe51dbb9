package com.valdanor.pinduoduo.power_stats_sdk.power_track;

import com.valdanor.pinduoduo.power.monitor.AlarmStat;

/**
 * Alarms of one owner as the power tracker recorded them. {@link #getTotal()} counts every alarm
 * set up (regular, exact, idle and repeating); cancels are counted apart.
 */
public class AlarmInfo {
    private final String owner;
    private final int total;
    private final int cancel;
    private final long lastTime;

    AlarmInfo(AlarmStat stat) {
        this.owner = stat.getOwner();
        this.total = stat.getRegular() + stat.getExact() + stat.getIdle() + stat.getRepeat();
        this.cancel = stat.getCancel();
        this.lastTime = stat.getLastTime();
    }

    public String getOwner() {
        return owner;
    }

    public int getTotal() {
        return total;
    }

    public int getCancel() {
        return cancel;
    }

    public long getLastTime() {
        return lastTime;
    }

    @Override
    public String toString() {
        return "AlarmInfo{owner='" + owner + "', total=" + total + ", cancel=" + cancel + ", lastTime=" + lastTime + '}';
    }
}
