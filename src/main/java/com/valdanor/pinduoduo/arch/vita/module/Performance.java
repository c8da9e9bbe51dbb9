/*
 * Holds the SDK's total launch cost for performance reporting; the value stays -1 until a cost is
 * set.
 */
package com.valdanor.pinduoduo.arch.vita.module;

/**
 * 某些关键的性能打点上报
 */
public class Performance {

    /**
     * SDK初始化总耗时
     */
    private long sdkLaunchCost = -1;

    public long getSdkLaunchCost() {
        return sdkLaunchCost;
    }

    public void setSdkLaunchCost(long cost) {
        this.sdkLaunchCost = cost;
    }
}
