/*
 * Estimates the energy used while wakelocks keep the CPU awake between two sessions. collectData
 * stores a per-name snapshot of wakelock active records in the session. calcPower collects each
 * name's positive increase in total since the previous snapshot and merges these into one covered
 * time, capped by the span between the two session start times. It then charges cpu.idle average
 * power for that time through calcEnergy and stores the result as wakelockPower.
 */
package com.valdanor.pinduoduo.power_monitor.feature;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.power.base.PowerProfile;
import com.valdanor.pinduoduo.power_monitor.data.PowerRecord;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.PTActiveRecord;
import com.valdanor.pinduoduo.power_stats_sdk.power_track.PTActiveStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OtherPowerFeature extends AbstractPowerFeature {

    /**
     * A name missing from the previous snapshot counts from 0, so its whole total is treated as
     * the increase.
     */
    private long getRecordTotal(PTActiveRecord nullableRecord) {
        if (nullableRecord == null) {
            return 0L;
        }
        return nullableRecord.getTotal();
    }

    /**
     * Merges overlapping wakelock durations proportionally, assuming they are independent. Each
     * next duration adds only the fraction of the span not yet covered. Example: span 1000 with
     * list [500, 400] gives 500 + (1 - 0.5) * 400 = 700. The result never exceeds the span.
     */
    private long computeWakelockTime(List<Long> list, long timeMsSpan) {
        Logger.i("OtherPowerFeature", "list == " + list + ", duration == " + timeMsSpan);
        if (NullSafeOps.safeListSize(list) == 0 || timeMsSpan <= 0) {
            return 0;
        }

        // 比例叠加
        long ret = UnboxGuard.unboxLong((Long) NullSafeOps.safeListGet(list, 0));
        long duration = timeMsSpan;
        Logger.i("OtherPowerFeature", "ret == " + ret + ", duration == " + duration);
        for (int i = 1; i < NullSafeOps.safeListSize(list); ++i) {
            // Stops once the covered time reaches the span, since later terms could only add a
            // non-positive fraction.
            if (ret >= duration) {
                return duration;
            }
            // The cast truncates toward zero at each step, so the sum can come out a few ms below
            // the exact product form.
            ret += (long) ((1 - (double) ret / duration) * UnboxGuard.unboxLong((Long) NullSafeOps.safeListGet(list, i)));
            Logger.i("OtherPowerFeature", "ret == " + ret);
        }

        // With a single element the loop does not run, so this cap is what limits a first duration
        // that exceeds the span.
        return Math.min(ret, duration);
    }

    public OtherPowerFeature(PowerProfile profile) {
        super(profile);
    }

    @Override
    protected String getTag() {
        return "OtherPowerFeature";
    }

    @Override
    public boolean collectData(PowerSession session) {
        PTActiveStats activeStats = new PTActiveStats();
        // Replaces the session's map on every collect. calcPower returns 0 if either session's map
        // is null.
        session.alarmStats.activeAlarms = activeStats.getWakelockActiveStats();
        Logger.i("OtherPowerFeature", "cur otherPowerData == " + session.alarmStats);
        return true;
    }

    @Override
    public double calcPower(PowerSession curSession, PowerSession preSession, PowerRecord curRecord) {
        Map<String, PTActiveRecord> curWakelockStats = curSession.alarmStats.activeAlarms;
        Map<String, PTActiveRecord> preWakelockStats = preSession.alarmStats.activeAlarms;
        if (curWakelockStats == null || preWakelockStats == null) {
            return 0.0;
        }

        List<Long> originalWakeLockTimeList = new ArrayList<>();
        for (Map.Entry<String, PTActiveRecord> entry : curWakelockStats.entrySet()) {
            PTActiveRecord curRecord2 = (PTActiveRecord) entry.getValue();
            PTActiveRecord preRecord = (PTActiveRecord) NullSafeOps.safeMapGet(preWakelockStats, (String) entry.getKey());
            // Only positive increases count; names that appear only in the previous snapshot are
            // ignored.
            long diffTime = curRecord2.getTotal() - getRecordTotal(preRecord);
            if (diffTime > 0) {
                Logger.i("OtherPowerFeature", ((String) entry.getKey()) + " => " + ((PTActiveRecord) entry.getValue()).getName() + ", wakelock : " + ((PTActiveRecord) entry.getValue()).getTotal() + " inc : " + diffTime);
                originalWakeLockTimeList.add(diffTime);
            }
        }

        // The difference of session start times is scaled by 1000. A zero or negative span makes
        // computeWakelockTime return 0.
        long wakelockTimeSpan = (curSession.startTime - preSession.startTime) * 1000;
        Logger.i("OtherPowerFeature", "originalWakeLockTimeList == " + originalWakeLockTimeList);
        double cpuIdleMa = profile.getAveragePower("cpu.idle");
        long curResultTime = computeWakelockTime(originalWakeLockTimeList, wakelockTimeSpan);
        double curPower = calcEnergy(cpuIdleMa, curResultTime);

        Logger.i("OtherPowerFeature", "powerMa == " + cpuIdleMa + ", curResultTime == " + curResultTime + ", power == " + curPower);

        curRecord.wakelockPower = curPower;

        return curPower;
    }
}
