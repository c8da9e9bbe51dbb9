package com.valdanor.pinduoduo.power_stats_sdk.power_track;

import com.valdanor.pinduoduo.power.monitor.AlarmStat;
import com.valdanor.pinduoduo.power.monitor.PowerTracer;
import com.valdanor.pinduoduo.power.monitor.SensorStat;
import com.valdanor.pinduoduo.power.monitor.WakeLockStat;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads what the power tracker ({@link PowerTracer}) recorded across the app's processes: wake
 * locks, sensors and alarms, each map built fresh on every call, and their totals.
 */
public class PowerTrack {

    public Map<String, WakelockInfo> getAllWakeLock() {
        Map<String, WakelockInfo> map = new HashMap<>();
        for (Map.Entry<String, WakeLockStat> e : PowerTracer.getInstance().getWakeLockStats().entrySet()) {
            map.put(e.getKey(), new WakelockInfo(e.getValue()));
        }
        return map;
    }

    public Map<String, SensorInfo> getAllSensor() {
        Map<String, SensorInfo> map = new HashMap<>();
        for (Map.Entry<String, SensorStat> e : PowerTracer.getInstance().getSensorStats().entrySet()) {
            map.put(e.getKey(), new SensorInfo(e.getValue()));
        }
        return map;
    }

    public Map<String, AlarmInfo> getAllAlarm() {
        Map<String, AlarmInfo> map = new HashMap<>();
        for (Map.Entry<String, AlarmStat> e : PowerTracer.getInstance().getAlarmStats().entrySet()) {
            map.put(e.getKey(), new AlarmInfo(e.getValue()));
        }
        return map;
    }

    public int getTotalSensorChangedCount() {
        int total = 0;
        for (SensorInfo info : getAllSensor().values()) {
            total += info.getSensorChangedCount();
        }
        return total;
    }

    public int getTotalAccuracyChangedCount() {
        int total = 0;
        for (SensorInfo info : getAllSensor().values()) {
            total += info.getAccuracyChangedCount();
        }
        return total;
    }

    public int getTotalAlarmSetUp() {
        int total = 0;
        for (AlarmInfo info : getAllAlarm().values()) {
            total += info.getTotal();
        }
        return total;
    }

    public int getTotalAlarmCancel() {
        int total = 0;
        for (AlarmInfo info : getAllAlarm().values()) {
            total += info.getCancel();
        }
        return total;
    }

    /** The time of the latest alarm recorded, 0 when none. */
    public long getLatestAlarmTime() {
        long latest = 0;
        for (AlarmInfo info : getAllAlarm().values()) {
            latest = Math.max(latest, info.getLastTime());
        }
        return latest;
    }
}
