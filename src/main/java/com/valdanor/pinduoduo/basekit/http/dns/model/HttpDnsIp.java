/*
 * Holds one address family's DNS answer: its address strings, cache lifetime, priority and the
 * time it was built, with copy producing an independent duplicate.
 */
package com.valdanor.pinduoduo.basekit.http.dns.model;

import java.util.ArrayList;
import java.util.List;

public class HttpDnsIp {

    /**
     * ipv4 或 ipv6 的地址列表
     */
    public List<String> ips;

    /**
     * ipv4 或 ipv6 的有效缓存时间
     */
    public int ttl = 0;

    /**
     * ipv4 或 ipv6 的优先级
     */
    public String priority = "";

    /**
     * 创建该对象的时间戳
     */
    public long time = System.currentTimeMillis();

    /**
     * 拷贝构造函数
     *
     * @return 返回该对象的拷贝对象
     */
    public HttpDnsIp copy() {
        HttpDnsIp copy = new HttpDnsIp();
        List<String> copyIps = new ArrayList<>();
        // The copy gets its own list, empty when ips is null, so editing it leaves this object
        // untouched.
        if (ips != null) copyIps.addAll(ips);
        copy.ips = copyIps;
        copy.ttl = ttl;
        copy.priority = priority;
        // Keeps the original timestamp rather than the copy's creation time.
        copy.time = time;
        return copy;
    }

    @Override
    public String toString() {
        return "HttpDnsIP{" +
                "ip='" + ips + '\'' +
                ", ttl=" + ttl +
                ", priority='" + priority + '\'' +
                ", time=" + time +
                '}';
    }

}
