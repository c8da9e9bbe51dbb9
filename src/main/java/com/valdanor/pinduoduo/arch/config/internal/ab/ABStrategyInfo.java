/*
 * Holds a boolean result paired with an int strategy code; both are private with no setters, so
 * they are fixed by the constructor and read back through the getters or toString.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

public class ABStrategyInfo {
    private int strategy;
    private boolean value;

    public ABStrategyInfo(boolean value, int strategy) {
        this.strategy = strategy;
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }


    public int getStrategy() {
        return strategy;
    }

    @Override
    public String toString() {
        return "ABStrategyInfo{" +
                "value=" + value +
                ", strategy=" + strategy +
                '}';
    }
}
