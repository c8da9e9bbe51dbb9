/*
 * Backs off repeated work on the same value: setLast counts consecutive calls with an unchanged
 * value, and maybeSleep blocks for a number of seconds taken from sleepTime by that count.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.os.SystemClock;

public class SafeHelper {
    private long last;
    private int sameTimes;
    int[] sleepTime = {0, 5, 5, 15, 15, 30, 30, 60, 120, 240, 480, 960};

    public SafeHelper() {
        reset();
    }

    public void setLast(long last) {
        if (last == this.last) {
            this.sameTimes++;
            return;
        }
        this.last = last;
        this.sameTimes = 0;
    }

    public void maybeSleep(long current) {
        int computeSleepTime = computeSleepTime(current);
        if (computeSleepTime > 0) {
            SystemClock.sleep((long) (computeSleepTime * 1000));
        }
    }

    /**
     * Returns -1 unless current equals last and has repeated. For example, setLast(7) three times
     * gives sameTimes 2, so a 5 second sleep; counts past the end of the table use 960.
     */
    int computeSleepTime(long current) {
        if (current == this.last) {
            int times = this.sameTimes;
            if (times > 0) {
                return this.sleepTime[Math.min(times, this.sleepTime.length - 1)];
            }
        }
        return -1;
    }

    public void reset() {
        this.last = -2;
        this.sameTimes = 0;
    }
}
