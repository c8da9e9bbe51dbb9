/*
 * Pairs an int strategy with a string tag; the constructor sets both, and only getters expose
 * them, so nothing in this class changes them afterwards.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

public class ABExpTagInfo {

    private static final int NO_TYPE = -1;

    private String tag;
    private int strategy = NO_TYPE;

    public ABExpTagInfo(int strategy, String tag) {
        this.strategy = strategy;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public int getStrategy() {
        return strategy;
    }
}
