/*
 * Rejects repeated actions across the whole app: one shared timestamp, guarded by the class lock,
 * records the last accepted action.
 */
package com.valdanor.pinduoduo.util;

/**
 * 对重复点击进行限制
 */
public class ClickThrottle {

    private static long lastActionTime = 0;

    public synchronized static boolean isThrottled() {
        return isThrottledWithin(500);
    }

    public synchronized static boolean isThrottledWithin(long interval) {
        boolean throttled;
        long now = System.currentTimeMillis();
        long timespan = now - lastActionTime;
        // Example: after an action accepted at 1000 ms, a call at 1300 with interval 500 is
        // throttled and a call at 1600 is accepted. A zero or negative gap is also accepted and
        // resets the timestamp.
        if (0 < timespan && timespan < interval) {
            throttled = true;
        } else {
            throttled = false;
            lastActionTime = now;
        }
        return throttled;
    }
}
