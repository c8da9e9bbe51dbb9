/*
 * Decides how the player recovers from decoder errors. retry either absorbs a limited number of
 * decode failures or rebuilds the play request one codec tier lower and re-prepares the player,
 * with the tier depending on flags of the current play info. degradeAndRestart does the
 * re-prepare, counts restarts and opens a timing window. pauseTimer folds that window into the
 * total that getTotalTime reports. reset, also run by onRetryComplete, clears every counter and
 * flag.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import android.os.SystemClock;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.degrade.PlayerDegradeManager;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayerParameter;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class MediaCodecExceptionManager implements ConfigRetryHandler, RetryTracker {
    /**
     * Static, so the AB switch is read once per process; when on, retry gives up as soon as the
     * player reports a stop or a release in progress.
     */
    private static final boolean retryOptEnabled = InnerPlayerGreyUtil.isAB("ab_hevc_exc_retry_opt_0621", false);
    /**
     * Identity hash of this instance, used as a log tag so lines from separate managers can be
     * told apart.
     */
    private String logTag = "" + NullSafeOps.identityHashCode(this);
    private InnerPlayController player;
    private int retryCount;
    /**
     * Read from extra config with 3 as the default. retry stops once retryCount exceeds this
     * value, so with 3 up to four counted restarts get through.
     */
    private final int maxRetryCount = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getExtraConfig("live.hevc_exception_max_retry_count", "3"), 3);
    private int mediacodecDecodeCount;
    /**
     * Number of -54003 failures on a -55002 error that retry absorbs by returning true without
     * degrading; default 3.
     */
    private final int maxMediacodecDecodeCount = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getExtraConfig("live.hevc_exception_max_mediacodec_decode_count", "3"), 3);
    private long retryStartTime;
    private long totalRetryTime;
    /**
     * Playback position captured at the last -55002 error; degradeAndRestart uses it to resume a
     * select type 1 stream near that point.
     */
    private long lastPlayPosition = 0;
    private int firstRenderCheckDelay = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getExtraConfig("live.hevc_first_render_check_delay", "3000"), 3000);
    private boolean videoRendered = false;
    private boolean mediacodecExceptionHappened = false;
    /**
     * When on, the -54003 tolerance branch in retry is bypassed and each such failure goes
     * straight to degrading.
     */
    private boolean drainOutputBufferFailedOptEnabled = InnerPlayerGreyUtil.isABWithMemCache("drain_output_buffer_failed_opt_enable_0635", false);
    private Runnable renderCheckTask = new Runnable() {
        @Override
        public void run() {
            MediaCodecExceptionManager.this.checkRenderTimeout();
        }
    };

    public MediaCodecExceptionManager(InnerPlayController player) {
        this.player = player;
        PlayerLogger.i("MediaCodecExceptionManager", this.logTag, "init called");
    }

    /**
     * Reports info code -55001 to the player's info listener only when retry has recorded an
     * exception and videoRendered is still false.
     */
    private void checkRenderTimeout() {
        if (!this.videoRendered && this.mediacodecExceptionHappened) {
            PlayerLogger.i("MediaCodecExceptionManager", "", "video not rendered and mediacodec exception happened");
            this.player.infoEventListener.onInfo(-55001, 0, null);
        }
    }

    /**
     * For a -55002 error with a new play info of select type 1, a long seek on start is set first,
     * but only if lastPlayPosition lies strictly between 0 and the duration. Start, the retry
     * count and the timer depend on the old play info, not the new one.
     */
    private void degradeAndRestart(int what, PlayInfo playInfo, boolean restart, PlayInfo newPlay) {
        if (what == -55002 && newPlay.getSelectType() == 1 && this.lastPlayPosition > 0 && this.lastPlayPosition < this.player.getDuration()) {
            this.player.invokeParams(1069, new PlayerParameter().setInt64("long_seek_on_start_ms", this.lastPlayPosition));
        }
        if (InnerPlayerGreyUtil.isABWithMemCache("fix_retry_start_0685", false)) {
            this.player.setMuted(true);
        }
        this.player.prepare(newPlay);
        if (InnerPlayerGreyUtil.isABWithMemCache("fix_retry_start_0685", false)) {
            this.player.setMuted(false);
        }
        // Worked case: an old play info of select type 1 with restart false is only prepared; the
        // player is not started and retryCount stays the same, so such retries do not count toward
        // maxRetryCount.
        if (playInfo.getSelectType() != 1 || restart) {
            this.player.startOrDefer();
            this.retryCount++;
            // Keeps the earliest start of the current timing window; later restarts do not move
            // it.
            if (this.retryStartTime == 0) {
                this.retryStartTime = SystemClock.elapsedRealtime();
            }
        }
    }

    @Override
    public void reset() {
        // The accumulated retry time is cleared too, so read getTotalTime before calling this.
        this.retryCount = 0;
        this.retryStartTime = 0L;
        this.totalRetryTime = 0L;
        this.mediacodecDecodeCount = 0;
        this.lastPlayPosition = 0L;
        this.videoRendered = false;
        this.mediacodecExceptionHappened = false;
    }

    @Override
    public boolean retry(PlayDataHandler handler, int what, int extra) {
        // Sets a global forced degrade on the shared degrade manager before the retry limit is
        // checked, so it happens even when retry then returns false.
        if (InnerPlayerGreyUtil.isABWithMemCache("ab_thread_monitor_mcc_retry_0686", false) && extra == -54005) {
            PlayerLogger.i("MediaCodecExceptionManager", this.logTag, "setDisableMediaCodec");
            PlayerDegradeManager.getInstance().setForceDegrade(true);
        }
        if (this.retryCount > this.maxRetryCount) {
            return false;
        }
        // Only checked when retryOptEnabled is set; a stopped or releasing player is left as it is
        // and the error is reported as not handled.
        if (retryOptEnabled && (this.player.getProperty(1064).getBoolean("bool_is_stop") || this.player.getProperty(1025).getBoolean("bool_has_releasing"))) {
            PlayerLogger.i("MediaCodecExceptionManager", this.logTag, "stop or release called, return");
            return false;
        }
        if (what == -55002) {
            this.mediacodecExceptionHappened = true;
            // Recorded even when the failure is then absorbed, so a later degrade can seek back to
            // this position.
            this.lastPlayPosition = this.player.getCurrentPosition();
            // Tolerate a limited number of decode failures before degrading the decoder.
            if (!this.drainOutputBufferFailedOptEnabled && extra == -54003 && this.mediacodecDecodeCount < this.maxMediacodecDecodeCount) {
                // Example with the default limit of 3: the first three -54003 failures are logged
                // at counts 0, 1 and 2 and absorbed; the fourth falls through to the degrade
                // steps.
                PlayerLogger.i("MediaCodecExceptionManager", this.logTag, "mediacodec decode exception count: " + this.mediacodecDecodeCount + " pos: " + this.lastPlayPosition);
                this.mediacodecDecodeCount++;
                return true;
            }
        }
        // Without a handler there is no play info to rebuild, so the error is reported as not
        // handled.
        if (handler == null) {
            return false;
        }
        PlayInfo playInfo = handler.getPlayModel();
        // Passed as restart, so an externally started player is started again even for a select
        // type 1 stream.
        boolean external = this.player.getProperty(1084).getBoolean("bool_is_external_started");
        // First step: hardware H.265 drops to software H.265 with RTC turned off; skipped when
        // auto play is set.
        if (playInfo != null && playInfo.isUseHwH265() && !playInfo.isAutoPlay()) {
            PlayerLogger.e("MediaCodecExceptionManager", this.logTag, "degrade to softH265");
            degradeAndRestart(what, playInfo, external, playInfo.getBuilder().setUseRtc(false).setUseHwH265(false).setUseSwH265(true).build());
            return true;
        }
        // Second step: software H.265 moves to hardware H.264; skipped when the play info is
        // muted.
        if (playInfo != null && playInfo.isUseSwH265() && !playInfo.isMuted()) {
            PlayerLogger.e("MediaCodecExceptionManager", this.logTag, "degrade to H264");
            degradeAndRestart(what, playInfo, external, playInfo.getBuilder().setUseRtc(false).setUseHwH265(false).setUseSwH265(false).setUseHwH264(true).build());
            return true;
        }
        // Last step: any play info not yet on software H.264 is switched to it; once software
        // H.264 is in use, retry returns false.
        if (playInfo != null && !playInfo.isUseSwH264()) {
            PlayerLogger.e("MediaCodecExceptionManager", this.logTag, "degrade to softH264");
            degradeAndRestart(what, playInfo, external, playInfo.getBuilder().setUseRtc(false).setUseHwH265(false).setUseSwH264(true).build());
            return true;
        }
        return false;
    }

    @Override
    public void onRetryComplete() {
        reset();
    }

    @Override
    public int getRetryCount() {
        return this.retryCount;
    }

    @Override
    public void pauseTimer() {
        // Adds the open window's elapsed time to the total and closes the window; a repeat call
        // adds nothing until a new restart reopens it.
        if (this.retryStartTime != 0) {
            this.totalRetryTime += SystemClock.elapsedRealtime() - this.retryStartTime;
            this.retryStartTime = 0L;
        }
    }

    @Override
    public long getTotalTime() {
        return this.totalRetryTime;
    }
}
