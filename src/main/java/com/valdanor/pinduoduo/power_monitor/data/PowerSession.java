/*
 * Snapshot taken at one sampling moment. Construction records the elapsed-seconds start time and
 * the screen switch count, and creates one empty holder each for CPU, network, extra duration,
 * wake counter and alarm/sensor data. Other code fills the holders and uses the label as a time
 * description.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;

/**
 * 采样时刻信息
 *
 */
public class PowerSession {
    /**
     * 时间描述
     */
    public String label;
    /**
     * 采样时间
     */
    public long startTime = PowerUtils.getElapsedRealtimeSeconds();
    /**
     * cpu jiffies
     */
    public final CpuJiffiesData cpuData = new CpuJiffiesData();
    /**
     * 网络统计信息
     */
    public final NetSnapshotData netData = new NetSnapshotData();
    /**
     * 耗电时长等主要信息
     */
    public final ExtraPowerData extraData = new ExtraPowerData();
    /**
     * 唤醒等统计信息
     */
    public final PowerCounters wakeStats = new PowerCounters();
    /**
     * 定时闹钟和传感器等统计信息
     */
    public final AlarmSensorStats alarmStats = new AlarmSensorStats();
    /**
     * Captured once when the session is created; later screen switches do not change it.
     */
    public int sampleRate = AppStateMonitor.getInstance().getScreenSwitchCount();

    /**
     * 当前网络类型值是否为 1
     *
     * @return true 为是
     */
    public boolean isNetSwitched() {
        // Returns true only when curNetType is exactly 1.
        return netData.curNetType == 1;
    }
}
