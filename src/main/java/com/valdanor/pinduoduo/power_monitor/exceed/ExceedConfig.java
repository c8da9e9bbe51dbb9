/*
 * Tunable limits for power-exceed detection, with built-in defaults that apply whenever no parsed
 * config is available.
 */
package com.valdanor.pinduoduo.power_monitor.exceed;

public class ExceedConfig {

    /**
     * Window length in minutes; the manager turns it into milliseconds, so 10 means 600000 ms.
     */
    public int rateInMin = 10;
    public int wakelockCntThreshold = 240;
    public int wakelockTimeThreshold = 120;
    public int alarmCntThreshold = 10;

    @Override
    public String toString() {
        return "ExceedConfig{" +
                "rateInMin=" + rateInMin +
                ", wakelockCntThreshold=" + wakelockCntThreshold +
                ", wakelockTimeThresholdInSecond=" + wakelockTimeThreshold +
                ", alarmCntThreshold=" + alarmCntThreshold +
                '}';
    }
}
