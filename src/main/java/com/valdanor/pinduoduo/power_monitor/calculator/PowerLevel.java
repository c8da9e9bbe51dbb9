package com.valdanor.pinduoduo.power_monitor.calculator;

/**
 * The power level a calculator gives a window, lowest to highest. A level of SEVERE or more is
 * an exception worth uploading; CRITICAL also raises the high-power notice.
 */
public final class PowerLevel {
    public static final int LOW = 0;
    public static final int MODERATE = 1;
    public static final int HIGH = 2;
    public static final int SEVERE = 3;
    public static final int CRITICAL = 4;

    private PowerLevel() {
    }
}
