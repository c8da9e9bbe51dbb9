/*
 * Time span with the battery level at its start and at its end.
 */
package com.valdanor.pinduoduo.power_monitor.data;

/**
 * 时间段及对应电量
 */
public class TimeSpan {
    public long start;
    public long end;
    /**
     * 开始时电量
     */
    public long startLevel;
    /**
     * 结束时电量
     */
    public long endLevel;
}
