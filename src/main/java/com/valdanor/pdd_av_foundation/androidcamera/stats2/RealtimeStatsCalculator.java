/*
 * Counts frames under the object's lock and records the elapsed-realtime clock at the first frame
 * after creation or reset; the frame timestamp argument is not used.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats2;

import android.os.SystemClock;

public class RealtimeStatsCalculator extends StatsCalculator {

    private long startRealtime = 0;
    private long lastRealtime = 0;

    @Override
    public synchronized void onFrame(long ts) {
        if (startRealtime == 0) {
            startRealtime = SystemClock.elapsedRealtime();
        }

        frameCount++;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        startRealtime = lastRealtime = 0;
    }


}
