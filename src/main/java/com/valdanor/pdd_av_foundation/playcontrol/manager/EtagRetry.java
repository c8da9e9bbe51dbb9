/*
 * Restarts non-live playback after player errors carrying either of two specific extra codes, at
 * most three times until reset, and only when the class-level switch is on. Depending on a second
 * switch it either rebuilds the player from the controller's stored PlayInfo or re-prepares and
 * restarts the existing core session. In both cases it passes the current position as a start-seek
 * when that position lies inside the media. The count and elapsed retry time follow the same start
 * and pause timer pattern as the other retry trackers.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import android.os.Bundle;
import android.os.SystemClock;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerSession;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayerParameter;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class EtagRetry implements BundleRetryHandler, RetryTracker {

    /**
     * Read once when the class loads, so a later change to the experiment has no effect on this
     * process.
     */
    public static final boolean etagRetryEnabled = InnerPlayerGreyUtil.isAB("ab_etag_error_retry_0600",false);
    private InnerPlayController controller;
    private int retryCount;
    private long totalTime;
    private long startTime;

    public EtagRetry(InnerPlayController controller) {
        this.controller = controller;
    }

    @Override
    public void reset() {
        retryCount = 0;
        startTime = 0;
        totalTime = 0;
    }

    @Override
    public boolean retry(int what, Bundle bundle) {
        PlayerSession session = controller.getCorePlayer();
        if (session == null) {
            return false;
        }
        // A missing extra_code reads as 0 from the Bundle and never matches; retryCount < 3 means
        // the fourth matching error after a reset is refused.
        if (etagRetryEnabled && null != bundle
                && (bundle.getInt("extra_code") == -91005 || bundle.getInt("extra_code") == -909194488)
                && !controller.isLiveStream() && retryCount < 3) {
            if (!controller.isLiveStream()) {
                long curPos = controller.getCurrentPosition();
                if (InnerPlayerGreyUtil.isABWithMemCache("ab_fix_etag_pos_retry_0689",false)) {
                    long duration = controller.getDuration();
                    PlayerLogger.i("EtagManager", "", "handleEtagError curPos: " + curPos + " duration: " + duration);
                    Object object = controller.getProperty(1017).getObject("obj_get_play_model");
                    if (object instanceof PlayInfo) {
                        PlayInfo playInfoWapper = (PlayInfo) object;
                        // Seek only for a position strictly inside the media: curPos 12000 with
                        // duration 60000 is passed on, while 0 or a value equal to the duration is
                        // not.
                        if (curPos > 0 && curPos < duration) {
                            PlayerParameter params = new PlayerParameter();
                            params.setInt64("long_seek_on_start_ms", curPos);
                            controller.invokeParams(1069, params);
                        }
                        if (InnerPlayerGreyUtil.isABWithMemCache("ab_etag_retry_one_piece_6920",false)) {
                            controller.invokeParams(1095, new PlayerParameter());
                        }
                        if (InnerPlayerGreyUtil.isABWithMemCache("ab_etag_retry_one_source_6920",false)) {
                            controller.invokeParams(1096, new PlayerParameter());
                        }
                        controller.prepare(playInfoWapper);
                        controller.startOrDefer();
                    } else {
                        // Returns without counting a retry when no PlayInfo is stored, so the
                        // caller sees the error as not handled.
                        return false;
                    }
                } else {
                    if (curPos > 0 && curPos < controller.getDuration()) {
                        PlayerParameter params = new PlayerParameter();
                        params.setInt64("long_seek_on_start_ms", curPos);
                        controller.invokeParams(1069, params);
                    }
                    // Restarts the existing core session directly and reports both return codes to
                    // the controller.
                    int ret = session.prepare();
                    int ret2 = session.start();
                    controller.reportAsyncResult("prepare_result", ret);
                    controller.reportAsyncResult("start_result", ret2);
                }
            }
            // Counted only once a restart has been attempted above.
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
