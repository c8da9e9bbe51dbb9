/*
 * Pairs a string experiment value with an int strategy code; the NO_TYPE default of -1 is always
 * overwritten by the constructor's argument.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

public class ABExpStrategyInfo {
    private final static int NO_TYPE = -1;
    private String value;
    private int strategy = NO_TYPE;

    public ABExpStrategyInfo(String value, int strategy) {
        this.strategy = strategy;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getStrategy() {
        return strategy;
    }
}
