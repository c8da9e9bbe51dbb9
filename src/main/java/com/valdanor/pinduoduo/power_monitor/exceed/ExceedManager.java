/*
 * Detects windows in which wakelock or alarm activity grew past configured limits, and reports
 * each breach. updatePowerData opens a window by storing a timestamped snapshot and ignores calls
 * until rateInMin minutes pass. It then diffs the current data against that snapshot per key and
 * collects the breaches into one ExceedInfoData. Finally it clears the snapshot and hands the
 * breaches to ExceedTracker, one report each. The snapshot and a busy flag are the only shared
 * state, held in a lazily created singleton.
 */
package com.valdanor.pinduoduo.power_monitor.exceed;

import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.utils.NetSpeedUtils;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.AlarmInfo;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.PTActiveRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExceedManager {

    private static class SingletonHolder {
        private static final ExceedManager instance = new ExceedManager();
    }

    /**
     * Runs once, on the first getInstance; a config that parses to null falls back to defaults, so
     * config is never null afterwards.
     */
    private ExceedManager() {
        ExceedConfig exceedConfig = JSONFormatUtils.fromJson(NetSpeedUtils.getExceedConfig(), ExceedConfig.class);
        config = exceedConfig == null ? new ExceedConfig() : exceedConfig;
        Logger.i("ExceedManager", "exceedConfig == " + this.config);
    }

    public static ExceedManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Busy flag: a call that arrives while another is inside updatePowerData is dropped, not
     * queued.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Window start: wall-clock time in ms and the data seen then; null means no window is open.
     */
    private Pair<Long, PowerSession> lastSnapshot;

    private final ExceedConfig config;

    /**
     * Sums active count and total over the keys of the current map only; keys found just in the
     * snapshot add nothing. Example: current A=300 and B=50 with snapshot A=100 give 350 minus
     * 100, a diff of 250, which beats the default 240.
     */
    private void addWakelockExceed(PowerSession powerData, ExceedInfoData exceedInfoData) {
        if (lastSnapshot == null) return;
        exceedInfoData.createTime = System.currentTimeMillis();
        Map<String, PTActiveRecord> curCountMap = powerData.alarmStats.activeAlarms;
        Map<String, PTActiveRecord> startCountMap = lastSnapshot.second.alarmStats.activeAlarms;
        Logger.i("ExceedManager", "curCountMap == " + curCountMap);
        // A null current map aborts the check, while a null snapshot map counts every key from
        // zero.
        if (curCountMap == null) return;

        int curWakelockCnt = 0;
        int startWakelockCnt = 0;
        long curWakelockTime = 0L;
        long startWakelockTime = 0L;

        HashMap<String, Object> wakelockCountParams = new HashMap<>();
        HashMap<String, Object> wakelockTimeParams = new HashMap<>();

        for (Map.Entry<String, PTActiveRecord> curWakelockEntry : curCountMap.entrySet()) {
            PTActiveRecord curWakelock = curWakelockEntry.getValue();
            if (curWakelock != null) {
                curWakelockCnt += curWakelock.getActiveCount();
                curWakelockTime += curWakelock.getTotal();

                PTActiveRecord startWakelock = startCountMap == null ? null : (PTActiveRecord) NullSafeOps.safeMapGet(startCountMap, curWakelockEntry.getKey());
                if (startWakelock != null) {
                    startWakelockCnt += startWakelock.getActiveCount();
                    startWakelockTime += startWakelock.getTotal();
                }

                // The detail maps hold each key's own delta, recorded whether or not the sum
                // crosses a limit.
                NullSafeOps.safeMapPut(wakelockCountParams, curWakelockEntry.getKey(), curWakelock.getActiveCount() - (startWakelock == null ? 0 : startWakelock.getActiveCount()));
                NullSafeOps.safeMapPut(wakelockTimeParams, curWakelockEntry.getKey(), curWakelock.getTotal() - (startWakelock == null ? 0L : startWakelock.getTotal()));
            }
        }

        Logger.i("ExceedManager", "wakelockCnt == " + curWakelockCnt + ", startWakelockCnt == " + startWakelockCnt);
        Logger.i("ExceedManager", "wakelockTime == " + curWakelockTime + ", startWakelockTime == " + startWakelockTime);

        int wakelockCntDiff = curWakelockCnt - startWakelockCnt;
        // The time threshold is configured in seconds and compared against the summed totals times
        // 1000, so the default 120 becomes 120000; time is checked even when the count was not
        // exceeded.
        long wakelockTimeDiff = curWakelockTime - startWakelockTime;
        // Strictly greater: a diff equal to the threshold is not a breach.
        if (wakelockCntDiff > this.config.wakelockCntThreshold) {
            exceedInfoData.hasExceed = true;
            exceedInfoData.addExceed("wakelock_count", buildExceedName("wakelock_count", String.valueOf(wakelockCntDiff)), wakelockCountParams);
        }
        // the threshold is configured in seconds
        if (wakelockTimeDiff > this.config.wakelockTimeThreshold * 1000L) {
            exceedInfoData.hasExceed = true;
            exceedInfoData.addExceed("wakelock_time", buildExceedName("wakelock_time", String.valueOf(wakelockTimeDiff)), wakelockTimeParams);
        }
    }

    /**
     * Uses the same delta scheme as the wakelock check, taking each alarm's getTotal as its count;
     * a diff of 11 against the default 10 yields alarm_count-10-11.
     */
    private void addAlarmExceed(PowerSession powerData, ExceedInfoData exceedInfoData) {
        if (lastSnapshot == null) return;
        // Both checks stamp createTime, so the report carries the time of the later one.
        exceedInfoData.createTime = System.currentTimeMillis();
        Map<String, AlarmInfo> curAlarmInfoMap = powerData.alarmStats.alarmInfos;
        Map<String, AlarmInfo> startAlarmInfoMap = lastSnapshot.second.alarmStats.alarmInfos;
        Logger.i("ExceedManager", "alarmInfoMap == " + curAlarmInfoMap);
        if (curAlarmInfoMap == null) return;

        int curAlarmCnt = 0;
        int startAlarmCnt = 0;

        HashMap<String, Object> alarmCountParams = new HashMap<>();

        for (Map.Entry<String, AlarmInfo> curWakelockEntry : curAlarmInfoMap.entrySet()) {
            AlarmInfo curAlarm = curWakelockEntry.getValue();
            if (curAlarm != null) {
                curAlarmCnt += curAlarm.getTotal();

                AlarmInfo startAlarm = startAlarmInfoMap == null ? null : (AlarmInfo) NullSafeOps.safeMapGet(startAlarmInfoMap, curWakelockEntry.getKey());
                if (startAlarm != null) {
                    startAlarmCnt += startAlarm.getTotal();
                }

                NullSafeOps.safeMapPut(alarmCountParams, curWakelockEntry.getKey(), curAlarm.getTotal() - (startAlarm == null ? 0 : startAlarm.getTotal()));
            }
        }

        Logger.i("ExceedManager", "alarmCnt == " + curAlarmCnt + ", startAlarmCnt == " + startAlarmCnt);

        int alarmCntDiff = curAlarmCnt - startAlarmCnt;
        if (alarmCntDiff > this.config.alarmCntThreshold) {
            exceedInfoData.hasExceed = true;
            exceedInfoData.addExceed("alarm_count", buildExceedName("alarm_count", String.valueOf(alarmCntDiff)), alarmCountParams);
        }
    }

    /**
     * Sends one tracker report per breach, and each report shares the same threshold fields.
     */
    private void reportExceed(ExceedInfoData exceedInfoData) {
        Logger.i("ExceedManager", "report exceedInfoData == " + exceedInfoData);
        Iterator iterator = NullSafeOps.safeListIterator(exceedInfoData.exceedInfoData);
        while (iterator.hasNext()) {
            ExceedInfoData.ExceedInfo it = (ExceedInfoData.ExceedInfo) iterator.next();
            new ExceedTracker().report(exceedInfoData, it);
        }
    }

    // format: type-rateInMin-value
    private String buildExceedName(String type, String value) {
        // With type wakelock_count, rate 10 and value 250 this yields wakelock_count-10-250.
        return type + "-" + this.config.rateInMin + "-" + value;
    }

    /**
     * Call repeatedly with fresh data. With the default 10-minute window, calls at 0 and 5 minutes
     * only store or skip, and a call at 11 minutes runs the checks.
     */
    public void updatePowerData(PowerSession powerData) {
        Logger.i("ExceedManager", "updatePowerData " + "powerData == " + powerData + ", start == " + this.lastSnapshot);
        if (powerData == null) return;
        // compareAndSet lets only one caller through; the others return at once without touching
        // the snapshot.
        if (!updating.compareAndSet(false, true)) return;

        long rate = config.rateInMin * 60 * 1000L;
        // With no open window, this data becomes the baseline and no check runs.
        if (this.lastSnapshot == null) {
            this.lastSnapshot = new Pair<>(System.currentTimeMillis(), powerData);
        } else {
            // once the window has elapsed, compare against its starting snapshot and begin a new window
            long startTime = UnboxGuard.unboxLong(this.lastSnapshot.first);
            // rate is in ms; exactly 600000 ms elapsed is not yet enough, and 600001 is.
            if (System.currentTimeMillis() - startTime > rate) {
                ExceedInfoData exceedInfoData = new ExceedInfoData(this.config.rateInMin, this.config.alarmCntThreshold, this.config.wakelockCntThreshold, this.config.wakelockTimeThreshold);
                addWakelockExceed(powerData, exceedInfoData);
                addAlarmExceed(powerData, exceedInfoData);
                // Clearing rather than replacing the snapshot means the next call opens the new
                // window with its own data.
                this.lastSnapshot = null;
                if (exceedInfoData.hasExceed) {
                    reportExceed(exceedInfoData);
                }
            }
        }
        updating.set(false);
    }
}
