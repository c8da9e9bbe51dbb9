/*
 * Watches the gaps between drawn frames: each onFrameDrawn passes the time to a StatsCalculator,
 * counts a stall for any gap of 200 ms or more, and keeps the longest gap. reset clears only the
 * tracker, the stall count and the last frame time.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.stats2.StatsCalculator;

import java.util.concurrent.atomic.AtomicInteger;

public class RenderStats {

    private AtomicInteger stuckCount = new AtomicInteger(0);
    private long lastFrameTime;
    private long firstFrameTime;
    private StatsCalculator tracker;
    private long maxStuckDuration;

    public RenderStats() {
        tracker = StatsCalculator.create();
        tracker.setTag("RenderStats");
    }

    public void onFrameDrawn() {
        tracker.onFrame(SystemClock.elapsedRealtime());
        // Zero means no earlier frame since construction or reset, so the first frame has no gap
        // to measure.
        if (lastFrameTime > 0) {
            long duration = SystemClock.elapsedRealtime() - lastFrameTime;
            if (duration >= 200) {
                Logger.i("RenderStats", "occur stuck:" + stuckCount.addAndGet(1));
            }

            if (duration > maxStuckDuration) {
                maxStuckDuration = duration;
            }
        }
        lastFrameTime = SystemClock.elapsedRealtime();
        markFirstFrame();
    }

    public void reset() {
        tracker.reset();
        stuckCount.set(0);
        lastFrameTime = 0;
    }

    public void markFirstFrame() {
        // firstFrameTime is never cleared, so this logs only once per instance.
        if (firstFrameTime == 0) {
            firstFrameTime = SystemClock.elapsedRealtime();
            Logger.i("RenderStats", "firstFrameDrawStartTime: " + firstFrameTime);
        }
    }
}
