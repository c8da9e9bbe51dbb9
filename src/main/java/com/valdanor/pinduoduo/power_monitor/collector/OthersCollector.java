/*
 * Fills a session's alarm, sensor and wakelock statistics from a PowerTrack instance and from
 * PTActiveStats records. collectData copies the plain totals into current.alarmStats first.
 * accumulateStats then builds per-key count maps and turns the growth of each active record since
 * the last session into capped duration increments, which it adds to the last session's totals.
 * The last session's activeWakeLocks and activeAlarms maps serve as the baseline, so each
 * session's maps become the reference for the next call.
 */
package com.valdanor.pinduoduo.power_monitor.collector;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.power_monitor.data.AlarmSensorStats;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.AlarmInfo;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.PTActiveRecord;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.PTActiveStats;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.PowerTrack;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.SensorInfo;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.WakelockInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OthersCollector implements Collector {
    /**
     * Created once in the constructor and queried on every collectData call.
     */
    private final PowerTrack powerTrack;

    public OthersCollector() {
        this.powerTrack = new PowerTrack();
        Logger.i("OthersCollector", "Finnish init other collector!");
    }

    private void accumulateStats(PowerSession current, PowerSession last) {
        // The gap between the two session start times, scaled by 1000, is the cap for both
        // duration sums; a zero or negative gap makes both increments 0.
        long msDuration = (current.startTime - last.startTime) * 1000L;
        PTActiveStats activeStats = new PTActiveStats();
        Map<String, WakelockInfo> wakelockInfoMap = this.powerTrack.getAllWakeLock();
        if (wakelockInfoMap != null) {
            for (Map.Entry<String, WakelockInfo> entry : wakelockInfoMap.entrySet()) {
                NullSafeOps.safeMapPut(current.alarmStats.wakeLockTotalCountMap, entry.getKey(), entry.getValue().getCount());
            }
        }

        // Relies on collectData having set alarmInfos before calling this method.
        if (current.alarmStats.alarmInfos != null) {
            for (Map.Entry<String, AlarmInfo> entry : current.alarmStats.alarmInfos.entrySet()) {
                NullSafeOps.safeMapPut(current.alarmStats.alarmTotalSetUpCountMap, entry.getKey(), entry.getValue().getTotal());
            }
        }

        Map<String, SensorInfo> sensorInfoMap = this.powerTrack.getAllSensor();
        if (sensorInfoMap != null) {
            for (Map.Entry<String, SensorInfo> entry : sensorInfoMap.entrySet()) {
                NullSafeOps.safeMapPut(current.alarmStats.sensorTotalHitCountMap, entry.getKey(), entry.getValue().getHitCount());
            }
        }

        List<Long> list = new ArrayList();
        Map<String, PTActiveRecord> recordsFromDB = activeStats.getSensorActiveStats();
        current.alarmStats.activeWakeLocks = recordsFromDB;
        // A key absent from the last session's map is counted against a total of 0 through
        // getRecordTotal, so its whole total becomes the increase, and only positive increases are
        // kept; for example a last total of 200 and a current total of 350 add 150.
        for (Map.Entry<String, PTActiveRecord> entry : recordsFromDB.entrySet()) {
            long d = ((PTActiveRecord) entry.getValue()).getTotal() - getRecordTotal((PTActiveRecord) NullSafeOps.safeMapGet(last.alarmStats.activeWakeLocks, entry.getKey()));
            if (d > 0) {
                Logger.i("OthersCollector", (String) entry.getKey() + " => " + ((PTActiveRecord) entry.getValue()).getName() + ", sensor : " + ((PTActiveRecord) entry.getValue()).getTotal() + " inc : " + d);
                list.add(d);
            }
        }
        long proxy = sumCappedDurations(list, msDuration);
        // Cumulative: the capped increase is cast to int and added to the last session's value.
        current.alarmStats.sensorHitInc = last.alarmStats.sensorHitInc + ((int) proxy);
        int alarmCount = 0;
        list = new ArrayList();
        recordsFromDB = activeStats.getWakelockActiveStats();
        current.alarmStats.activeAlarms = recordsFromDB;
        for (Map.Entry<String, PTActiveRecord> entry : recordsFromDB.entrySet()) {
            // wakeLockCountTotal is a plain sum of this session's active counts, not added to the
            // last value the way wakeLockTimeTotal is.
            alarmCount += ((PTActiveRecord) entry.getValue()).getActiveCount();
            long d = ((PTActiveRecord) entry.getValue()).getTotal() - getRecordTotal((PTActiveRecord) NullSafeOps.safeMapGet(last.alarmStats.activeAlarms, entry.getKey()));
            if (d > 0) {
                Logger.i("OthersCollector", (String) entry.getKey() + " => " + ((PTActiveRecord) entry.getValue()).getName() + ", wakelock : " + ((PTActiveRecord) entry.getValue()).getTotal() + " inc : " + d);
                list.add(d);
            }
        }

        proxy = sumCappedDurations(list, msDuration);
        current.alarmStats.wakeLockTimeTotal = last.alarmStats.wakeLockTimeTotal + proxy;
        current.alarmStats.wakeLockCountTotal = alarmCount;
    }

    // Adds up the durations, returning the cap once the running total has reached it.
    private long sumCappedDurations(List<Long> durations, long cap) {
        // An empty list or a non-positive cap gives 0 without reading any element.
        if (NullSafeOps.safeListSize(durations) == 0 || cap <= 0) {
            return 0;
        }

        long accumulate = UnboxGuard.unboxLong((Long) NullSafeOps.safeListGet(durations, 0));
        for (int i = 1; i < NullSafeOps.safeListSize(durations); i++) {
            if (accumulate >= cap) {
                accumulate = cap;
                break;
            }
            // While accumulate is below cap, accumulate / cap is 0 in integer division, so the
            // factor is 1 and each duration is added whole; for example [400, 300, 500] with cap
            // 1000 gives 400, 700, then 1200, and Math.min returns 1000.
            accumulate += (1 - accumulate / cap) * UnboxGuard.unboxLong((Long) NullSafeOps.safeListGet(durations, i));
        }

        return Math.min(accumulate, cap);
    }

    private long getRecordTotal(PTActiveRecord record) {
        if (record == null) {
            return 0;
        }
        return record.getTotal();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean collectData(PowerSession current, PowerSession last) {
        long beginCollect = PowerUtils.getElapsedRealtimeSeconds();
        AlarmSensorStats lastStats = last.alarmStats;
        current.alarmStats.sensorChangedTotal = this.powerTrack.getTotalSensorChangedCount();
        current.alarmStats.sensorAccuracyChangedTotal = this.powerTrack.getTotalAccuracyChangedCount();
        // alarmInfos must be set before accumulateStats runs, because that method reads it to fill
        // alarmTotalSetUpCountMap.
        current.alarmStats.alarmInfos = this.powerTrack.getAllAlarm();
        current.alarmStats.alarmSetUpTotal = this.powerTrack.getTotalAlarmSetUp();
        current.alarmStats.alarmCancelTotal = this.powerTrack.getTotalAlarmCancel();
        current.alarmStats.alarmTimeTotal = this.powerTrack.getLatestAlarmTime();
        accumulateStats(current, last);
        Logger.i("OthersCollector", "got pt data cost %s, wakelock sz %s holding(ms) %s/%s, alarm sz %s setup %s/%s, sensor sz %s hit(ms) %s/%s",
                PowerUtils.getElapsedRealtimeSeconds() - beginCollect,
                NullSafeOps.safeMapSize(current.alarmStats.activeAlarms),
                current.alarmStats.wakeLockTimeTotal,
                lastStats.wakeLockTimeTotal,
                NullSafeOps.safeMapSize(current.alarmStats.alarmInfos),
                current.alarmStats.alarmSetUpTotal,
                lastStats.alarmSetUpTotal,
                NullSafeOps.safeMapSize(current.alarmStats.activeWakeLocks),
                current.alarmStats.sensorHitInc,
                lastStats.sensorHitInc);
        // Every call reports success, since nothing here compares against the last session the way
        // NetCollector does.
        return true;
    }
}
