/*
 * Base for per-frame statistics: subclasses implement onFrame, reset zeroes the shared counters
 * and total, and the create factory always returns the realtime implementation.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats2;

public abstract class StatsCalculator {

    public static StatsCalculator create() {
        return new RealtimeStatsCalculator();
    }

    protected String tag = "StatsCalculator";
    protected int sampleWindow = 10;

    protected boolean logEnabled = false;
    protected int frameCount, sampleCount, errorCount;
    protected float total;

    public abstract void onFrame(long ts);

    public void reset() {
        frameCount = sampleCount = errorCount = 0;
        total = 0;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
