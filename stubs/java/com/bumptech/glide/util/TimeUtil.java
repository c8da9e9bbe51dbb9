package com.bumptech.glide.util;

import android.os.SystemClock;

/**
 * Stand-in for the clock helper of the modified Glide 3 build the app was made with (Glide
 * 3.7.0's {@link LogTime} counts in other units): milliseconds since boot.
 * Only the members the project calls.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    public static long getCurrentTime() {
        return SystemClock.elapsedRealtime();
    }

    public static long getElapsedTime(long now, long since) {
        return now - since;
    }
}
