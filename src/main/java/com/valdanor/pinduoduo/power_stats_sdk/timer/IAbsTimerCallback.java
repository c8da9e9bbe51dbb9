package com.valdanor.pinduoduo.power_stats_sdk.timer;

/**
 * Called on each tick of a registered {@link AbsTimer}.
 */
public interface IAbsTimerCallback {
    void onTimer();
}
