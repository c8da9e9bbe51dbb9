/*
 * Measures elapsed time in milliseconds. now() returns monotonic nanoseconds on API 17+ and
 * wall-clock milliseconds before that. elapsedSince and elapsedBetween scale a difference of two
 * now() values to milliseconds.
 */
package com.valdanor.basiccomponent.cdn.util;

import android.os.Build;
import android.os.SystemClock;

public final class TimeUtil {
    // converts nanoseconds to milliseconds where now() returns nanoseconds
    private static final double timeScale = 17 <= Build.VERSION.SDK_INT ? 1.0 / Math.pow(10.0, 6.0) : 1.0;

    public static long now() {
        if (17 <= Build.VERSION.SDK_INT) {
            return SystemClock.elapsedRealtimeNanos();
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Only meaningful for a time that came from now(). For example, a difference of 2,500,000 ns
     * gives 2 ms, because the cast truncates.
     */
    public static long elapsedSince(long time) {
        return (long) ((now() - time) * timeScale);
    }

    public static long elapsedBetween(long end, long start) {
        return (long) ((end - start) * timeScale);
    }
}
