/*
 * Immutable value object for one entry of ProcessNetInfo's map. It holds received and sent byte
 * totals, request, ping and push counts, and four name-keyed maps: three of integer counts and one
 * of long traffic differences. The constructor stores the maps by reference and the getters return
 * those same maps, so changes made through a getter show in this object. toString prints every
 * field, maps included.
 */
package com.valdanor.pinduoduo.power.base.net;

import java.util.Map;

public class TypeNetInfo {

    private final long rx;
    private final long tx;
    private final int reqCount;
    private final int pingCount;
    private final int pushCount;
    private final Map<String, Integer> urlMap;
    private final Map<String, Integer> bizMap;
    private final Map<String, Integer> innerMap;
    private final Map<String, Long> trafficDiffMap;

    /**
     * Argument order matters: rx before tx, then the three counts, then urlMap, bizMap, innerMap
     * and trafficDiffMap. The three count maps share one type, so swapping them still compiles.
     */
    public TypeNetInfo(long rx, long tx, int reqCount, int pingCount, int pushCount, Map<String, Integer> urlMap, Map<String, Integer> bizMap, Map<String, Integer> innerMap,  Map<String, Long> trafficDiffMap) {
        this.rx = rx;
        this.tx = tx;
        this.reqCount = reqCount;
        this.pingCount = pingCount;
        this.pushCount = pushCount;
        this.urlMap = urlMap;
        this.bizMap = bizMap;
        this.innerMap = innerMap;
        this.trafficDiffMap = trafficDiffMap;
    }

    public Map<String, Integer> getBizMap() {
        return bizMap;
    }

    public Map<String, Integer> getInnerMap() {
        return innerMap;
    }

    public int getPingCount() {
        return pingCount;
    }

    public int getPushCount() {
        return pushCount;
    }

    public int getReqCount() {
        return reqCount;
    }

    public long getRx() {
        return rx;
    }

    public Map<String, Long> getTrafficDiffMap() {
        return trafficDiffMap;
    }

    public long getTx() {
        return tx;
    }

    public Map<String, Integer> getUrlMap() {
        return urlMap;
    }

    @Override
    public String toString() {
        return "TypeNetInfo{" +
                "rx=" + rx +
                ", tx=" + tx +
                ", reqCount=" + reqCount +
                ", pingCount=" + pingCount +
                ", pushCount=" + pushCount +
                ", urlMap=" + urlMap +
                ", bizMap=" + bizMap +
                ", innerMap=" + innerMap +
                ", trafficDiffMap=" + trafficDiffMap +
                '}';
    }
}
