/*
 * Plain holder for alarm, wake lock and sensor activity: running totals, durations, and per-key
 * maps of active records, alarm info and counts. Other code writes the public fields directly, and
 * the class itself only renders them as text. The maps are plain HashMaps with no locking, so
 * callers must coordinate any access from more than one thread.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import com.valdanor.pinduoduo.power_stats_sdk.power_track.AlarmInfo;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.PTActiveRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * PowerTrack SDK 有关 Alarm、Sensor 和 WakeLock 的记录
 */
public class AlarmSensorStats {

    /**
     * 记录 Alarm 注册次数
     */
    public int alarmSetUpTotal;

    /**
     * 记录 Alarm 取消次数
     */
    public int alarmCancelTotal;

    /**
     * Alarm 使用的时长
     */
    public long alarmTimeTotal;

    /**
     * WakeLock 使用的时长
     */
    public long wakeLockTimeTotal;

    /**
     * WakeLock 的次数
     */
    public int wakeLockCountTotal;

    /**
     * Sensor 回调次数增量
     */
    public int sensorHitInc;

    /**
     * 传感器值被修改过的次数  SensorChanged
     */
    public int sensorChangedTotal;

    /**
     * 传感器精度被修改过的次数 SensorAccuracyChanged
     */
    public int sensorAccuracyChangedTotal;

    /**
     * Sensor 使用的时长
     */
    public long sensorUsedTime;

    /**
     * 注册了 Alarm 信息
     */
    public Map<String, PTActiveRecord> activeAlarms = new HashMap<>();

    /**
     * alarm 信息
     */
    public Map<String, AlarmInfo> alarmInfos = new HashMap<>();

    /**
     * 注册了 wakeLock 信息
     */
    public Map<String, PTActiveRecord> activeWakeLocks = new HashMap<>();
    /**
     * 记录 WakeLock 注册次数
     */
    public final Map<String, Integer> wakeLockTotalCountMap = new HashMap<>();

    /**
     * 记录 Alarm 注册次数
     */
    public Map<String, Integer> alarmTotalSetUpCountMap = new HashMap<>();

    /**
     * 记录 Sensor 回调次数
     */
    public Map<String, Integer> sensorTotalHitCountMap = new HashMap<>();

    @Override
    public String toString() {
        // The pairs are joined with no separator, so the output reads like
        // alarmSetUpTotal=3alarmCancelTotal=1. Only the scalar counters and the three count maps
        // are printed. alarmTimeTotal and the active-record and alarm-info maps do not appear.
        return "{" +
                "alarmSetUpTotal=" + alarmSetUpTotal +
                "alarmCancelTotal=" + alarmCancelTotal +
                "wakeLockCountTotal=" + wakeLockCountTotal +
                "wakeLockTimeTotal=" + wakeLockTimeTotal +
                "sensorHitInc=" + sensorHitInc +
                "sensorChangedTotal=" + sensorChangedTotal +
                "sensorAccuracyChangedTotal=" + sensorAccuracyChangedTotal +
                "sensorUsedTime=" + sensorUsedTime +
                "wakeLockTotalCountMap=" + wakeLockTotalCountMap.toString() +
                "alarmTotalSetUpCountMap=" + alarmTotalSetUpCountMap.toString() +
                "sensorTotalHitCountMap=" + sensorTotalHitCountMap.toString() +
                '}';
    }
}
