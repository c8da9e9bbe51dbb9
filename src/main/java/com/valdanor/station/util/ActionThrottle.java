package com.valdanor.station.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-action throttle: each action key is registered with its own window; an action done again
 * within the window of its last accepted run is throttled (and does not move the window), any
 * other run is accepted and starts a new window. Keys never registered are not throttled.
 */
public class ActionThrottle {
    private final Map<Integer, Long> intervals = new HashMap<>();
    private final Map<Integer, Long> lastActionTimes = new HashMap<>();

    public synchronized void register(int actionKey, long intervalMs) {
        intervals.put(actionKey, intervalMs);
    }

    public synchronized boolean isThrottled(int actionKey) {
        Long interval = intervals.get(actionKey);
        if (interval == null) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        Long last = lastActionTimes.get(actionKey);
        if (last != null && now - last < interval) {
            return true;
        }
        lastActionTimes.put(actionKey, now);
        return false;
    }
}
