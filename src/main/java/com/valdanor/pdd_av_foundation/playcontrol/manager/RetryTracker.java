/*
 * Retry bookkeeping contract: reset, completion hook, retry count, pausable accumulated time.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

public interface RetryTracker {
    void reset();

    void onRetryComplete();

    int getRetryCount();

    void pauseTimer();

    long getTotalTime();
}
