/*
 * Collects playback statistics into a PlayerReporter from player events, errors and info
 * callbacks, and sends them as numbered report events. onEvent switches on event codes. The
 * data-source event fills URL, id and network fields. Start, stall, seek and buffering events set
 * counters and durations, and the stall and seek ones report only while isStarted is true. The
 * end-of-play codes call reportFrameRender and then reportPlayback, and may also reset or release
 * the reporter. Background time is stamped in backgroundStartTime and later added by
 * addBackgroundDuration, which clears the stamp so each span counts once.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.module;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.audio.AudioFocusManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.datasource.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.constant.PlayerConstant;
import com.valdanor.pdd_av_fundation.pddplayer.extension.SRSessionManager;
import com.valdanor.pdd_av_fundation.pddplayer.report.IPlayerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.util.ReporterUtil;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.Serializable;

public class ReportModule extends BaseModule implements FeatureSwitch.StateObserver {
    /**
     * Holds the keyed float and string report data; it is handed out by getReporter and also
     * written from thread-pool tasks.
     */
    private PlayerReporter reporter = new PlayerReporter();
    /**
     * Set true on -99015 and cleared on -99118, -99009 and -99008; stall and seek reporting in
     * onEvent is gated on it.
     */
    private boolean isStarted;
    private boolean ipStackOptEnabled;
    /**
     * When true, onError stores error codes under end_show keys if the controller says an end-show
     * room is shown.
     */
    private boolean correctEndShowStat;

    // 驻留总时长
    private long stayStartTime;
    // 后台时长
    private long backgroundStartTime;

    public ReportModule(PlayerController controller) {
        super(controller);
        // These flags are read once per instance, so a later flag change does not affect an
        // existing module.
        ipStackOptEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_report_ip_stack_opt_6620", false);
        correctEndShowStat = InnerPlayerGreyUtil.isABWithMemCache("ab_correct_end_show_stat_673", false);
        stayStartTime = 0;
        backgroundStartTime = 0;
        // With the play-duration flag on, the module registers as an observer and syncs right
        // away. If the switch is enabled it stamps a background start, which needs the start
        // command; otherwise it flushes any pending background span.
        boolean isReport = InnerPlayerGreyUtil.isABWithMemCache("ab_report_play_dur_0697", false);
        if (isReport) {
            FeatureSwitchShell.getInstance().registerObserver(this);
            if (FeatureSwitchShell.getInstance().isEnabled()) {
                markBackgroundStart();
            } else {
                addBackgroundDuration();
            }
        }
    }

    /**
     * Acts only on a DataSource stored under "serializable_data"; a null bundle or any other
     * object is ignored. The playing URL comes from getUrl, while source_url and the webrtc check
     * use the origin URL.
     */
    private void handleDataSource(Bundle bundle) {
        if (bundle == null) return;
        Serializable serializable = bundle.getSerializable("serializable_data");
        if (serializable instanceof DataSource) {
            DataSource dataSource = (DataSource) serializable;
            String url = dataSource.getOriginUrl();
            int urlType = dataSource.getUrlType();
            reporter.setPlayingUrl(dataSource.getUrl());
            reporter.setFloatReportData("url_type", urlType);
            reporter.setStrReportData("feed_id", dataSource.getFeedId());
            reporter.setStrReportData("author_id", dataSource.getAuthorId());
            reporter.setStrReportData("source_url", dataSource.getOriginUrl());
            reporter.setStrReportData("page_from", dataSource.getPlayerPageFrom());
            if (ipStackOptEnabled) {
                // The IP stack status is read on an AVSDK pool thread, so ip_stack_type is set
                // only when that task runs and may be missing from a report sent before then.
                ThreadPool.getInstance().computeTask(ThreadBiz.AVSDK, "ReportModule#reportDataSource", new Runnable() {
                    @Override
                    public void run() {
                        int ipStackType = AVCommonShell.getInstance().getStatus();
                        PlayerLogger.i("ReportModule", logTag, "ipStack: " + ipStackType);
                        reporter.setFloatReportData("ip_stack_type", ipStackType);
                    }
                });
            } else {
                reporter.setFloatReportData("ip_stack_type", AVCommonShell.getInstance().getStatus());
            }
            // For webrtc origin URLs a play_id is generated only when none is set yet, so an
            // existing id is kept.
            if (!TextUtils.isEmpty(url) && url.startsWith("webrtc://")) {
                String playid = reporter.getStringReportVal("play_id");
                if (TextUtils.isEmpty(playid)) {
                    playid = IPlayerReporter.getPlayId();
                    reporter.setStrReportData("play_id", playid);
                }
            }
            if (dataSource.getExtra() != null) {
                // The network type is recorded only when the extra value is an Integer; it is
                // converted by ReporterUtil before being stored as a string.
                Object netWorkType = NullSafeOps.get(dataSource.getExtra(), "extra_int_network_type_when_url_get");
                if (netWorkType instanceof Integer) {
                    int type = UnboxGuard.intValue((Integer) netWorkType);
                    PlayerLogger.d("ReportModule", logTag, "setNetworkType when Url Get value = " + type);
                    reporter.setStrReportData("business_url_network", ReporterUtil.convertReportNetWorkType(type));
                }
            }
        }
    }

    /**
     * Calls reportBefore with the media player, then reads a Bundle from parameter 121. If that
     * object is not a Bundle, only reportBefore runs. Keys missing from the Bundle read as 0f.
     */
    public void reportFrameRender() {
        PlayerController playerController = getController();
        if (playerController != null) {
            reporter.reportBefore(playerController.getMediaPlayer());
            Object object = playerController.getParameter(121).getObject("float_frame_render_dur");
            if (object instanceof Bundle) {
                Bundle bundle = (Bundle) object;
                float avgDur = bundle.getFloat("avg_frame_render_dur");
                float maxDur = bundle.getFloat("max_frame_render_dur");

                reporter.setFloatReportData("avg_frame_render_dur", avgDur);
                reporter.setFloatReportData("max_frame_render_dur", maxDur);
                // The log is skipped when the average is 0 or less; the values are stored either
                // way.
                if (avgDur > 0) {
                    PlayerLogger.i("ReportModule", logTag,
                            "avg_frame_render_dur(micro-s):" + avgDur + ", max_frame_render_dur:" + maxDur);
                }
                float sr_cnt = bundle.getFloat("sr_cnt");
                float render_use_sr = bundle.getFloat("render_use_sr");
                float sr_render_diff_frames = bundle.getFloat("sr_render_diff_frames");

                boolean device_support_sr;
                // The flag picks the source of SR support: the GPU-based SR session check or the
                // feature switch's active state. It is stored as 1 or 0.
                if (InnerPlayerGreyUtil.isABWithMemCache("ab_device_support_by_gpu_672", false)) {
                    device_support_sr = SRSessionManager.getInstance().isSupportSR();
                } else {
                    device_support_sr = FeatureSwitchShell.getInstance().isActive();
                }
                reporter.setFloatReportData("sr_cnt", sr_cnt);
                reporter.setFloatReportData("render_use_sr", render_use_sr);
                reporter.setFloatReportData("sr_render_diff_frames", sr_render_diff_frames);
                reporter.setFloatReportData("device_support_sr", device_support_sr ? 1 : 0);
                PlayerLogger.i("ReportModule", logTag, "report sr_use:" + render_use_sr
                        + " sr_cnt:" + sr_cnt + " render_frames_diff:" + sr_render_diff_frames);
            }
        }
    }

    /**
     * Closes any open stall timer under old_stall_duration before sending, and sets so_load_failed
     * to 1 when the native player library is not loaded.
     */
    public void reportPlayback() {
        reporter.setStallEnd("old_stall_duration");
        if (!TronMediaPlayer.isLibLoaded()) {
            reporter.setFloatReportData("so_load_failed", 1);
        }

        reporter.report();
    }

    public void reset() {
        reporter.reset();
    }

    public PlayerReporter getReporter() {
        return reporter;
    }

    /**
     * Does nothing while no stamp is set. For example, a stamp at 10000 ms with the clock now at
     * 13500 adds 3500 ms, then the stamp is cleared so the span is not added twice.
     */
    public void addBackgroundDuration() {
        if (backgroundStartTime != 0) {
            long duration = System.currentTimeMillis() - backgroundStartTime;
            reporter.addBackgroundDur(duration);
            backgroundStartTime = 0;
        }
    }

    @Override
    public void onEvent(int what, Bundle bundle) {
        PlayerController playerController = getController();
        // With no controller, every event is ignored.
        if (playerController == null) return;
        switch (what) {
            case -99018:
                if (InnerPlayerGreyUtil.enableOnPreparedOpt()) {
                    reporter.reportEvent(1);
                }
                break;

            case -99075:
                if (InnerPlayerGreyUtil.isABWithMemCache("ab_report_blt_audio_0698", false)) {
                    // Bluetooth is checked on a worker thread, and the field is written back on
                    // the UI thread. It is set only when Bluetooth is connected and is never set
                    // to 0 here.
                    ThreadPool.getInstance().computeTask(ThreadBiz.AVSDK, "ReportModule#reportAudioHeadPhone", new Runnable() {
                        @Override
                        public void run() {
                            boolean isBltEnable = AudioFocusManager.getInstance().isBluetoothConnected();
                            if (!isBltEnable) {
                                return;
                            }
                            ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "ReportModule#reportAudioAudioHeadPhone", new Runnable() {
                                @Override
                                public void run() {
                                    reporter.setFloatReportData("headphone_connect_type", 1);
                                }
                            });
                        }
                    });
                }
                break;
            case -99015:
                reporter.setStallCount(0);
                reporter.setTimeEnd("main_thread_start_duration");
                isStarted = true;
                reporter.reportEvent(2);
                break;

            case -99010:
                // A missing bundle gives buffer type 0. Seek buffering counts as a pause;
                // otherwise the pause flag comes from parameter 103.
                int bufferType = bundle != null ? bundle.getInt("buffer_type") : 0;
                boolean isPause = PlayerConstant.isSeekBuffering(bufferType);
                if (!isPause) {
                    isPause = playerController.getParameter(103).getBoolean("bool_is_pause");
                }

                // A stall counts only after start and when not paused. setStallEnd runs before
                // setTimeBegin so any open stall timer on the same key is closed before a new one
                // begins.
                if (isStarted && !isPause) {
                    reporter.setStallCount(1);
                    reporter.setStallEnd("old_stall_duration");
                    reporter.setTimeBegin("old_stall_duration");
                    reporter.reportEvent(3);
                }
                break;
            case -99011:
                if (isStarted) {
                    // A positive stall_end overrides old_stall_duration; event 4 is sent either
                    // way once started.
                    long stallEnd = bundle != null ? bundle.getLong("stall_end") : 0;
                    if (stallEnd > 0) {
                        reporter.setFloatReportData("old_stall_duration", stallEnd);
                    }
                    reporter.reportEvent(4);
                }
                break;
            case -99095:
                reporter.reportEvent(9);
                break;

            case -99090:
                reportFrameRender();
                // Sends the report and then resets it. The -99091 case below skips the reset, so
                // its data stays in the reporter.
                this.reportPlayback();
                this.reset();
                break;
            case -99091:
                reportFrameRender();
                this.reportPlayback();
                break;

            case -99089:
                reportFrameRender();
                // A playback report is sent only if preparing had begun; event 11 and release
                // follow in every case.
                boolean bool_has_preparing = playerController.getParameter(103).getBoolean("bool_has_preparing");
                if (bool_has_preparing) {
                    this.reportPlayback();
                }
                reporter.reportEvent(11);
                reporter.release();
                break;
            case -99097:
                long buffer_duration = bundle != null ? bundle.getLong("seek_buffering_duration") : 0;
                int dstPos = bundle != null ? bundle.getInt("seek_buffering_dst_pos") : 0;
                // Needs a started player and a positive duration; a missing bundle gives a
                // duration of 0, so nothing is sent.
                if (isStarted && buffer_duration > 0) {
                    reporter.setFloatReportData("seek_buffering_duration", buffer_duration);
                    reporter.setFloatReportData("seek_dst_pos", dstPos);
                    reporter.reportEvent(16);
                }
                break;
            case -99096:
                int result = bundle != null ? bundle.getInt("accurate_seek_result") : 0;
                long seek_duration = bundle != null ? bundle.getLong("accurate_seek_duration") : 0;
                if (isStarted) {
                    // Only results 0 and -1 are reported. 0 is stored as 1 and -1 as 0; for
                    // example, result -1 with 250 ms stores accurate_seek_result 0 and a duration
                    // of 250.
                    if (result == 0 || result == -1) {
                        if (seek_duration > 0) {
                            reporter.setFloatReportData("accurate_seek_duration", seek_duration);
                            reporter.setFloatReportData("accurate_seek_result", result == 0 ? 1 : 0);
                            reporter.reportEvent(18);
                        }
                    }
                }

                break;
            case -99094:
                reporter.setTimeEnd("find_stream_info_time_duration");
                break;
            case -99004:
                if (InnerPlayerGreyUtil.isABWithMemCache("ab_report_play_dur_0697", false)) {
                    // The stay timer starts only while stayStartTime is 0, using elapsedRealtime.
                    // The background stamp uses wall-clock time and is set only when the switch is
                    // enabled and no stamp exists.
                    if (stayStartTime == 0) {
                        stayStartTime = SystemClock.elapsedRealtime();
                        reporter.setTimeBegin("total_stay_dur");
                    }
                    if (FeatureSwitchShell.getInstance().isEnabled()) {
                        if (backgroundStartTime == 0) {
                            backgroundStartTime = System.currentTimeMillis();
                        }
                    }
                }
                break;
            case -99118:
            case -99009:
            case -99008:
                // Clearing stayStartTime lets the next -99004 start a new stay timer;
                // backgroundStartTime is left as it is.
                isStarted = false;
                stayStartTime = 0;
                break;
            case -99001:
                this.handleDataSource(bundle);
                break;
        }
    }

    @Override
    public void onError(int errorCode, Bundle extra) {
        PlayerController playerController = getController();
        if (playerController == null) return;
        if (extra != null) {
            // A missing extra_code reads as 0; the code is stored both as a float and as a string.
            int code = extra.getInt("extra_code");
            if (correctEndShowStat) {
                boolean isEndShow = playerController.getParameter(122).getBoolean("bool_is_end_show_room");
                reporter.setFloatReportData(isEndShow ? "end_show_error_code" : "error_code", code);
                reporter.setStrReportData(isEndShow ? "end_show_error_code_str" : "error_code_str", String.valueOf(code));
            } else {
                reporter.setFloatReportData("error_code", code);
                reporter.setStrReportData("error_code_str", String.valueOf(code));
            }
            reporter.checkStallWhenError();
        }
        // A prepared player is stopped and reset here; event 10 is sent whenever a controller
        // exists.
        boolean hasPrepared = playerController.getParameter(103).getBoolean("bool_has_prepared");
        if (hasPrepared) {
            if (!hasPrepared) {
                reporter.setFloatReportData("error_before_prepared", 1);
            }
            playerController.stop();
            playerController.reset();
        }
        reporter.reportEvent(10);
    }

    @Override
    public void onInfo(int what, int extra, Bundle bundle) {
        PlayerController playerController = getController();
        if (playerController == null) return;
        // Writes into the reporter obtained from the controller, not this module's field; each
        // callback overwrites the previous exception codes.
        PlayerReporter playerReporter = playerController.getReporter();
        playerReporter.setFloatReportData("exception_code", (float) what);
        playerReporter.setFloatReportData("exception_extra_code", (float) extra);
    }

    /**
     * Reads controllerRef directly and stamps only after a start command. Unlike the -99004 path,
     * it overwrites an existing stamp.
     */
    public void markBackgroundStart() {
        PlayerController playerController = controllerRef.get();
        if (playerController != null && playerController.getParameter(103).getBoolean("bool_has_start_command")) {
            backgroundStartTime = System.currentTimeMillis();
        }
    }

}
