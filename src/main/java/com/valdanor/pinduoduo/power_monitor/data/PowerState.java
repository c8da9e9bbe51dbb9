/*
 * State of one power measurement period: power score, mode, level, thresholds, the high-power
 * flag, duration, start and end snapshots, and charging and screen flags. The charging, screen-off
 * and background-switch flags are seeded from AppStateMonitor when the object is constructed.
 * PowerReport.copyFrom reads level, mobilePowerLevel, hpNotice, duration, endSnap.label,
 * wakeCount, charging and screenOff.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;

/**
 * 耗电状态信息
 *
 */
public class PowerState {
    /**
     * 耗电
     */
    public double power;
    /**
     * 当前耗电模式/场景
     */
    public PowerSource mode = new PowerSource();
    /**
     * 耗电等级
     */
    public int level = 0;
    /**
     * 手机网络耗电级别
     */
    public int mobilePowerLevel = 0;
    /**
     * 经历的时间
     */
    public int duration;
    public int sampleCount;
    /**
     * 当前耗电阈值
     */
    public double threshold;
    /**
     * 当前高耗电阈值
     */
    public double hpThreshold;
    /**
     * 当前周期耗电是否满足高耗电标准
     */
    public boolean hpNotice;
    /**
     * 当前周期网络类型
     */
    public int netType;
    /**
     * 当前周期起始时间
     */
    public long startTime;
    /**
     * 当前周期起始采样
     */
    public PowerSession startSnap;
    /**
     * 当前周期结束采样
     */
    public PowerSession endSnap;
    /**
     * 当前周期是否充电
     */
    public boolean charging = AppStateMonitor.getInstance().isCharging();
    /**
     * 当前周期是否熄屏
     */
    public boolean screenOff = AppStateMonitor.getInstance().isScreenOff();
    public int wakeCount;
    /**
     * 当前周期是否亮屏过
     */
    public boolean everScreenOn;
    /**
     * 当前周期是否到过前台
     */
    public boolean everFg = AppStateMonitor.getInstance().hasBackgroundSwitch();
    /**
     * Starts false and is separate from everFg; toString prints only everFg.
     */
    public boolean everForeground;

    @Override
    public String toString() {
        // mobilePowerLevel is printed as its PowerSource name, not as a number.
        return '{' +
                "power=" + power +
                ", level=" + level +
                ", mp=" + PowerSource.getSourceName(mobilePowerLevel) +
                ", thd=" + threshold +
                ", hpThd=" + hpThreshold +
                ", duration=" + duration +
                ", charging=" + charging +
                ", screenOff=" + screenOff +
                ", hpNotice=" + hpNotice +
                ", everScrOn=" + everScreenOn +
                ", everFg=" + everFg +
                '}';
    }
}
