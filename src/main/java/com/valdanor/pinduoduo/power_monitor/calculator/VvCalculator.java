/*
 * Grades a power window and decides whether it should be reported. levelOf checks window power
 * against the hard threshold first, then two screen-off background rules, then weighted power
 * bands. needsReport passes only CRITICAL, non-charging windows. Of those, it reports when
 * background time is short, the screen was lit, the live flag is on, or the hpnOnCritical setting
 * is set.
 */
package com.valdanor.pinduoduo.power_monitor.calculator;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;
import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;
import com.valdanor.pinduoduo.power_monitor.stats.PowerConfig;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.process_stats.PowerIpcManager;

public class VvCalculator extends BaseCalculator {

    /**
     * Loaded once from the PowerConfig key hpnOnCritical; any nonzero stored int turns it on, and
     * the default of 0 leaves it off.
     */
    private final boolean hpnOnCritical;

    public VvCalculator() {
        PowerConfig mmkv = PowerConfig.getInstance();
        hpnOnCritical = mmkv.getInt("hpnOnCritical", 0) != 0;
        Logger.i("VvCalculator", "init, hpn def " + hpnOnCritical + " on critical");
    }

    @Override
    public boolean needsReport(PowerState state) {
        if (state.level < PowerLevel.CRITICAL) {
            return false;
        }

        if (state.charging) {
            return false;
        }

        // Time is taken in the same units as PowerUtils.getElapsedRealtimeSeconds(). Under 600 since going to background
        // counts as recent.
        long bgDuration = PowerUtils.getElapsedRealtimeSeconds() - AppStateMonitor.getInstance().getBgStartTime();
        if (bgDuration < 600) {
            // 退后台不久，直接上报
            Logger.i("VvCalculator", "bg time is valid");
            return true;
        }

        if (state.everScreenOn) {
            // 点亮过屏幕
            return true;
        }

        // With the setting off, a critical window is reported only while PowerIpcManager says live
        // is on; with it on, every remaining case reports.
        if (!hpnOnCritical) {
            if (PowerIpcManager.getInstance().isLiveOn()) {
                Logger.i("VvCalculator", "it's living on soff");
                return true;
            }
            return false;
        }
        Logger.i("VvCalculator", "hpn def is on, do not check more");
        return true;
    }

    @Override
    public int levelOf(PowerState state) {
        double power = state.power;
        double threshold = state.threshold;
        int winSeconds = state.duration;
        // Being over hpThreshold normally means CRITICAL, but the result is held at SEVERE while
        // calcCount is at most 1 and a background switch has happened.
        if (power > state.hpThreshold) {
            // 1st calc after switch to background : P3
            if (calcCount <= 1
                    && AppStateMonitor.getInstance().hasBackgroundSwitch()) {
                Logger.i("VvCalculator", " 1st calc power exceed MAX threshold after switch to bg, level SERVER");
                return PowerLevel.SEVERE;
            }
            Logger.i("VvCalculator", " power exceed MAX threshold, level CRITICAL");
            return PowerLevel.CRITICAL;
        }

        if (winSeconds > 0 && AppStateMonitor.getInstance().isScreenOff()
                && !AppStateMonitor.getInstance().isCharging()) {
            // Integer division comes before the multiply: a 600 window gives 3600000 / 600 = 6000,
            // and a netType of 2 makes 12000, which is compared with the net-wake threshold.
            long netWakeRate = 3600 * 1000L / winSeconds * state.netType;
            if (netWakeRate >= AppStateMonitor.getInstance().getNetWakeThreshold()) {
                Logger.i("VvCalculator", " net wake cnt exceed threshold, level SEVERE");
                state.mobilePowerLevel = PowerLevel.SEVERE; // 网络唤醒耗电设为P3
                return PowerLevel.SEVERE;
            }
        }

        // Fires when startTime exceeds the window length times 1000, the app was never in the
        // foreground during the window, and the screen is off while not charging.
        if (state.startTime > winSeconds * 1000L
                && !state.everForeground
                && AppStateMonitor.getInstance().isScreenOff()
                && !AppStateMonitor.getInstance().isCharging()) {
            Logger.i("VvCalculator", " net request too frequent and not in charging , level SEVERE");
            // 主动request耗电设为P4
            state.mobilePowerLevel = PowerLevel.CRITICAL;
            return PowerLevel.SEVERE;
        }

        if (power > threshold) {
            Logger.i("VvCalculator", " power exceed power threshold, level SEVERE");
            return PowerLevel.SEVERE;
        } else if (power > highLevelWeight * threshold) {
            Logger.i("VvCalculator", " power exceed power threshold(%s) , level HIGH", highLevelWeight);
            return PowerLevel.HIGH;
        } else if (power > lightLevelWeight * threshold) {
            Logger.i("VvCalculator", " power exceed power threshold(%s) , level MODERATE", lightLevelWeight);
            return PowerLevel.MODERATE;
        } else {
            Logger.i("VvCalculator", " power is normal in this win , level LOW");
            return PowerLevel.LOW;
        }
    }
}
