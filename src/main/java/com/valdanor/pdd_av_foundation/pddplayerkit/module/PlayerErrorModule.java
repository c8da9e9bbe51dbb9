/*
 * Does two jobs on player events. Error events -99087 go to PlayerNetManager on the worker thread
 * and are sent on as a notification with a mapped code and the raw error code. When an experiment
 * flag is on and the URL is webrtc, -99004 schedules audioRenderCheckTask on the UI queue after
 * checkDelayMs. That task notifies -88013 if the player started externally without an error while
 * the network is unavailable. Event -99021 sets rtcDegraded, which makes the task return early,
 * while -99007, -99008 and -99009 cancel a pending task and clear the flag.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.module;

import android.os.Bundle;

import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NetworkUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pddplayerkit.degrade.PlayerDegradeManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * 事件和命令分发，出错上报
 *
 */
public class PlayerErrorModule extends BaseModule {

    public PlayerErrorModule(PlayerController controller) {
        super(controller);
    }


    private boolean checkFstFrameEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_check_audio_fst_frame_0698", false);
    /**
     * Delay in milliseconds before the audio render check runs; the config default is "3000".
     */
    private int checkDelayMs = ConfigParser
            .parseInt(ExpConfigShell.getInstance().getConfig("check_audio_fst_frame_time", "3000"), 3000);
    /**
     * Set by -99021 and cleared by -99007, -99008 and -99009; while true, a scheduled check exits
     * without reporting.
     */
    private boolean rtcDegraded = false;

    /**
     * The -88013 notification needs all three: no error recorded, an external start, and no
     * available network.
     */
    private Runnable audioRenderCheckTask = new Runnable() {
        @Override
        public void run() {
            PlayerController controller = getController();
            if (controller == null) {
                return;
            }
            if (rtcDegraded) {
                return;
            }
            boolean hasError = controller.getParameter(103).getBoolean("bool_has_error");
            boolean isExternalStarted = controller.getParameter(103).getBoolean("bool_is_external_started");
            PlayerLogger.i("OnErrorModule", logTag, "audio not rendered error: " + hasError + " isExternalStarted: " + isExternalStarted);
            if (!hasError && isExternalStarted) {
                if (!NetworkUtilsShell.getInstance().isNetworkAvailable(AVCommonShell.getInstance().getContext())) {
                    dispatchNotify(-88013, null);
                }
            }
        }
    };

    @Override
    public void onEvent(int key, Bundle bundle) {
        PlayerController controller = getController();
        if (controller == null) {
            return;
        }

        // Error handling does not return, so the same event also passes through the RTC checks
        // below.
        if (bundle != null && key == -99087) {
            int extra = bundle.getInt("int_arg1");
            int errorCode = bundle.getInt("int_arg2");
            PlayerLogger.w("OnErrorModule", logTag, "onError what " + extra + " extra " + errorCode);
            runOnPlayerThread(() -> {
                PlayerNetManager.getInstance().handleError(errorCode);
                Bundle eventBundle = BundlePool.obtain();
                eventBundle.putInt("extra_code", errorCode);
                dispatchNotify(ErrorEventListener.mapErrorCode(extra), eventBundle);
            });
        }

        // Read on every event, through the memory-cached lookup.
        boolean isDegradeLvBEnable = InnerPlayerGreyUtil.isABWithMemCache("ab_rtc_degrade_flv_0698", false);
        if (isDegradeLvBEnable) {
            String url = controller.getPlayUrl();
            if (url != null && url.startsWith("webrtc://")) {
                if (key == -99021) {
                    rtcDegraded = true;
                    PlayerDegradeManager.getInstance().resetRtcErrors(true);
                } else if (key == -99007 || key == -99008
                        || key == -99009) {
                    // Removing the task by its instance cancels a check scheduled by an earlier
                    // -99004 that has not run yet.
                    ThreadPool.getInstance().removeUiTask(audioRenderCheckTask);
                    rtcDegraded = false;
                } else if (key == -99004) {
                    // Each -99004 schedules another run of the same task; earlier pending runs are
                    // not removed here.
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.AVSDK, "InnerPlayController#onPlayerEvent", audioRenderCheckTask, checkDelayMs);
                }
            }
        }
    }
}
