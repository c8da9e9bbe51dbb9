/*
 * Grades a power window. Power over the hard threshold is CRITICAL, two screen-off, non-charging
 * background rules give SEVERE, and everything else falls into weighted bands of the normal
 * threshold. Request and ping costs are halved.
 */
package com.valdanor.pinduoduo.power_monitor.calculator;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;
import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;

public class XmCalculator extends BaseCalculator {

    @Override
    protected double reqPowerOf(int reqCount) {
        // Ignores reqCount and returns half the base cost of a single request, so the result is
        // the same for every count.
        return super.reqPowerOf(1) / 2;
    }

    @Override
    protected double pingPowerOf(int reqCount) {
        // Like reqPowerOf, this returns half the base cost of one ping whatever the count.
        return super.pingPowerOf(1) / 2;
    }

    @Override
    public int levelOf(PowerState state) {
        double power = state.power; // 当前窗口耗电
        double pwThreshold = state.threshold; // 功耗阈值
        int winSeconds = state.duration;
        if (power > state.hpThreshold) {
            Logger.i("XmCalculator", " power exceed MAX power threshold, level CRITICAL");
            return PowerLevel.CRITICAL;
        }

        if (winSeconds > 0 && AppStateMonitor.getInstance().isScreenOff()
                && !AppStateMonitor.getInstance().isCharging()) {
            // A 300 window gives 3600000 / 300 = 12000 before multiplying by netType; a product at
            // or above the net-wake threshold returns SEVERE.
            long netWakeRate = 3600 * 1000L / winSeconds * state.netType;
            if (netWakeRate >= AppStateMonitor.getInstance().getNetWakeThreshold()) {
                Logger.i("XmCalculator", " net wake cnt exceed threshold, level SEVERE");
                state.mobilePowerLevel = PowerLevel.SEVERE; // 网络唤醒耗电设为P3
                return PowerLevel.SEVERE;
            }
        }

        if (state.startTime > winSeconds * 1000L && !state.everForeground  // 熄屏，而且期间不在前台
                && AppStateMonitor.getInstance().isScreenOff()
                && !AppStateMonitor.getInstance().isCharging()) {
            Logger.i("XmCalculator", " net request too frequent and not in charging , level SEVERE");
            state.mobilePowerLevel = PowerLevel.CRITICAL; // 主动request耗电设为P4
            return PowerLevel.SEVERE;
        }

        // Reached only when no rule above fired; with threshold 100, a power of exactly 100 is not
        // above it and drops to the weighted bands.
        if (power > pwThreshold) {
            Logger.i("XmCalculator", " power exceed power threshold, level SEVERE");
            return PowerLevel.SEVERE;
        } else if (power > highLevelWeight * pwThreshold) {
            Logger.i("XmCalculator", " power exceed power threshold(%s) , level HIGH", highLevelWeight);
            return PowerLevel.HIGH;
        } else if (power > lightLevelWeight * pwThreshold) {
            Logger.i("XmCalculator", " power exceed power threshold(%s) , level MODERATE", lightLevelWeight);
            return PowerLevel.MODERATE;
        } else {
            Logger.i("XmCalculator", " power is normal in this win , level LOW");
            return PowerLevel.LOW;
        }
    }
}
