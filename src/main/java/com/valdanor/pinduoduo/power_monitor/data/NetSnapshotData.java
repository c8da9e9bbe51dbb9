/*
 * Network snapshot: change and long-link flags, the current network type, request, push, alarm,
 * task, lock and sensor counters, and mobile and WiFi byte totals held in TrafficBytes. It also
 * keeps keyed maps for per-name counts and request density. sumCounts is the only derived value.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络
 */
public class NetSnapshotData extends BaseData {
    /** 网络是否切换 */
    public int netChanged;
    /** 长连接 */
    public int longLink;
    /** 网络类型 */
    public int curNetType;

    /** 流量信息 */
    public static final class TrafficBytes {
        /** 发送 */
        public long txBytes = 0;
        /** 接收 */
        public long rxBytes = 0;
        @Override
        public String toString() {
            // Renders as {txBytes=10, rxBytes=20}; the outer toString embeds this text for
            // mobileInfo and wifiInfo.
            return "{" +
                    "txBytes=" + txBytes +
                    ", rxBytes=" + rxBytes +
                    '}';
        }
    }

    /** req & push */
    public int wakeCount = 0,
            pushCount = 0,
            reqSuccess = 0,
            reqFail = 0,
            totalCount = 0;

    /**
     * The map references are final, but their contents are filled and changed by other code.
     */
    public final Map<String, Integer> reqCounts = new HashMap<>();
    public final Map<String, Integer> pushCounts = new HashMap<>();

    /** alarm info */
    public int alarmCount = 0;
    public final Map<String, Integer> alarmCounts = new HashMap<>();

    /** taskCount*/
    public int taskCount = 0;

    /** lock info */
    public int wakeLockCount = 0;

    /** sensor info */
    public int sensorCount;

    /** 移动网络与 WiFi 流量 */
    public final TrafficBytes mobileInfo = new TrafficBytes(), wifiInfo = new TrafficBytes();

    /** 请求密度 */
    public final Map<String, Long> reqDensity = new HashMap<>();

    public final Map<String, Integer> traffics = new HashMap<>();

    /** 长连接、请求成功与总数之和 */
    public int sumCounts() {
        // Plain int sum, so a total past Integer.MAX_VALUE wraps. For example, longLink 2,
        // reqSuccess 5 and totalCount 10 give 17.
        return longLink + reqSuccess + totalCount;
    }

    @Override
    public String toString() {
        // Prints only the network type fields, the traffic totals, reqDensity and traffics. The
        // counters and the count maps (reqCounts, pushCounts, alarmCounts) are not shown.
        return "NetSnapshotData{" +
                "netChanged=" + netChanged +
                ", longLink=" + longLink +
                ", curNetType=" + curNetType +
                ", mobileInfo=" + mobileInfo +
                ", wifiInfo=" + wifiInfo +
                ", reqDensity=" + reqDensity +
                ", traffics=" + traffics +
                '}';
    }
}
