/*
 * Probes which IP families the device can route by asking the OS for a local address toward one
 * IPv6 and one IPv4 literal, and encodes the answer as 0 (neither), 1 (IPv4 only), 2 (IPv6 only)
 * or 3 (both). The probe runs as a Network IO task while the caller waits up to a timeout. During
 * the first five seconds after class initialization a non-zero result is cached and reused; after
 * that each call probes afresh.
 */
package com.valdanor.basiccomponent.titan.util;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class IpStackHelper {
    private static final String TAG = "IpStackUtils";

    //标记生效时间
    private static AtomicLong firstCallCheckIpTs = new AtomicLong(0);
    private static long MAX_DURATION = 5 * 1000;

    static {
        // Stamps the start of the caching window at class initialization, on the elapsedRealtime
        // clock, which keeps counting through deep sleep.
        firstCallCheckIpTs.compareAndSet(0, SystemClock.elapsedRealtime());
    }

    public static int checkIpIpStackFromJavaImpl(long timeOut) {
        // Example: with the class initialized at 1000 ms elapsed, a call at 3000 ms (2000 ms in)
        // takes the cached path, while one at 7000 ms (6000 ms in) probes again and stores
        // nothing.
        if (SystemClock.elapsedRealtime() - firstCallCheckIpTs.get() > MAX_DURATION) {
            return innerCheckIpIpStackFromJavaImpl(timeOut);
        }
        if (cacheIpStackType == -1) {
            synchronized (lockForCheckIpStack) {
                // Double-checked under the lock on a volatile field, so concurrent first callers
                // probe one at a time and later ones reuse a stored value; a 0 result returns
                // without being stored, so the next caller inside the window probes again.
                if (cacheIpStackType == -1) {
                    int ipStackType = innerCheckIpIpStackFromJavaImpl(timeOut);
                    if (ipStackType == 0) {
                        return 0;
                    }
                    cacheIpStackType = ipStackType;
                }
            }
        }
        return cacheIpStackType;
    }

    private static int innerCheckIpIpStackFromJavaImpl(long timeOut) {
        if (timeOut <= 0) {
            // A non-positive timeout becomes 50 ms so the background probe always gets some time
            // to finish.
            timeOut = 50;
        }
        final int[] result = {0};
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        try {
            ThreadPool.getInstance().ioTask(ThreadBiz.Network, "IpStackHelper#innerCheckIpIpStackFromJavaImpl", new Runnable() {
                @Override
                public void run() {
                    result[0] = innerCheckIpStack();
                    countDownLatch.countDown();
                }
            });
            // The await result is ignored: on timeout result[0] is still 0, so a slow probe reads
            // as "no stack"; a 0 is never cached inside the window.
            countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
            return result[0];
        } catch (Throwable t) {
            Logger.info(TAG, "checkIpIpStackFromJavaImpl:%d", SafeCalls.getMessage(t));
            if (t instanceof InterruptedException) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
            return 0;
        }
    }

    private static final Object lockForCheckIpStack = new Object();
    private static volatile int cacheIpStackType = -1;

    private static int innerCheckIpStack() {
        long ts = SystemClock.elapsedRealtime();
        boolean hasIpv4 = hasIpv4();
        boolean hasIpv6 = hasIpv6();

        int ipStack = 0;
        // The codes act as a bit mask, IPv4 as 1 and IPv6 as 2, so having both gives 1 + 2 = 3.
        if (hasIpv4 && !hasIpv6) {
            ipStack = 1;
        } else if (!hasIpv4 && hasIpv6) {
            ipStack = 2;
        } else if (hasIpv4 && hasIpv6) {
            ipStack = 3;
        }
        Logger.debug(TAG, "hasIpv4:%s,hasIpv6:%s, ipStack:%d ,cost:%d", hasIpv4, hasIpv6, ipStack, SystemClock.elapsedRealtime() - ts);
        return ipStack;
    }

    private static boolean hasIpv6() {
        boolean hasIpv6;
        DatagramSocket socket = null;
        try {
            // Connecting a UDP socket sends no packet; it only makes the OS choose a route and a
            // local source address. With no route for the family, getByName or connect throws, or
            // the local address stays the wildcard, and each of these counts as no support.
            socket = new DatagramSocket();
            socket.connect(InetAddress.getByName("2001:db8::6"), 80);
            InetAddress address = socket.getLocalAddress();
            hasIpv6 = address != null && !address.isAnyLocalAddress();
        } catch (Throwable t) {
            hasIpv6 = false;
            Logger.error(TAG, "hasIpv6 occur:error:%s", t.getMessage());
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Throwable e) {
                Logger.error(TAG, "socket close:%s", e.getMessage());
            }
        }
        return hasIpv6;
    }

    private static boolean hasIpv4() {
        boolean hasIpv4;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Same probe as hasIpv6 for the IPv4 family; any failure, including one in address
            // lookup or socket creation, yields false.
            socket.connect(InetAddress.getByName("203.0.113.6"), 80);
            InetAddress address = socket.getLocalAddress();
            hasIpv4 = address != null && !address.isAnyLocalAddress();
        } catch (Throwable t) {
            hasIpv4 = false;
            Logger.error(TAG, "hasIpv4 occur:error:%s", t.getMessage());
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Throwable e) {
                Logger.error(TAG, "socket close:%s", e.getMessage());
            }
        }
        return hasIpv4;
    }
}
