/*
 * Declares what a DNS resolver reads from its host: switches for HTTP DNS, local DNS fallback and
 * per-host GSLB, a timeout, the IP stack type, a GSLB lookup and per-host IPv6-first control.
 * Default methods turn config-IP preference off, make the legacy lookup return nothing and pass IP
 * lists through unfiltered.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import java.net.InetAddress;
import java.util.List;

public interface DnsConfig {

    /**
     * 是否开启httpdns
     */
    boolean isHttpDnsEnabled();

    /**
     * dns开关
     */
    boolean isDnsSwitchOn();

    /**
     * httpdns请求超时时间
     */
    long getTimeoutMillis();

    /**
     * debug日志打印tag
     */
    default String getLogTag() {
        return IpControlLogic.configKey;
    }

    /**
     * 是否打开本地dns降级
     */
    boolean isLocalDnsEnabled();

    /**
     * 是否打开gslb
     */
    boolean shouldUseGslb(String hostname, String path);

    /**
     * 获取userid
     */
    String getUserId();

    /**
     * 是否使用配置中心的ip优先级高于本地dns和httpdns
     */
    default boolean isPreferConfigIp(String host) {
        return false;
    }

    /**
     * IP栈类型
     */
    int getIpStackType();

    /**
     * 获取Gslb解析结果
     */
    GslbIpResult lookupGslb(String hostname, String region, String unit, String zeusScene, List<String> cacheIps, boolean isIpv6First);

    /**
     * 获取dns解析结果
     */
    @Deprecated
    default List<InetAddress> lookupIps(String hostname) {
        // Returns null, so an implementation that doesn't override this gives no result from the
        // legacy lookup.
        return null;
    }

    /**
     * 过滤Ip
     */
    default List<InetAddress> filterIps(String host, List<InetAddress> ips) {
        // Returns the same list instance it was given, so by default no address is dropped or
        // reordered.
        return ips;
    }

    /**
     * 外部需要动态修改IP是优先采用V6还是V4，可以通过这个函数进行设置
     */
    void setIpv6First(String hostname, boolean isIpv6First);
}
