/*
 * Grades a power window into a PowerLevel by running behaviour checks in a fixed priority order,
 * then falling back to comparing window power with thresholds. levelOf passes each check the
 * state's startSnap as base and endSnap as latest. Each check turns a counter difference into a
 * per-hour rate and compares it with a threshold read from AppStateMonitor. The alarm and net-wake
 * checks keep baselines in instance fields between calls, so their results depend on earlier
 * windows, and reset re-arms the alarm baseline.
 */
package com.valdanor.pinduoduo.power_monitor.calculator;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;
import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;

public class OpCalculator extends BaseCalculator {

    /**
     * Read once in the constructor from the AB switch, so the net-send check stays on or off for
     * this instance's whole life.
     */
    private final boolean netCheckEnabled;

    /**
     * Alarm baseline, where 0 means unset; the next checkAlarmInterval then seeds both fields from
     * its latest session.
     */
    private int lastCheckCount;
    private long lastCheckTime;

    /**
     * Net-wake baseline, where a start count of 0 means unset; resetNetWakeRecord puts both fields
     * back into that state.
     */
    private int netWakeStartCount;
    private long netWakeStartTime;

    @Override
    protected double reqPowerOf(int reqCount) {
        // Request power is one third of the base-class figure for the same count.
        return super.reqPowerOf(reqCount) / 3;
    }

    @Override
    protected double alarmRate() {
        return 0.1d;
    }

    public OpCalculator() {
        netCheckEnabled = PowerAbUtils.isOpCheckNetReqEnabled();
        Logger.i("OpCalculator", "init, enable check net " + netCheckEnabled);
    }

    @Override
    public PowerState summarize(PowerSession base, PowerSession latest) {
        return null;
    }

    /**
     * Counts alarms set since the stored baseline and scales them by elapsed alarm time to an
     * hourly rate. For example, 6 alarms over 1800 gives 6 * 3600 / 1800 = 12 per hour, and
     * integer division drops any fraction.
     */
    private boolean checkAlarmInterval(PowerSession base, PowerSession latest) {
        if (lastCheckCount == 0) {
            lastCheckCount = latest.alarmStats.alarmSetUpTotal;
            lastCheckTime = latest.alarmStats.alarmTimeTotal;
        }

        int alarmCount = base.alarmStats.alarmSetUpTotal - lastCheckCount;
        long alarmDuration = base.alarmStats.alarmTimeTotal - lastCheckTime;
        boolean tooFrequent = false;
        // The baseline only advances when both differences are positive, so a window with no new
        // alarms keeps measuring against the old baseline.
        if (alarmCount > 0 && alarmDuration > 0) {
            long countPerHour = alarmCount * 3600L / alarmDuration;
            lastCheckCount = base.alarmStats.alarmSetUpTotal;
            lastCheckTime = base.alarmStats.alarmTimeTotal;
            Logger.i("OpCalculator", "check alarm, count " + alarmCount + ", freq " + countPerHour + ", threshold " + AppStateMonitor.getInstance().getAlarmThreshold());
            if (countPerHour > AppStateMonitor.getInstance().getAlarmThreshold()) {
                tooFrequent = true;
            }
        }
        return tooFrequent;
    }

    private boolean checkSensorUsage(PowerSession base, PowerSession latest) {
        // Sensor hits and elapsed time are both taken as base minus latest; unless both are
        // positive, the check reports false.
        int sensorCount = base.alarmStats.sensorHitInc - latest.alarmStats.sensorHitInc;
        long sensorDuration = base.startTime - latest.startTime;
        boolean useTooMuch = false;
        if (sensorCount > 0 && sensorDuration > 0) {
            long countPerHour = sensorCount * 3600L / sensorDuration;
            Logger.i("OpCalculator", "check sensor, hit " + sensorCount + ", freq " + countPerHour + ", duration " + sensorDuration + ", threshold " + AppStateMonitor.getInstance().getSensorThreshold());
            if (countPerHour > AppStateMonitor.getInstance().getSensorThreshold()) {
                useTooMuch = true;
            }
        }
        return useTooMuch;
    }

    private boolean checkNetSend(PowerSession base, PowerSession latest) {
        // Two counters are summed per session and then differenced as base minus latest; the
        // hourly rate is then formed as in the sensor check.
        int netSendCount = (base.netData.reqSuccess + base.netData.totalCount)
                - (latest.netData.reqSuccess + latest.netData.totalCount);
        long netSendDuration = base.startTime - latest.startTime;
        boolean tooFrequent = false;
        if (netSendCount > 0 && netSendDuration > 0) {
            long countPerHour = netSendCount * 3600L / netSendDuration;
            Logger.i("OpCalculator", "check net, send count " + netSendCount + ", freq " + countPerHour + ", duration " + netSendDuration + ", threshold " + AppStateMonitor.getInstance().getNetSendThreshold());
            if (countPerHour > AppStateMonitor.getInstance().getNetSendThreshold()) {
                tooFrequent = true;
            }
        }
        return tooFrequent;
    }

    private boolean checkWakelockUsage(PowerSession base, PowerSession latest) {
        long wakelockHold = base.alarmStats.wakeLockTimeTotal - latest.alarmStats.wakeLockTimeTotal;
        long wakelockDuration = base.startTime - latest.startTime;
        boolean useTooMuch = false;
        if (wakelockHold > 0 && wakelockDuration > 0) {
            // Hold time is divided by 1000 after the hourly scaling. For example, a hold of 60000
            // over 3600 gives 60000 * 3600 / 3600 / 1000 = 60.
            long holdPerHour = wakelockHold * 3600L / wakelockDuration / 1000L;
            Logger.i("OpCalculator", "check wakelock, hold time " + wakelockHold + ", freq " + holdPerHour + ", duration " + wakelockDuration + ", threshold " + AppStateMonitor.getInstance().getWakelockThreshold());
            if (holdPerHour > AppStateMonitor.getInstance().getWakelockThreshold()) {
                useTooMuch = true;
            }
        }
        return useTooMuch;
    }

    /**
     * Counts sensor- and alarm-triggered network wakes as base minus latest; a positive count lets
     * levelOf go on to the average check.
     */
    private boolean checkNetWake(PowerSession base, PowerSession latest) {
        int netWakeCount = base.netData.sensorCount + base.netData.alarmCount - (latest.netData.sensorCount + latest.netData.alarmCount);
        // No new wakes across a gap of at least 300 in startTime units clears the net-wake
        // baseline, so the average restarts from scratch.
        if (netWakeCount == 0 && base.startTime - latest.startTime >= 300L) {
            resetNetWakeRecord();
            Logger.i("OpCalculator", "check net wake, hold time : %s , no new net wake in a long time , so become normal !", base.startTime - latest.startTime);
            return false;
        }
        return netWakeCount > 0;
    }

    /**
     * Averages the gap between network wakes since a stored starting point and fires only when
     * enough wakes arrive close together.
     */
    private boolean checkNetWakeAverage(PowerSession base, PowerSession latest) {
        if (netWakeStartCount == 0) {
            netWakeStartCount = latest.netData.sensorCount + latest.netData.alarmCount;
            netWakeStartTime = latest.startTime;
        }

        // While latest still shows the starting count, no wake has happened since, so the start
        // time slides forward and the idle stretch is left out of the average.
        if (netWakeStartCount == (latest.netData.sensorCount + latest.netData.alarmCount)) {
            netWakeStartTime = latest.startTime;
        }

        long netWakeCount = base.netData.sensorCount + base.netData.alarmCount - netWakeStartCount;
        if (netWakeCount < AppStateMonitor.getInstance().getOppoNetWakeThreshold()) {
            Logger.i("OpCalculator", "check net wake, net wake trigger count is normal : %s , start record time :%s !", netWakeCount, netWakeStartTime);
            return false;
        }

        // For example, 5 wakes since a start time 1000 before base.startTime give an interval of
        // 200, which fires only if it does not exceed the average threshold.
        long hardWakeInterval = (base.startTime - netWakeStartTime) / netWakeCount;
        if (hardWakeInterval > AppStateMonitor.getInstance().getOppoNetWakeAvgThreshold()) {
            Logger.i("OpCalculator", "check net wake, net wake avg interval is normal : %s !", hardWakeInterval);
            return false;
        }

        // Clearing after firing means the next critical result needs a fresh run of wakes.
        resetNetWakeRecord();
        Logger.i("OpCalculator", "check net wake, %s net wake avg interval is abnormal : %s !", netWakeCount, hardWakeInterval);
        return true;
    }

    private void resetNetWakeRecord() {
        netWakeStartTime = 0;
        netWakeStartCount = 0;
    }

    @Override
    public int levelOf(PowerState state) {
        double power = state.power; // 当前窗口耗电
        double pwThreshold = state.threshold; // 功耗阈值
        // Because && short-circuits, the average check and its baseline are only touched when new
        // wakes were seen.
        if (checkNetWake(state.startSnap, state.endSnap) && checkNetWakeAverage(state.startSnap, state.endSnap)) {
            state.mobilePowerLevel = 3; // 网络唤醒耗电设为P3
            Logger.i("OpCalculator", " Net wake exceed threshold, level CRITICAL");
            return PowerLevel.CRITICAL;
        }
        if (netCheckEnabled) {
            if (checkNetSend(state.startSnap, state.endSnap)) {
                state.mobilePowerLevel = 4; // 主动request耗电设为P4
                Logger.i("OpCalculator", " Net send exceed threshold, level SEVERE");
                return PowerLevel.SEVERE;
            }
        }

        if (checkAlarmInterval(state.startSnap, state.endSnap)) {
            state.mobilePowerLevel = 8; // 频繁alarm耗电设为P8
            Logger.i("OpCalculator", " Alarm interval exceed threshold, level SEVERE");
            return PowerLevel.SEVERE;
        }

        if (checkWakelockUsage(state.startSnap, state.endSnap)) {
            state.mobilePowerLevel = 6; // 频繁使用wakelock耗电设为P6
            Logger.i("OpCalculator", " Wake lock usage exceed threshold, level SEVERE");
            return PowerLevel.SEVERE;
        }

        if (checkSensorUsage(state.startSnap, state.endSnap)) {
            state.mobilePowerLevel = 7; // 频繁使用sensor耗电设为P7
            Logger.i("OpCalculator", " Sensor usage exceed threshold, level SEVERE");
            return PowerLevel.SEVERE;
        }

        // With hpThreshold 200 and threshold 100, a power of 150 skips the first branch and
        // returns SEVERE; the weighted bands apply only at or under threshold.
        if (power > state.hpThreshold) {
            Logger.i("OpCalculator", " power exceed MAX power threshold, level CRITICAL");
            return PowerLevel.CRITICAL;
        } else if (power > pwThreshold) {
            Logger.i("OpCalculator", " power exceed power threshold, level SEVERE");
            return PowerLevel.SEVERE;
        } else if (power > highLevelWeight * pwThreshold) {
            Logger.i("OpCalculator", " power exceed power threshold(%s) , level HIGH", highLevelWeight);
            return PowerLevel.HIGH;
        } else if (power > lightLevelWeight * pwThreshold) {
            Logger.i("OpCalculator", " power exceed power threshold(%s) , level MODERATE", lightLevelWeight);
            return PowerLevel.MODERATE;
        } else {
            Logger.i("OpCalculator", " power is normal in this win , level LOW");
            return PowerLevel.LOW;
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The count is zeroed as well, so the next checkAlarmInterval reseeds both fields from its
        // latest session and replaces this time value.
        lastCheckTime = PowerUtils.getElapsedRealtimeSeconds();
        lastCheckCount = 0;
    }
}
