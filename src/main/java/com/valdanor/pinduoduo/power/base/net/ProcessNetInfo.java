/*
 * Immutable holder for one process's network counters: a network-change count, a long-link connect
 * count and a map from an integer key to per-key TypeNetInfo. The map is stored as passed in, and
 * getNetInfoMap returns that same map.
 */
package com.valdanor.pinduoduo.power.base.net;

import java.util.Map;

public class ProcessNetInfo {

    private final int netChangeCount;
    private final int longLinkConnectCount;
    private final Map<Integer, TypeNetInfo> netInfoMap;

    public ProcessNetInfo(int netChangeCount, int longLinkConnectCount, Map<Integer, TypeNetInfo> netInfoMap) {
        this.netInfoMap = netInfoMap;
        this.netChangeCount = netChangeCount;
        this.longLinkConnectCount = longLinkConnectCount;
    }

    public int getLongLinkConnectCount() {
        return longLinkConnectCount;
    }


    public int getNetChangeCount() {
        return netChangeCount;
    }

    public Map<Integer, TypeNetInfo> getNetInfoMap() {
        return netInfoMap;
    }
}
