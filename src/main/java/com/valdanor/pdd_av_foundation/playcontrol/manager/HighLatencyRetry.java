/*
 * Restarts live playback when latency builds up, judged by a TCP count at or above a threshold,
 * and only if at least retryFreqMs have passed since the caller's timestamp. Both limits come from
 * extra config at construction, with 30000 ms and 40 as defaults. Retries are refused while the
 * feature switch is enabled, when the controller or model is missing, or for select type 1.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class HighLatencyRetry implements LatencyRetryHandler, RetryTracker {
    private InnerPlayController controller;
    /**
     * Read once per instance at construction; later config changes do not affect an existing
     * handler.
     */
    private long retryFreqMs = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getExtraConfig("live.high_latency_retry_freq", "30000"), 30000);
    private long tcpThreshold = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getExtraConfig("live.high_latency_tcp_thresh", "40"), 40);
    private int retryCount;
    private long startTime;
    private long totalTime;

    public HighLatencyRetry(InnerPlayController controller) {
        this.controller = controller;
    }

    @Override
    public void reset() {
        retryCount = 0;
        startTime = 0;
        totalTime = 0;
    }

    @Override
    public boolean retry(PlayDataHandler model, int tcpCount, long timestamp) {
        if (controller != null && !FeatureSwitchShell.getInstance().isEnabled() && model != null && model.getPlayModel() != null) {
            if (model.getPlayModel().getSelectType() == 1) {
                return false;
            }
            // timestamp must be wall-clock milliseconds, since it is compared with
            // System.currentTimeMillis; with the 30000 default, a timestamp 10000 ms old is
            // refused and one 30000 ms old passes.
            if (System.currentTimeMillis() - timestamp < retryFreqMs) {
                return false;
            }
            // With the default threshold 40, a count of 39 is refused and 40 triggers the restart.
            if (tcpCount < tcpThreshold) {
                return false;
            }
            PlayerLogger.i("HighLatencyManager", "", "retry prepare and start");
            controller.prepare(model.getPlayModel());
            controller.startOrDefer();
            this.retryCount++;
            if (this.startTime == 0) {
                this.startTime = SystemClock.elapsedRealtime();
            }
            return true;
        }
        return false;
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
            this.totalTime += SystemClock.elapsedRealtime() - this.startTime;
            this.startTime = 0;
        }
    }

    @Override
    public long getTotalTime() {
        return totalTime;
    }
}
