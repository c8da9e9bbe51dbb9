package com.valdanor.pinduoduo.power_monitor.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 额外的时长统计
 */
public class ExtraPowerData extends BaseData {
    /**
     * These are plain public counters with no synchronisation; the code that fills them owns their
     * consistency.
     */
    public long lastTime;
    public long screenOffTime;
    public long wakeTime;
    public long chargeTime;
    /**
     * Battery temperature in whole degrees, and the thermal-status counts (emergency, critical,
     * severe) seen so far, as read when the battery data was collected.
     */
    public long temperature;
    public long emergencyCount;
    public long criticalCount;
    public long severeCount;
    /**
     * 每项统计点
     */
    public final Map<String, Long> extraCounts = new HashMap<>();
}
