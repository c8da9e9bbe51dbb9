/*
 * Watches playback while the app is in the background and stops or pauses the controller once it
 * has played long enough with the phone or the player muted. App state comes from
 * FeatureSwitchShell, where isEnabled() returning true is handled as background. Entering the
 * background sends the controller a command and schedules a repeating check on a handler bound to
 * the constructing thread's looper. Returning to the foreground cancels pending checks. The
 * controller and reporter are held weakly, so each check first confirms the controller still
 * exists, and release() unregisters the observer and stops further checks.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayerParameter;

import java.lang.ref.WeakReference;

public class BackgroundPlayChecker implements FeatureSwitch.StateObserver {

    private static final String TAG = "BackgroundPlayChecker";

    /**
     * Read once per process from remote config with a default of 120; background playback must
     * accumulate at least this many seconds before muting is acted on.
     */
    private static final int backgroundMuteTimeoutSecond = SafeCalls.parseIntSafely(ExpConfigShell.getInstance().getExtraConfig("live.background_play_mute_timeout_second", "120"));

    /**
     * Interval between checks in seconds, default 60; each check also adds this to playDuration,
     * so with the defaults action can first happen at the second check, 120 seconds in.
     */
    private static final int backgroundMuteDurationSecond = SafeCalls.parseIntSafely(ExpConfigShell.getInstance().getExtraConfig("live.background_play_mute_duration_second", "60"));

    private String tag = ("" + NullSafeOps.safeObjectHashCode(this));

    private final WeakReference<InnerPlayController> playerRef;

    private AudioManager audioManager;

    private final WeakReference<PlayerReporter> reporterRef;

    /**
     * Seconds of background playback counted so far, grown only by whole check intervals and
     * cleared on background entry, on action, on rejection and on release.
     */
    private long playDuration = 0;

    private PddHandler handler;
    private int muteTimeoutThreshold = backgroundMuteTimeoutSecond;

    /**
     * When on, a core that reports itself not paused counts as playing, and a check that finds the
     * app back in the foreground stops the loop.
     */
    private final boolean pauseStatusGreyEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_use_coreplayer_pause_status_0659",false);


    /**
     * Gates the background and foreground commands sent to the controller in notifyBackForeground.
     */
    private final boolean notifyBackgroundGreyEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_notify_app_background_to_core_665", false);

    public BackgroundPlayChecker(InnerPlayController controller,
                                 PlayerReporter reporter) {
        this.playerRef = new WeakReference<>(controller);

        // Checks run on the looper of whichever thread constructs this object.
        handler = HandlerBuilder.generate(ThreadBiz.AVSDK, Looper.myLooper()).build();

        this.reporterRef = new WeakReference<>(reporter);

        // Registration and the first state sync happen inside the constructor, so the checker is
        // active as soon as it exists.
        init();
    }

    private void reportFloat(String key, float value) {
        PlayerReporter reporter = reporterRef.get();
        if (reporter != null) {
            reporter.setFloatReportData(key, value);
        }
    }

    private void notifyBackForeground(int cmd) {
        if (!notifyBackgroundGreyEnabled) return;

        WeakReference<InnerPlayController> pPlayerRef = this.playerRef;
        if (pPlayerRef == null) return;
        InnerPlayController controller = pPlayerRef.get();
        if (controller == null) {
            PlayerLogger.e(TAG, tag, "notifyBackForeGroundToPlayer weakRef released");
            return;
        }

        // The command code alone carries the state; an empty parameter object goes with it.
        controller.invokeParams(cmd, new PlayerParameter());
    }

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerRef == null) return;
            InnerPlayController innerPlayController = playerRef.get();
            if (innerPlayController == null) {
                PlayerLogger.e(TAG, tag, "weakRef released");
                return;
            }

            // The app is back in the foreground, so counting restarts and no further check is
            // posted.
            if (pauseStatusGreyEnabled && !FeatureSwitchShell.getInstance().isEnabled()) {
                PlayerLogger.i(TAG, tag, "onCheckBackgroundPlay rejected due to not in background");
                reportFloat("bg_playing_check_rejected", 1);
                playDuration = 0;
                return;
            }

            boolean isPlaying = innerPlayController.isPlaying();
            boolean isCorePaused = innerPlayController.getProperty(1089).getBoolean("bool_is_core_paused");
            PlayerLogger.i(TAG, tag, "onCheckBackgroundPlay: " + innerPlayController + " isPlaying: " + isPlaying + ", isCorePaused" + isCorePaused);

            if(BackgroundPlayChecker.this.pauseStatusGreyEnabled){
                // Example: isPlaying false with a core that is not paused gives true, so the check
                // continues.
                isPlaying =  (isPlaying||!isCorePaused);
            }

            // A player found not playing ends the loop, because no further run is posted.
            if (isPlaying) {
                checkPauseOrStop(innerPlayController);

                if (handler != null)
                    handler.postDelayed("BackgroundPlayChecker#mBackCheckRunnable", this, backgroundMuteDurationSecond * 1000L);
            }
        }
    };

    // 播放超时，还是播放并且是静音，判断是否需要暂停或停止播放
    private void checkPauseOrStop(InnerPlayController innerPlayController) {
        // Counting is by intervals, not elapsed time: with the defaults the first check makes 60
        // and the second makes 120, which meets the threshold.
        playDuration += backgroundMuteDurationSecond;
        PlayerLogger.i(TAG, tag, "check pause or stop, playDuration " + playDuration);
        Object info = innerPlayController.getProperty(1017).getObject("obj_get_play_model");

        // The phone counts as muted only when the music stream volume is exactly zero.
        boolean isPhoneMuted = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        boolean isPlayerMuted = innerPlayController.hasFlags(1);

        // A play model that is not a PlayInfo is never acted on, although counting continues.
        if (info instanceof PlayInfo && playDuration >= muteTimeoutThreshold) {
            reportFloat("bg_playing_timeout", 1);
            PlayInfo playInfo = (PlayInfo) info;
            if (isPhoneMuted || isPlayerMuted) {
                PlayerLogger.i(TAG, tag, "player is muted: isPhoneMuted = " + isPhoneMuted + ", isPlayerMuted = " + isPlayerMuted);
                reportFloat("is_mute", 1);
                int type = playInfo.getSelectType();
                // Select types 0 and 2 stop the player and every other type pauses it, both with
                // reason 5.
                if (type == 0 || type == 2) {
                    PlayerLogger.i(TAG, tag, "stop player");
                    innerPlayController.stopPlayer(5);
                } else {
                    PlayerLogger.i(TAG, tag, "pause player");
                    innerPlayController.pausePlayer(5);
                }
                // Counting restarts, and the checks queued on this handler at this moment are
                // dropped.
                playDuration = 0;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            } else {
                reportFloat("is_mute", 0);
            }
        }
    }

    private void resetPlayDuration() {
        playDuration = 0;
    }

    public void init() {
        PlayerLogger.i(TAG, tag, "init called");
        FeatureSwitchShell.getInstance().registerObserver(this);
        audioManager = (AudioManager) NullSafeOps.safeGetSystemService(AVCommonShell.getInstance().getContext(), Context.AUDIO_SERVICE);

        // Syncs with the state at construction, so a checker built in the background starts
        // checking immediately.
        if(FeatureSwitchShell.getInstance().isEnabled()){
            onAppGoToBackground();
        } else {
            onAppGoToForeground();
        }
    }

    public void release() {
        PlayerLogger.i(TAG, tag, "release");
        FeatureSwitchShell.getInstance().unregisterObserver(this);
        resetPlayDuration();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // With the handler nulled, a check that is already running cannot post itself again.
            handler = null;
        }
    }

    public void onAppGoToForeground() {
        PlayerLogger.i(TAG, tag, "onAppGoToForeground");
        notifyBackForeground(1092);

        if (handler == null) return;
        // Pending checks are dropped, but playDuration keeps its value until the next background
        // entry resets it.
        handler.removeCallbacksAndMessages(null);

    }

    public void onAppGoToBackground() {
        PlayerLogger.i(TAG, tag, "onAppGoToBackground");
        notifyBackForeground(1091);
        if (handler != null) {
            handler.postDelayed("BackgroundPlayChecker#onBackground", checkRunnable, backgroundMuteDurationSecond * 1000L);
        }

        // The reset follows the post, and the first check runs a full interval later, so each
        // background session counts from zero.
        resetPlayDuration();
    }

}
