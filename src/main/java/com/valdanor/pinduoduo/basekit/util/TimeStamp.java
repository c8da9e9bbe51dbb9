package com.valdanor.pinduoduo.basekit.util;

import android.os.SystemClock;

/**
 * The current time as the server sees it. Until a server time is known (syncSvrTimeStamp, called
 * from the network interceptor when a response's time differs too much), it is the device clock.
 * After a sync it runs on from the server's time with the monotonic clock, so a change of the
 * device clock does not move it.
 */
public class TimeStamp {
    private static volatile long svrTimeAtSync;
    private static volatile long elapsedAtSync = -1;

    public static synchronized void syncSvrTimeStamp(long serverTimeMillis) {
        svrTimeAtSync = serverTimeMillis;
        elapsedAtSync = SystemClock.elapsedRealtime();
    }

    public static long getRealLocalTimeV2() {
        long elapsedAt;
        long svrTime;
        synchronized (TimeStamp.class) {
            elapsedAt = elapsedAtSync;
            svrTime = svrTimeAtSync;
        }
        if (elapsedAt < 0) {
            return System.currentTimeMillis();
        }
        return svrTime + (SystemClock.elapsedRealtime() - elapsedAt);
    }

    public static Long getRealLocalTime() {
        return getRealLocalTimeV2();
    }
}
