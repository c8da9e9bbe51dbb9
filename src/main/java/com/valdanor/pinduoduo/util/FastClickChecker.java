package com.valdanor.pinduoduo.util;

import android.os.SystemClock;

/**
 * Tells a repeated tap from a real one: a click within 500 ms of the last accepted click (on any
 * button) is fast and should be ignored; the others are accepted and start a new window.
 */
public class FastClickChecker {
    private static final long MIN_INTERVAL_MS = 500;
    private static long lastClickTime = -MIN_INTERVAL_MS;

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
