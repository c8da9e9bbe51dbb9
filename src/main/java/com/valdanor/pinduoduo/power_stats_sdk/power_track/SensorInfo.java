package com.valdanor.pinduoduo.power_stats_sdk.power_track;

import com.valdanor.pinduoduo.power.monitor.SensorStat;

/**
 * Sensor use of one owner as the power tracker recorded it: sensor-changed and accuracy-changed
 * callbacks and registrations hit.
 */
public class SensorInfo {
    private final String owner;
    private final int sensorChangedCount;
    private final int accuracyChangedCount;
    private final int hitCount;

    SensorInfo(SensorStat stat) {
        this.owner = stat.getOwner();
        this.sensorChangedCount = stat.getSnrCount();
        this.accuracyChangedCount = stat.getAccCount();
        this.hitCount = stat.getHitCount();
    }

    public String getOwner() {
        return owner;
    }

    public int getSensorChangedCount() {
        return sensorChangedCount;
    }

    public int getAccuracyChangedCount() {
        return accuracyChangedCount;
    }

    public int getHitCount() {
        return hitCount;
    }

    @Override
    public String toString() {
        return "SensorInfo{owner='" + owner + "', changed=" + sensorChangedCount + ", accuracy=" + accuracyChangedCount + ", hit=" + hitCount + '}';
    }
}
