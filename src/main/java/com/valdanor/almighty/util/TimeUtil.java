/*
 * Milliseconds since boot, sleep included: fractional from nanoseconds on API 17+ (1,500,000 ns
 * gives 1.5), whole milliseconds on older versions.
 */
package com.valdanor.almighty.util;

import android.os.Build;
import android.os.SystemClock;

public class TimeUtil {

    public static double getElapsedMillis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return SystemClock.elapsedRealtimeNanos() / 1e6;
        } else {
            return SystemClock.elapsedRealtime();
        }
    }

}
