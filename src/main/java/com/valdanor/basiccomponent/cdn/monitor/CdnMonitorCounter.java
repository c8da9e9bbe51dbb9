/*
 * Keeps a process-wide count of connection failures per domain since the last success:
 * CdnEventListener increments it on a failed connect and resets it on a successful one. IPv4
 * remote addresses and null arguments are ignored. Counters are atomic inside a concurrent map, so
 * many network threads can update them at once.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 统计某个域名连接失败次数
 */
public class CdnMonitorCounter {

    private static final ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<>();

    public static void resetCounter(String domain, String remoteIp) {
        if (domain == null || remoteIp == null) {
            return;
        }
        if (IpUtils.isIpv4(remoteIp)) {
            return;
        }

        AtomicInteger counter = (AtomicInteger) NullSafeOps.safeConcurrentMapGet(counters, domain);
        if (counter == null) {
            // When absent, a fresh zero counter is inserted and nothing more is needed; if another
            // thread inserted first, that counter is zeroed instead.
            counter = counters.putIfAbsent(domain, new AtomicInteger(0));
            if (counter == null) {
                return;
            }
        }
        counter.set(0);
    }

    public static void incrementCounter(String domain, String remoteIp) {
        if (domain == null || remoteIp == null) {
            return;
        }

        if (IpUtils.isIpv4(remoteIp)) {
            return;
        }

        // putIfAbsent keeps the first stored counter, so concurrent first failures all count.
        AtomicInteger counter = (AtomicInteger) NullSafeOps.safeConcurrentMapGet(counters, domain);
        if (counter == null) {
            counter = counters.putIfAbsent(domain, new AtomicInteger(1));
            if (counter == null) {
                return;
            }
        }
        counter.incrementAndGet();
    }

    /**
     * Returns zero for a null or unseen domain.
     */
    public static long getCounter(String domain) {
        if (domain == null) {
            return 0;
        }
        AtomicInteger counter = (AtomicInteger) NullSafeOps.safeConcurrentMapGet(counters, domain);
        return counter != null ? counter.get() : 0;
    }
}
