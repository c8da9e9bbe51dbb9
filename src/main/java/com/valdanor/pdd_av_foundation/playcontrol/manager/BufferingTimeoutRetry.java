/*
 * Restarts playback after a buffering timeout by preparing the same play model again and starting
 * it, and keeps a retry count and the retry time. Retries are refused when the controller, model
 * or play model is missing, or when the select type is 1. reset zeroes the count, the timer and
 * the total.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class BufferingTimeoutRetry implements PlayRetryHandler, RetryTracker {
    InnerPlayController controller;
    private int retryCount;
    private long totalTime;
    private long startTime;

    public BufferingTimeoutRetry(InnerPlayController controller) {
        this.controller = controller;
    }

    @Override
    public void reset() {
        retryCount = 0;
        startTime = 0;
        totalTime = 0;
    }


    @Override
    public boolean retry(PlayDataHandler model) {
        if (controller == null || model == null || model.getPlayModel() == null) {
            return false;
        }
        if (model.getPlayModel().getSelectType() == 1) {
            return false;
        }
        PlayerLogger.i("BufferingTimeOutManager", "", "retry prepare and start");
        // Each accepted call counts one retry and starts the timer only when it is not already
        // running, so repeated retries keep the first start time.
        controller.prepare(model.getPlayModel());
        if (model.getPlayModel().getSelectType() != 1) {
            controller.startOrDefer();
            this.retryCount++;
            if (this.startTime == 0) {
                this.startTime = SystemClock.elapsedRealtime();
            }
        }
        return true;
    }

    @Override
    public void onRetryComplete() {

    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void pauseTimer() {
        if (this.startTime != 0) {
            // Example: a timer started at 5000 ms and paused at 8000 ms adds 3000 ms; startTime 0
            // marks it stopped, so a second pause adds nothing.
            this.totalTime += SystemClock.elapsedRealtime() - this.startTime;
            this.startTime = 0;
        }
    }

    @Override
    public long getTotalTime() {
        return totalTime;
    }
}
