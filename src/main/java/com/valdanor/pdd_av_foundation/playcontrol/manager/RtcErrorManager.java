/*
 * Handles RTC playback errors by falling back to FLV. retry accepts an error whose extra code is
 * in a configured list, or the -88013 event. It then checks that the current stream is a webrtc
 * URL, re-prepares the player with FLV enabled and starts it. Each fallback counts toward
 * getRetryCount and opens a timing window that pauseTimer folds into the total from getTotalTime.
 * reset clears all three, while onRetryComplete does nothing.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import android.os.Bundle;
import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class RtcErrorManager implements RetryTracker, EventRetryHandler {
    /**
     * Static and read once per process. Codes are matched by substring, so an extra code of 12
     * matches a list that contains 123.
     */
    private static String degradeErrorCodes = ExpConfigShell.getInstance().getConfig("rtc_degrade_error", "");
    private int degradeCount;
    private long firstDegradeTime;
    private InnerPlayController playerController;
    private long totalDegradeTime;

    public RtcErrorManager(InnerPlayController playerController) {
        this.playerController = playerController;
    }

    @Override
    public void reset() {
        this.degradeCount = 0;
        this.firstDegradeTime = 0L;
        this.totalDegradeTime = 0L;
    }

    @Override
    public boolean retry(int what, PlayDataHandler playerDataHandler, Bundle extraInfo) {
        // A missing bundle leaves the code at 0, so unless the configured list contains 0, only
        // the -88013 event passes the next check.
        int errorCode = 0;
        if (extraInfo != null) {
            errorCode = extraInfo.getInt("extra_code", 0);
        }
        if (!degradeErrorCodes.contains("" + errorCode) && what != -88013) {
            return false;
        }
        if (playerDataHandler == null || playerDataHandler.getPickedBitStream() == null || playerDataHandler.getPickedBitStream().getPlayUrl() == null || !playerDataHandler.getPickedBitStream().getPlayUrl().startsWith("webrtc://") || this.playerController == null) {
            return false;
        }
        PlayInfo playInfo = playerDataHandler.getPlayModel();
        // With no play info nothing is prepared or counted, yet true is still returned, so the
        // caller treats the error as handled.
        if (playInfo != null) {
            this.playerController.prepare(playInfo.getBuilder().setUseFlv(true).build());
            // The reported degrade type is 3 for the -88013 event and 2 for a code matched from
            // config.
            if (what == -88013) {
                this.playerController.getReporter().setFloatReportData("rtc_degrade_type", 3.0f);
            } else {
                this.playerController.getReporter().setFloatReportData("rtc_degrade_type", 2.0f);
            }
            this.playerController.startOrDefer();
            this.degradeCount++;
            if (this.firstDegradeTime == 0) {
                this.firstDegradeTime = SystemClock.elapsedRealtime();
            }
            PlayerLogger.i("RtcErrorManager", "", "rtc error degrade flv");
        }
        return true;
    }

    @Override
    public void onRetryComplete() {
    }

    @Override
    public int getRetryCount() {
        return this.degradeCount;
    }

    @Override
    public void pauseTimer() {
        // Adds the window's elapsed time to the total and closes it; repeat calls add nothing
        // until another fallback.
        if (this.firstDegradeTime != 0) {
            this.totalDegradeTime += SystemClock.elapsedRealtime() - this.firstDegradeTime;
            this.firstDegradeTime = 0L;
        }
    }

    @Override
    public long getTotalTime() {
        return this.totalDegradeTime;
    }
}
