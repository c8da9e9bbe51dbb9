/*
 * Default concrete calculator. It triples the base wake-lock and sensor rates, fixes the alarm
 * rate at 0.1, and prices requests and pings at the Wi-Fi rates whatever the network type. It
 * grades states in levelOf.
 */
package com.valdanor.pinduoduo.power_monitor.calculator;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;

/**
 * 默认耗电计算实现
 */
public class DefaultCalculator extends BaseCalculator {


    @Override
    protected double wakeLockRate() {
        return super.wakeLockRate() * 3.0;
    }

    @Override
    protected double sensorRate() {
        return super.sensorRate() * 3.0;
    }

    @Override
    protected double alarmRate() {
        // Returns a constant, so alarmPower in the base class has no effect here.
        return 0.1;
    }

    @Override
    protected double pingPowerOf(int netType) {
        return super.pingPowerOf(1);
    }

    @Override
    protected double reqPowerOf(int netType) {
        return super.reqPowerOf(1);
    }

    /**
     * 根据耗电与阈值计算耗电等级
     */
    @Override
    public int levelOf(PowerState state) {
        double pwr_cpu_and_net = state.power;
        double hpPwrThreshold = state.threshold;
        // The checks run from the highest level down and the first match wins. With threshold 6
        // and hpThreshold 4.2, a power of 5 gets level 4 although it is below the threshold, and a
        // power of 3 falls through to level 1 because 3 > 6 × 0.3 = 1.8.
        if (pwr_cpu_and_net > state.hpThreshold) {
            Logger.i("DefaultCalculator", " power exceed MAX power threshold, level CRITICAL");
            return 4;
        }
        if (pwr_cpu_and_net > hpPwrThreshold) {
            Logger.i("DefaultCalculator", " power exceed power threshold, level SEVERE");
            return 3;
        }
        if (pwr_cpu_and_net > highLevelWeight * hpPwrThreshold) {
            Logger.i("DefaultCalculator", " power exceed power threshold(%s) , level HIGH", highLevelWeight);
            return 2;
        }
        if (pwr_cpu_and_net > hpPwrThreshold * lightLevelWeight) {
            Logger.i("DefaultCalculator", " power exceed power threshold(%s) , level MODERATE", lightLevelWeight);
            return 1;
        }
        Logger.i("DefaultCalculator", " power is normal in this win , level LOW");
        return 0;
    }
}
