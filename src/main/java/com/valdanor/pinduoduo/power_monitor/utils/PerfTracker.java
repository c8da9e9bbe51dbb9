/*
 * Thin chaining wrapper over an event-track builder. The builder is preset to the PERF op, the
 * application context and the sub-op the caller gives. Callers append fields, then call track.
 */
package com.valdanor.pinduoduo.power_monitor.utils;

import android.app.PddActivityThread;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.IEventTrack;

import java.util.Map;

public class PerfTracker {
    private final IEventTrack.Builder mEventTrackerBuilder;

    public PerfTracker(String subOp) {
        mEventTrackerBuilder = ITracker.event().with(PddActivityThread.getApplication()).op(IEventTrack.Op.PERF).subOp(subOp);
    }

    /**
     * String and Object values go through appendSafely, while int and boolean values go through
     * plain append. Every overload returns this, so calls can be chained.
     */
    public PerfTracker append(String key, String value) {
        mEventTrackerBuilder.appendSafely(key, value);
        return this;
    }

    public PerfTracker append(String key, int value) {
        mEventTrackerBuilder.append(key, value);
        return this;
    }

    public PerfTracker append(String key, boolean value) {
        mEventTrackerBuilder.append(key, value);
        return this;
    }

    public PerfTracker append(String key, Object value) {
        mEventTrackerBuilder.appendSafely(key, value);
        return this;
    }

    /**
     * Returns the map produced by the builder's own track call.
     */
    public Map<String, String> track() {
        return mEventTrackerBuilder.track();
    }
}
