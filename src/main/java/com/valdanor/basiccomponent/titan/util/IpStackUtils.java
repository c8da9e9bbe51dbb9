/*
 * Finds which IP families the device can route by connecting UDP sockets to one IPv4 and one IPv6
 * literal and checking whether the OS assigns a concrete local address. getIpStack runs the probe
 * through probeIpStack on ThreadPool under ThreadBiz.Network with a bounded wait. Inside a window
 * that starts at class load, it caches the first nonzero result under a lock.
 */
package com.valdanor.basiccomponent.titan.util;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @Description IP协议栈检测工具类，用于检测当前设备的IPv4/IPv6地址可用性
 **/
public class IpStackUtils {
    private static final String TAG = "IpStackUtils";

    /**
     * Start of the caching window, set once at class load by the static block and compared against
     * elapsedRealtime on every getIpStack call.
     */
    public static final AtomicLong lastCheckTime = new AtomicLong(0);
    private static long cacheDurationMs = 5 * 1000;

    private static final Object lock = new Object();
    /**
     * -1 means nothing is cached; volatile so the unlocked check in getIpStack sees another
     * thread's write.
     */
    private volatile static int cachedIpStack = -1;

    static {
        lastCheckTime.compareAndSet(0, SystemClock.elapsedRealtime());
    }

    // 0: none, 1: IPv4 only, 2: IPv6 only, 3: IPv4 and IPv6
    private static int detectIpStack() {
        long start = SystemClock.elapsedRealtime();
        // Both probes run in turn on the pool thread, so the logged cost covers the two.
        boolean hasIpv4 = hasIpv4();
        boolean hasIpv6 = hasIpv6();
        int ipStack = 0;
        if (hasIpv4 && !hasIpv6) {
            ipStack = 1;
        } else if (!hasIpv4 && hasIpv6) {
            ipStack = 2;
        } else if (hasIpv4 && hasIpv6) {
            ipStack = 3;
        }
        Logger.d(TAG, "hasIpv4:%s,hasIpv6:%s, ipStack:%d ,cost:%d", hasIpv4, hasIpv6, ipStack, SystemClock.elapsedRealtime() - start);
        return ipStack;
    }

    /**
     * Returns the stack code, waiting at most waitMs for a probe; within the first 5 s it returns
     * the cached nonzero value, later it probes on every call.
     */
    public static int getIpStack(long waitMs) {
        // Past the window every call probes and the cache is ignored: with lastCheckTime 1000 and
        // the clock at 7000, 6000 > 5000, so probeIpStack runs even when cachedIpStack is set.
        if (SystemClock.elapsedRealtime() - lastCheckTime.get() > cacheDurationMs) {
            return probeIpStack(waitMs);
        }
        if (cachedIpStack == -1) {
            synchronized (lock) {
                if (cachedIpStack == -1) {
                    int ipStack = probeIpStack(waitMs);
                    // Zero is not cached, so the next call inside the window probes again.
                    if (ipStack == 0) {
                        return 0;
                    }
                    cachedIpStack = ipStack;
                }
            }
        }
        return cachedIpStack;
    }

    private static int probeIpStack(long waitMs) {
        // Nonpositive waits become 50 ms.
        if (waitMs <= 0) {
            waitMs = 50;
        }
        final int[] result = new int[]{0};
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            ThreadPool.getInstance().computeTask(ThreadBiz.Network, "IpStackHelper#innerCheckIpIpStackFromJavaImpl", new NoLogRunnable() {


                @Override
                public void run() {
                    result[0] = detectIpStack();
                    latch.countDown();
                }
            });
            // If the wait times out before the task writes, result still holds 0 and the caller
            // gets no stack.
            latch.await(waitMs, TimeUnit.MILLISECONDS);
            return NullSafeOps.safeIntArrayGet(result, 0);
        } catch (Throwable e) {
            Logger.i(TAG, "checkIpIpStackFromJavaImpl:%d", NullSafeOps.safeThrowableMessage(e));
            // Restores the interrupt flag that await cleared.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return 0;
    }

    private static boolean hasIpv6() {
        boolean hasIpv6 = false;
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            // UDP connect sends no packet; the OS only picks a route and source address, so an
            // unroutable family throws or leaves the wildcard address.
            sock.connect(InetAddress.getByName("2001:db8::6"), 80);
            InetAddress localAddress = sock.getLocalAddress();
            hasIpv6 = localAddress != null && !localAddress.isAnyLocalAddress();
        } catch (Throwable e) {
            Logger.e(TAG, "hasIpv6 occur:error:%s", e.getMessage());
        } finally {
            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (Throwable e) {
                Logger.e(TAG, "socket close:%s", e.getMessage());
            }
        }
        return hasIpv6;
    }

    private static boolean hasIpv4() {
        boolean hasIpv4 = false;
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.connect(InetAddress.getByName("203.0.113.6"), 80);
            InetAddress localAddress = sock.getLocalAddress();
            hasIpv4 = localAddress != null && !localAddress.isAnyLocalAddress();
        } catch (Throwable e) {
            Logger.e(TAG, "hasIpv4 occur:error:%s", e.getMessage());
        } finally {
            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (Throwable e) {
                Logger.e(TAG, "socket close:%s", e.getMessage());
            }
        }
        return hasIpv4;
    }
}
