/*
 * Wraps a core PlayerSession and drives it from PlayInfo play models for both live and on-demand
 * streams. A real prepare does several things: it rebuilds PlayDataHandler from the model, applies
 * business ids, display settings and codec and transport options, hands a DataSource to the core
 * and prepares it. start, pause, stop and release then act on the core, or on an AudioEngineProxy
 * when the picked URL is a local audio file. The core reports back through four listener objects
 * (events, errors, info, data). The error and info paths first try a chain of retry strategies
 * tracked by retryType; whatever is not absorbed is fanned out to one event/error/data listener
 * and two listener sets. Timings, async results and retry counts go into reportCollector and the
 * core reporter, and flushRetryReport emits them as one final report per play.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.media.tronplayer.TronNapApi;
import com.media.tronplayer.TronRtcLivePlay;
import com.media.tronplayer.exceptions.PlayerExceptionCode;
import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ThreadManagerShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.ReportTimingHandler;
import com.valdanor.pdd_av_foundation.pddplayerkit.datasource.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.datasource.TypedDataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.degrade.PlayerDegradeManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.DataEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.EventMapper;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.InfoEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.protocol.PlaySessionConfig;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.ParameterImpl;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerSession;
import com.valdanor.pdd_av_foundation.pddplayerkit.version.PlayerVersionInfo;
import com.valdanor.pdd_av_foundation.playcontrol.controller.handler.JsonRequestHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayOptionApplier;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayerParameter;
import com.valdanor.pdd_av_foundation.playcontrol.error.LiveErrorHandler;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayDataListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayErrorListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayEventListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.PlayCallbackAdapter;
import com.valdanor.pdd_av_foundation.playcontrol.listener.PlayListenerHandler;
import com.valdanor.pdd_av_foundation.playcontrol.handler.RefreshControllerHandler;
import com.valdanor.pdd_av_foundation.playcontrol.manager.BufferingTimeoutRetry;
import com.valdanor.pdd_av_foundation.playcontrol.manager.BundleRetryHandler;
import com.valdanor.pdd_av_foundation.playcontrol.manager.ConfigRetryHandler;
import com.valdanor.pdd_av_foundation.playcontrol.manager.ControllerListener;
import com.valdanor.pdd_av_foundation.playcontrol.manager.EtagRetry;
import com.valdanor.pdd_av_foundation.playcontrol.manager.EventRetryHandler;
import com.valdanor.pdd_av_foundation.playcontrol.manager.HighLatencyRetry;
import com.valdanor.pdd_av_foundation.playcontrol.manager.HttpForbiddenRetry;
import com.valdanor.pdd_av_foundation.playcontrol.manager.LatencyRetryHandler;
import com.valdanor.pdd_av_foundation.playcontrol.manager.MediaCodecExceptionManager;
import com.valdanor.pdd_av_foundation.playcontrol.manager.PlayRetryHandler;
import com.valdanor.pdd_av_foundation.playcontrol.manager.RetryTracker;
import com.valdanor.pdd_av_foundation.playcontrol.manager.RtcErrorManager;
import com.valdanor.pdd_av_foundation.playcontrol.manager.RunnableRetryHandler;
import com.valdanor.pdd_av_foundation.playcontrol.manager.SnapshotController;
import com.valdanor.pdd_av_foundation.playcontrol.utils.BackgroundPlayChecker;
import com.valdanor.pdd_av_foundation.playcontrol.utils.BusinessInfoUtils;
import com.valdanor.pdd_av_foundation.playcontrol.utils.VolumeManager;
import com.valdanor.pdd_av_foundation.playcontrol.utils.PlayerControllerReporter;
import com.valdanor.pdd_av_foundation.playcontrol.utils.VideoCacheUtils;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.Parameter;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOptionTable;
import com.valdanor.pdd_av_fundation.pddplayer.report.IPlayerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGLContext;

public class InnerPlayController implements PlayControl {

    /**
     * Read once when the class loads, so changing the experiment needs a new process. When true
     * and the stream is not live, setupPlayerDataSource builds a TypedDataSource instead of a
     * plain DataSource.
     */
    public static final boolean useCacheDataSource = SafeCalls.parseBooleanSafely(ExpConfigShell.getInstance()
            .getConfig("ab_use_cache_datasource_5820", "true"));
    /**
     * When true, applyPlayOptions puts use_cache=1 into every rebuilt option set, whatever the
     * data source says.
     */
    public static final boolean usePlayControllerCache = SafeCalls.parseBooleanSafely(ExpConfigShell.getInstance()
            .getConfig("ab_use_play_controller_use_cache", "false"));

    public static final boolean etagErrorRetry = InnerPlayerGreyUtil.isAB(
            "ab_etag_error_retry_0600", false);
    /**
     * Gates invokeParams code 1054. When false, requests to snapshot on pause are ignored
     * entirely.
     */
    public static final boolean autoSnapShot = InnerPlayerGreyUtil.isAB(
            "ab_auto_snap_shot_6660", false);

    /**
     * Master switch for end-show handling. It lets code 1093 set endShowMatched, lets
     * isRetryAllowed reject retries once the room has ended, and clears endShowMatched on each
     * core prepare.
     */
    private static final boolean endShowRetryEnabled = InnerPlayerGreyUtil.isAB("ab_handle_end_show_retry_673", false);
    /**
     * When a software decode path is chosen in applyCodecOptions, this switch also tells the core
     * (code 229) not to pre-create a decoder.
     */
    private static final boolean disablePreDecoder = InnerPlayerGreyUtil.isABWithMemCache("ab_disable_pre_decoder_in_software_698", false);
    /**
     * True only when end-show retry is also enabled. It suppresses stall-on-stop statistics for a
     * matched ended room and forwards the numeric room id to the core.
     */
    private static final boolean endShowStatEnabled = endShowRetryEnabled
            && InnerPlayerGreyUtil.isABWithMemCache("ab_correct_end_show_stat_673", false);
    /**
     * Timeout in milliseconds for async results, default 1000. reportTimeoutResult rewrites a
     * result still equal to 1 as -997 once this much wall time has passed since the call.
     */
    private static final int asyncTimeoutMs = SafeCalls.parseIntSafely(ExpConfigShell.getInstance()
            .getExtraConfig("player_base.interface_async_timeout", "1000"));
    /**
     * Process-wide state shared by all controllers. firstPlayTime is set by whichever constructor
     * runs first. The done flags make first_init_dur, first_prepare_dur and the player version
     * stats report once per process.
     */
    private static long firstPlayTime = 0;
    private static long firstPrepareTime = 0;
    private static boolean firstInitDone = false;
    private static boolean firstPrepareDone = false;
    private static boolean playerVersionReported = false;
    /**
     * Gates reportMem2 and stopReportMem2. Memory reporting starts on the really-started event and
     * stops on release.
     */
    private static final boolean memReportEnabled = InnerPlayerGreyUtil.isAB("ab_report_mem_0615", false);

    /**
     * Starts as the identity hash and becomes hash@coreAddress on event -99076. It is volatile so
     * the value written in the event callback is seen by later logging on any thread.
     */
    private volatile String logTag = "" + NullSafeOps.safeObjectHashCode(this);

    /**
     * PlayInfo of the last core prepare, taken from playData after any cache rewrite.
     * prepareInternal checks it for null to tell a first prepare from a replay. It is also read
     * for recommend info, end-show matching, the rtc degrade report and property 1057.
     */
    private PlayInfo playModel;

    /**
     * Copy-on-write sets, so the dispatch loops iterate a snapshot and a listener may be added or
     * removed during a callback. playListeners get events with the dispatcher flag true;
     * internalPlayListeners get false.
     */
    private Set<PlayCallbackAdapter> playListeners = new CopyOnWriteArraySet<>();
    private Set<PlayCallbackAdapter> internalPlayListeners = new CopyOnWriteArraySet<>();
    public IPlayEventListener playEventListener;
    public IPlayErrorListener playErrorListener;
    public IPlayDataListener playDataListener;

    /**
     * Does the actual delivery for dispatchPlayerEvent, dispatchErrorEvent and data. It is reset
     * on preparePlayModel, stop and release so per-play dispatch state does not leak into the next
     * play.
     */
    private PlayListenerHandler listenerDispatcher;

    /**
     * Built around bizInfo in initComponents. applyOptionList runs it before the data source is
     * built.
     */
    private PlayOptionApplier optionApplier;
    private BackgroundPlayChecker backgroundChecker;

    /**
     * prepareTime, startTime, seekTime, pauseTime and stopTime are wall-clock times of the last
     * call. They feed reportPrepareTimings and properties 1059 and 1063. prepareStartTime and
     * startElapsed use SystemClock.elapsedRealtime instead.
     */
    private long prepareTime = 0;
    private long prepareStartTime;
    private long startTime;
    private long startElapsed;
    private long seekTime;
    private long pauseTime;
    private long stopTime;
    private PlayerControllerReporter reportCollector;

    /**
     * Bitstream last handed to the core by setupPlayerDataSource. It only changes when a bitstream
     * was picked, and the ABR checks read it rather than playData.
     */
    private BitStream currentBitStream;

    /**
     * Replaced on every updatePlayData. It holds the picked and candidate bitstreams, codec
     * decisions and the pending stats that doPrepare moves into the reports.
     */
    private PlayDataHandler playData;

    /**
     * Each retry strategy is also a RetryTracker, which is why the code casts them. retryType
     * names the one in progress: 1 etag, 2 HTTP 403, 4 buffering, 5 HEVC, 6 latency, 7 live error
     * handler, 11 rtc degrade. getRetryStrategy maps the number back to the strategy.
     */
    private PlayRetryHandler bufferingRetry = new BufferingTimeoutRetry(this);
    /**
     * Assigned in initComponents rather than here. Every cast of it in resetRetries,
     * releaseRetries and flushRetryReport therefore relies on construction having finished.
     */
    private ConfigRetryHandler hevcRetry;
    private LatencyRetryHandler latencyRetry = new HighLatencyRetry(this);
    /**
     * This strategy reports that it has started retrying through the callback, which sets
     * retryType to 2. onError never sets that type itself.
     */
    private RunnableRetryHandler err403Retry = new HttpForbiddenRetry(this, new Runnable() {
        @Override
        public void run() {
            retryType = 2;
        }
    });
    private BundleRetryHandler etagRetry = new EtagRetry(this);
    /**
     * Created lazily by setupErrorHandler (code 1044). While it is null, live errors are not
     * retried by it and retry type 7 falls back to the rtc degrade tracker.
     */
    public LiveErrorHandler liveErrorHandler;
    private EventRetryHandler rtcDegradeRetry = new RtcErrorManager(this);
    /**
     * Set by startOrDefer when start is issued while the core is still preparing. start then
     * dispatches -99010. The matching -99011 is sent on the really-started event, or on the next
     * preparePlayModel, stop or release, so listeners always see the pair closed.
     */
    private boolean pendingStartFlag;
    private final boolean refreshWhen403 = BoolConfigShell.getInstance().getBoolean("ab_play_control_refresh_when_403", true);
    private boolean selectGearEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_select_gear_0673", false);
    /**
     * Enables the ABR path: candidate bitstreams become child data sources and the enable_abr
     * option is sent for live, non-rtc, auto-selected streams.
     */
    private boolean abrEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_tron_abr_0684", false);
    /**
     * When on, isOperationAllowed also enforces live-only or VOD-only scope, and live errors go
     * through tryRetryOnError instead of shouldRetry.
     */
    private boolean retryRefactorEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_retry_refactor_0698", false);

    /**
     * Loop play (flag 0) is kept here instead of in the core flags. It is applied as a temp option
     * and passed to the audio file player when it opens.
     */
    private boolean loopEnabled = false;
    private Map<String, PlayerOption> baseOptions = new HashMap<>();
    /**
     * All three maps are keyed by option name, so a later option with the same name replaces the
     * earlier one. tempOptions persist across prepares until code 1023 clears them. playOptions is
     * cleared and rebuilt by every applyPlayOptions.
     */
    private Map<String, PlayerOption> tempOptions = new HashMap<>();
    private Map<String, PlayerOption> playOptions = new HashMap<>();

    /**
     * Stamped as key_play_index into every bundle that leaves the controller, and reported in
     * reportPlayInfo.
     */
    private int playIndex = 0;

    /**
     * Errors from the audio file player go straight to dispatchErrorEvent and skip the retry chain
     * in errorEventListener, because none of the strategies applies to local audio.
     */
    private PlayerCallbacks.ErrorListener audioErrorListener = new PlayerCallbacks.ErrorListener() {
        @Override
        public void onError(int errorCode) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_play_index", playIndex);
            PlayerLogger.e("InnerPlayController", logTag, "onErrorEvent, errorCode: " + errorCode + " extra: " + bundle);
            dispatchErrorEvent(errorCode, bundle);
        }
    };

    private PlayerCallbacks.StartListener audioStartListener = new PlayerCallbacks.StartListener() {
        @Override
        public void onStart() {
            dispatchPlayerEvent(-99018, null);
        }
    };

    /**
     * Set by code 1046. When true, prepareInternal replaces the play info with
     * VideoCacheUtils.withCachedPlayUrl before anything reads it.
     */
    private boolean needCheckLocalPath = false;

    /**
     * Request handlers keyed by integer. Key 4 is looked up by timingHandler, and the whole map is
     * cleared on release.
     */
    private Map<Integer, JsonRequestHandler> playerHandlers = new HashMap<>();

    /**
     * Holds business ids, play mode, fill mode, protocol, fallback config and base player options.
     * It is shared with optionApplier and each PlayDataHandler, so changes through invokeParams
     * affect the next prepare.
     */
    private PlayControlState bizInfo;

    /**
     * startPending holds back event -99032 while the core is not yet playing; start replays it as
     * event 1004 with the saved bundle. notStartedBundle holds back -99075 in the same situation
     * and is replayed unchanged by start.
     */
    private boolean startPending = false;
    private Bundle notStartedBundle = null;
    private Bundle startPendingBundle = null;

    /**
     * Set by the really-started event and cleared by resetPlayState after each prepare.
     * reportStopOnStall reports nothing for a play that never really started.
     */
    private boolean reallyStarted = false;
    /**
     * From code 1070. It lets a real prepare of the same URL go ahead while preparing or playing,
     * and resetPlayState clears it after each prepare.
     */
    private boolean forcePrepare = false;
    /**
     * Last pause and stop reasons, stamped into the -99005 and -99007 event bundles. pause() and
     * stop() pass 1; type 2 leaves backgroundHelper active.
     */
    private int pauseReason = 0;
    private int stopReason = 0;
    private ControllerListener backgroundHelper;
    /**
     * Stall window: the start is set on -99010, and the end on -99011 only if a stall was open. A
     * non-zero stallStartTime at stop means playback stopped mid-stall.
     */
    private long stallEndTime = 0;

    private long stallStartTime = 0;
    /**
     * Wall time of the most recent start, passed to the high-latency strategy together with the
     * latency value.
     */
    private long lastStartTime = 0;

    private int prepareCount = 0;
    /**
     * Counts core prepare events (-99078) across retries of one play. It is reported as
     * core_player_prepare_count and cleared when a real prepare replaces an earlier model.
     */
    private long corePrepareCount = 0;

    /**
     * Non-null only when the picked URL is a file that AudioEngineProxy accepts. While set, it
     * replaces the core for play, pause, stop, position, duration and isPlaying.
     */
    private AudioEngineProxy audioFilePlayer;

    /**
     * True after code 1093 matched the current room as ended. It blocks further retries and can
     * turn a buffering timeout into event 1019.
     */
    private boolean endShowMatched = false;

    /**
     * Last values set through invokeParams, kept so the settings are readable and can be
     * reapplied, for example by applyVolume.
     */
    public ZipUploader playState = new ZipUploader();
    /**
     * Strategy number of the retry in progress, 0 when none. It is cleared on -99015 and after
     * flushRetryReport.
     */
    private int retryType = 0;
    /**
     * True from a URL change noticed in notifyUrlChanged until the next core prepare returns.
     */
    private boolean preparing = false;

    // rtc degrade
    private boolean rtcDegradeEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_rtc_degrade_flv_0698", false);
    /**
     * Created only when snapShotManagerEnabled. It wraps the attached container and takes over
     * auto-snapshot display state from the core.
     */
    public SnapshotController snapShotContainer = null;
    private boolean snapShotManagerEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_snap_shot_mangager_0655", false);

    /**
     * Narrow view of this controller (reporter, tag, playing state, properties) given to
     * refreshHandler, which decides in updatePlayModel whether a new model needs a full
     * re-prepare.
     */
    PlayContext playContext = new HostAdapter();
    private RefreshControllerHandler refreshHandler = new RefreshControllerHandler((HostAdapter) playContext);

    /**
     * Passed to the core under obj_invisible_check once playback really starts. If no handler is
     * registered under key 4, the callback is told reporting is off.
     */
    private final ReportTimingHandler timingHandler = new ReportTimingHandler() {
        @Override
        public void setTimingCallback(ReportCallback callback) {
            JsonRequestHandler handlerReportBucketInfo = (JsonRequestHandler) NullSafeOps.safeMapGet(playerHandlers, 4);
            if (handlerReportBucketInfo != null) {
                handlerReportBucketInfo.handle(null, new JsonRequestHandler.ResponseCallback() {
                });
            } else {
                callback.onReportToggle(false);
            }
        }
    };

    /**
     * Main hook for core events. Every bundle gets key_play_index, a few codes update controller
     * state first, and the event is then dispatched to all listeners. Branches that return early
     * swallow the event, which then reaches listeners only if start replays it.
     */
    public final EventMapper eventMapper = new EventMapper() {
        @Override
        public void onEvent(int event, Bundle bundle) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("key_play_index", playIndex);
            // Held back when the core says it is not playing. The bundle is kept, and start sends
            // it later as event 1004.
            if (event == -99032) {
                if (!corePlayer.getParameters(103)
                        .getBoolean("bool_is_playing")) {
                    startPending = true;
                    startPendingBundle = bundle;
                    PlayerLogger.e("InnerPlayController", logTag, "start not called, return");
                    return;
                }
            } else if (event == -99010) {
                stallStartTime = System.currentTimeMillis();
            } else if (event == -99011) {
                if (stallStartTime > 0) {
                    stallEndTime = System.currentTimeMillis();
                }
                stallStartTime = 0;
            } else if (event == -99015) {
                RetryTracker retryHandler = getRetryStrategy(retryType);
                if (retryHandler != null) {
                    retryHandler.pauseTimer();
                }

                retryType = 0;
            } else if (event == -99075) {
                // With the feature switch supported, an unsupported business id pair stops
                // playback here and shows a message instead of reporting the start.
                if (FeatureSwitchShell.getInstance().isSupported() &&
                        !BusinessInfoUtils.isSupportedBusinessInfo(bizInfo.getBizType(), bizInfo.getBizId())) {
                    InnerPlayController.this.stop();
                    AVCommonShell.getInstance().setMode("播放器未设置或错误设置biz" +
                            "Id/subBizId，debug下停止播放，有疑问联系播放器sdk");
                    return;
                }

                // Read before the bookkeeping below, so really_start and its duration are recorded
                // even when the event itself is held back for start to replay.
                boolean isStop = !corePlayer.getParameters(103)
                        .getBoolean("bool_is_playing");

                reallyStarted = true;
                stallStartTime = 0;
                stallEndTime = 0;
                reportMem2();
                setReportFloat("really_start", 1f);
                // Recorded once per play, since a negative value means not yet set. Example:
                // long_really_start 5200 and startElapsed 5000 give 200; a negative difference is
                // stored as 0.
                if (reportCollector.getFloat("fst_really_start_dur") < 0) {
                    long dur = bundle.getLong("long_really_start")
                            - startElapsed;
                    setReportFloat("fst_really_start_dur",
                            dur >= 0 ? (float) dur : 0f);
                }
                if (isStop) {
                    notStartedBundle = bundle;
                    PlayerLogger.e("InnerPlayController", logTag, "not in start state, return");
                    return;
                }

                corePlayer.invokeParams(222, new ParameterImpl()
                        .setObject("obj_invisible_check", timingHandler));
                // Closes the -99010 that start sent while the core was still preparing. The result
                // flag is only added behind its own switch.
                if (pendingStartFlag) {
                    Bundle bufferEndBundle = null;
                    if (InnerPlayerGreyUtil.isABWithMemCache("ab_player_fix_live_load_6950", false)) {
                        bufferEndBundle = new Bundle();
                        bufferEndBundle.putInt("int_buffer_end_result", 1);
                    }
                    dispatchPlayerEvent(-99011, bufferEndBundle);
                    pendingStartFlag = false;
                }
            } else if (event == -99076) {
                // Swaps logTag to include the core player address, so logs from this controller
                // and its core can be matched.
                final String addr = corePlayer.getParameters(107)
                        .getString("str_get_core_player_addr");
                logTag = NullSafeOps.safeObjectHashCode(InnerPlayController.this) + "@" + addr;
            } else if (event == -99078) {
                corePrepareCount++;
            } else if (event == -99079) {
                // Async result events for each command all go through reportAsyncResult, whose
                // rules decide whether an earlier value is kept.
                int retCode = bundle.getInt("int_prepare_ret");
                PlayerLogger.i("InnerPlayController", logTag, "prepare async result is: " + retCode);
                reportAsyncResult("prepare_result", retCode);
            } else if (event == -99080) {
                int retCode = bundle.getInt("int_start_ret");
                PlayerLogger.i("InnerPlayController", logTag, "start async result is: " + retCode);
                reportAsyncResult("start_result", retCode);
            } else if (event == -99081) {
                int retCode = bundle.getInt("int_pause_ret");
                PlayerLogger.i("InnerPlayController", logTag, "pause async result is: " + retCode);
                reportAsyncResult("pause_result", retCode);
            } else if (event == -99082) {
                int retCode = bundle.getInt("int_stop_ret");
                PlayerLogger.i("InnerPlayController", logTag, "stop async result is: " + retCode);
                reportAsyncResult("stop_result", retCode);
            } else if (event == -99083) {
                int retCode = bundle.getInt("int_seek_to_ret");
                PlayerLogger.i("InnerPlayController", logTag, "seekTo async result is: " + retCode);
                reportAsyncResult("seek_to_result", retCode);
            } else if (event == -99085) {
                int retCode = bundle.getInt("int_release_ret");
                PlayerLogger.i("InnerPlayController", logTag, "start async result is: " + retCode);
                reportAsyncResult("release_result", retCode);
            } else if (event == -99071) {
                // First-frame time is measured from prepareStartTime, set with elapsedRealtime in
                // preparePlayModel.
                final long displayRealTime = bundle.getLong(
                        "long_display_real_time");
                reportFirstVideoFrame(displayRealTime, prepareStartTime);
            } else if (event == -99005) {

                bundle.putInt("pause_reason", pauseReason);
            } else if (event == -99007) {

                bundle.putInt("stop_reason", stopReason);
            }
            dispatchPlayerEvent(event, bundle);
            // Two codes are dispatched but not logged.
            if (event != -99019 && event != -99099) {
                PlayerLogger.i("InnerPlayController", logTag, "dispatchEventListener: " + event
                        + " " + bundle);
            }
        }
    };

    /**
     * Handles core errors. It tries the 403, etag and live strategies in that order, and the first
     * one that accepts consumes the error. Only when none does is extra_code recorded and the
     * error sent to listeners.
     */
    public final ErrorEventListener errorEventListener = new ErrorEventListener() {
        private boolean tryLiveRetry(int code, Bundle bundle) {
            // Live streams only, and never while paused, stopped or releasing. When enabled, rtc
            // degrade is tried before the live error handler.
            if (!isOperationAllowed(Scope.ONLY_LIVE)) {
                return false;
            }
            if (rtcDegradeEnabled) {
                if (tryRtcRetry(code, bundle)) {
                    getReporter().setFloatReportData("retry_play", 1f);
                    return true;
                }
            }

            if (retryRefactorEnabled) {
                return liveErrorHandler != null && liveErrorHandler.tryRetryOnError(code, bundle);
            }
            return liveErrorHandler != null && liveErrorHandler.shouldRetry(code, bundle);
        }

        private boolean tryEtagRetry(int code, Bundle bundle) {

            // Etag retry applies only to non-live streams. Success marks retry type 1 so later
            // timers and reports point at this strategy.
            if (!isOperationAllowed(Scope.ONLY_VIDEO)) {
                return false;
            }
            if (etagRetry.retry(code, bundle)) {
                retryType = 1;

                return true;
            }
            return false;
        }

        private boolean tryHttpForbiddenRetry(final int errorCode,
                                              final Bundle extras) {
            if (!isOperationAllowed(Scope.ONLY_VIDEO)) {
                return false;
            }
            // The runnable lets the strategy send the same code and extras back through the whole
            // onError chain.
            if (err403Retry.retry(errorCode, extras, new Runnable() {
                @Override
                public void run() {
                    InnerPlayController.this.errorEventListener.onError(errorCode,
                            extras);
                }
            })) {
                getReporter().setFloatReportData("retry_play", 1f);
                return true;
            }

            return false;
        }

        private boolean tryRtcRetry(int code, Bundle bundle) {
            // An ended room (end-show match) rejects the rtc degrade retry before the strategy is
            // consulted.
            if (!isRetryAllowed()) {
                return false;
            }
            if (rtcDegradeRetry.retry(code, playData, bundle)) {
                retryType = 11;
                return true;
            }
            return false;
        }

        @Override
        public void onError(int code, Bundle bundle) {
            if (null == bundle) {
                bundle = new Bundle();
            }

            bundle.putInt("key_play_index", playIndex);
            PlayerLogger.e("InnerPlayController", logTag, "onErrorEvent, errorCode: " + code + " extra: " + bundle);
            // Stops the timer of any retry in progress before choosing a new strategy, so its cost
            // covers only the time until this error.
            RetryTracker retryHandler = getRetryStrategy(retryType);
            if (retryHandler != null) {
                retryHandler.pauseTimer();
            }

            if (tryHttpForbiddenRetry(code, bundle)) {
                getReporter().setFloatReportData("retry_play", 1f);
                return;
            }

            if (tryEtagRetry(code, bundle)) {
                getReporter().setFloatReportData("retry_play", 1f);
                return;
            }

            if (tryLiveRetry(code, bundle)) {
                PlayerLogger.i("InnerPlayController", logTag, "LiveErrorHandler will handle this, do not throw to biz");
                return;
            }

            // Bundle.getInt returns 0 when extra_code is absent, so a missing extra is reported as
            // 0.
            setReportFloat("error_code",
                    bundle.getInt("extra_code"));
            setReportStr("error_code_str",
                    bundle.getInt("extra_code") + "");
            dispatchErrorEvent(code, bundle);
        }
    };

    /**
     * Handles core exception info. Nothing is done once the player is stopped or releasing.
     * Decoder codes go to the HEVC strategy or are escalated as errors, -56003 to the buffering
     * strategy, and -56004 to the latency strategy.
     */
    public final InfoEventListener infoEventListener = new InfoEventListener() {
        @Override
        public void onInfo(int code, int extra, Bundle bundle) {
            if (null == bundle) {
                bundle = new Bundle();
            }

            bundle.putInt("key_play_index", playIndex);
            PlayerLogger.e("InnerPlayController", logTag, "onExceptionEvent " + code + " extra: " + extra + " bundle: " + bundle);

            boolean stopOrReleased = getProperty(1064).getBoolean("bool_is_stop") ||
                    getProperty(1025).getBoolean("bool_has_releasing");
            if (!stopOrReleased) {
                // A missing decoder is only handled here for live streams. The two other codes are
                // handled for any stream.
                if (code == -55001 ||
                        (isLiveStream() && code == PlayerExceptionCode.EXCEPTION_VIDEO_NOT_FOUND_DECODER) ||
                        code == -55002) {
                    if (shouldRetryHevc(code, extra)) {
                        retryType = 5;
                        getReporter().setFloatReportData("retry_play", 1f);
                    } else {
                        // When the HEVC strategy declines, the code is turned into an error and
                        // goes through the full error retry chain.
                        InnerPlayController.this.errorEventListener.onError(code, bundle);
                    }
                } else if (code == -56003) {
                    if (shouldRetryLive()) {
                        retryType = 4;
                        getReporter().setFloatReportData("retry_play", 1f);
                    } else if (isEndShowRetryRejected()) {
                        submitPlayerEvent(1019, null);
                    }
                } else if (code == -56004) {
                    if (shouldRetryHighLatency(extra)) {
                        retryType = 6;
                        getReporter().setFloatReportData("retry_play", 1f);
                    }
                }
            }
        }
    };

    /**
     * Forwards core data callbacks: first the single data listener, then playListeners, then
     * internalPlayListeners, each with key_play_index added.
     */
    public final DataEventListener dataEventListener = new DataEventListener() {
        @Override
        public void onData(int dataCode, byte[] bytes, Bundle bundle) {
            if (null == bundle) {
                bundle = new Bundle();
            }

            bundle.putInt("key_play_index", playIndex);
            if (null != playDataListener) {
                listenerDispatcher.dispatchData(playDataListener, null, dataCode, bytes, bundle);
            }

            for (PlayCallbackAdapter listener : playListeners) {
                listenerDispatcher.dispatchData(null, listener, dataCode, bytes, bundle);
            }

            for (PlayCallbackAdapter listener : internalPlayListeners) {
                listenerDispatcher.dispatchData(null, listener, dataCode, bytes, bundle);
            }
        }

    };

    public PlayerSession corePlayer;


    /**
     * This constructor increases the controller count, and release decreases it.
     */
    public InnerPlayController(Context context, EGLContext eglShareContext) {
        // t_pc_init covers core creation and initComponents. first_init_dur is written only by the
        // first controller in the process.
        long beginTimeStamp = System.currentTimeMillis();
        if (0 == firstPlayTime) {
            firstPlayTime = beginTimeStamp;
        }

        PlayerLogger.i("InnerPlayController", logTag, "construct called eglShareContext");

        corePlayer = new PlayerSession(context, null, eglShareContext);
        initComponents();
        getReporter().setFloatReportData("t_pc_init",
                System.currentTimeMillis() - beginTimeStamp);
        if (!firstInitDone) {
            firstInitDone = true;
            getReporter().setFloatReportData("first_init_dur",
                    System.currentTimeMillis() - beginTimeStamp);
        }
        // Every constructor increments the controller count, matched by the decrement at the start
        // of release.
        getReporter().increasePlayControllerCount();
    }

    public InnerPlayController(Context context, boolean renderFlag) {
        long beginTimeStamp = System.currentTimeMillis();
        if (0 == firstPlayTime) {
            firstPlayTime = beginTimeStamp;
        }

        PlayerLogger.i("InnerPlayController", logTag, "construct called");

        // Same set-up as the EGL constructor, but the core is built with renderFlag instead of a
        // shared EGL context.
        corePlayer = new PlayerSession(context, renderFlag);
        initComponents();
        getReporter().setFloatReportData("t_pc_init",
                System.currentTimeMillis() - beginTimeStamp);
        if (!firstInitDone) {
            firstInitDone = true;
            getReporter().setFloatReportData("first_init_dur",
                    System.currentTimeMillis() - beginTimeStamp);
        }
        getReporter().increasePlayControllerCount();
    }

    /**
     * Clears counts and costs of every strategy. prepareInternal calls it only on a real prepare
     * that replaces an earlier model, after that model's retry report was flushed.
     */
    private void resetRetries() {
        ((RetryTracker) bufferingRetry).reset();
        ((RetryTracker) hevcRetry).reset();
        ((RetryTracker) latencyRetry).reset();
        ((RetryTracker) err403Retry).reset();
        ((RetryTracker) etagRetry).reset();
        if (liveErrorHandler != null) {
            liveErrorHandler.reset();
        }
        ((RetryTracker) rtcDegradeRetry).reset();
    }


    /**
     * Events reach playListeners, then internalPlayListeners, then the single event listener.
     * Errors go in a different order, single listener first.
     */
    private void dispatchPlayerEvent(int event, Bundle bundle) {
        for (PlayCallbackAdapter listener : playListeners) {
            listenerDispatcher.dispatchEvent(null, listener, event, bundle, true);
        }

        for (PlayCallbackAdapter listener : internalPlayListeners) {
            listenerDispatcher.dispatchEvent(null, listener, event, bundle, false);
        }
        IPlayEventListener listener = playEventListener;
        if (null != listener) {
            listenerDispatcher.dispatchEvent(listener, null, event, bundle, true);
        }
    }

    /**
     * The final retry report is flushed only when a single error listener is set. That ends the
     * play's report at the moment the error reaches the business.
     */
    private void dispatchErrorEvent(int errorCode, Bundle bundle) {
        IPlayErrorListener errorListener = playErrorListener;
        if (null != errorListener) {
            listenerDispatcher.dispatchError(errorListener, null, errorCode, bundle);
            flushRetryReport();
        }

        for (PlayCallbackAdapter listener : playListeners) {
            listenerDispatcher.dispatchError(null, listener, errorCode, bundle);
        }

        for (PlayCallbackAdapter listener : internalPlayListeners) {
            listenerDispatcher.dispatchError(null, listener, errorCode, bundle);
        }
    }

    /**
     * Without the retry refactor, scope is ignored. With it, ONLY_VIDEO rejects live streams and
     * ONLY_LIVE rejects non-live ones. In all cases the answer is no while paused, stopped or
     * releasing. Example: a playing live stream asked with ONLY_VIDEO is allowed with the refactor
     * off but refused with it on.
     */
    private boolean isOperationAllowed(Scope scope) {
        if (retryRefactorEnabled) {
            switch (scope) {
                case ONLY_VIDEO:
                    if (isLiveStream()) {
                        return false;
                    }
                    break;
                case ONLY_LIVE:
                    if (!isLiveStream()) {
                        return false;
                    }
                case ALL:
                default:
                    break;
            }
        }
        boolean isPause = getProperty(1058).getBoolean("bool_is_pause");
        boolean isStop = getProperty(1064).getBoolean("bool_is_stop");
        boolean isReleasing = getProperty(1025).getBoolean("bool_has_releasing");
        return !(isPause || isStop || isReleasing);
    }


    /**
     * A buffering timeout is retried only for live streams that are running and not in an ended
     * room.
     */
    private boolean shouldRetryLive() {
        if (!isOperationAllowed(Scope.ONLY_LIVE)) {
            return false;
        }
        if (!isRetryAllowed()) {
            return false;
        }
        return bufferingRetry.retry(playData);
    }

    /**
     * HEVC retry needs no stream type, only a player that is not paused, stopped or releasing.
     */
    private boolean shouldRetryHevc(int code, int extra) {

        if (!isOperationAllowed(Scope.ALL)) {
            return false;
        }
        return hevcRetry.retry(playData, code, extra);
    }

    private boolean shouldRetryHighLatency(int ts) {
        if (!isOperationAllowed(Scope.ONLY_LIVE)) {
            return false;
        }
        return latencyRetry.retry(playData, ts, lastStartTime);
    }

    /**
     * Ids from the play info take precedence unless its businessId is the literal "UNSET", in
     * which case the ids set on bizInfo are checked instead. The check only reports and never
     * blocks the prepare.
     */
    private void checkBizInfo(PlayInfo playModel) {
        if (!TextUtils.equals(playModel.getBusinessId(), "UNSET")) {
            if (!BusinessInfoUtils.isSupportedBusinessInfo(playModel.getBusinessId(),
                    playModel.getSubBusinessId())) {
                reportIllegalBizInfo(playModel.getBusinessId(), playModel.getSubBusinessId());
            }
        } else {
            if (!BusinessInfoUtils.isSupportedBusinessInfo(bizInfo.getBizType(), bizInfo.getBizId())) {
                reportIllegalBizInfo(bizInfo.getBizType(), bizInfo.getBizId());
            }
        }

    }

    /**
     * Sends event 1020 and records the pair as "bid.sbid" with "*" for a missing part; for example
     * null and "feed" give "*.feed". Under the feature switch it also shows a message, and for a
     * missing id it schedules a UI task five seconds later.
     */
    private void reportIllegalBizInfo(String bId, String sbId) {
        dispatchPlayerEvent(1020, new Bundle());
        String bid = null == bId
                ? "*" : bId;
        String sbid = null == sbId
                ? "*" : sbId;

        String pair = bid + "." + sbid;
        getReporter().setStrReportData("illegal_biz",
                pair);
        PlayerLogger.i("InnerPlayController", logTag, "ilegal business info: " + pair);
        if (FeatureSwitchShell.getInstance().isSupported()) {
            if (bId == null || sbId == null) {
                AVCommonShell.getInstance().setMode("播放器businessId或subBusinessId未设置，app将在5s后崩溃，有疑问联系播放器sdk");
                ThreadManagerShell.getInstance().uiTaskDelay("InnerPlayController#handleWithIlegalBusinessInfo", new Runnable() {
                    @Override
                    public void run() {
                        if (!AVCommonShell.getInstance().isInitialized()) {
                            // deliberately crash while the business info is still missing
                            int crashValue = 1 / 0;
                        }
                    }
                }, 5000L);
            } else {
                AVCommonShell.getInstance().setMode("播放器businessId或subBusinessId不合" +
                        "法，有疑问联系播放器sdk");
            }
        }
    }


    /**
     * With the snapshot manager on, the core renders into the container returned by the snapshot
     * controller rather than the caller's container.
     */
    private void attachContainer2(ViewGroup container) {
        if (snapShotManagerEnabled && snapShotContainer != null) {
            container = snapShotContainer.attachContainer(container);
            PlayerLogger.i("InnerPlayController", logTag, "attachcontainer with snapshotcontainer");
        }
        corePlayer.attachContainer(container);
    }


    /**
     * Shared by preparePlayModel (isReal true) and internal re-prepares (isReal false). playData
     * is always rebuilt first, then a real prepare of the same URL while preparing or playing
     * stops there with 103 unless forcePrepare is set. A local audio file gives 102; otherwise the
     * core is configured and prepared. The finally block reports the code, or -999 if an exception
     * left it unset.
     */
    private int prepareInternal(PlayInfo playInfo, boolean isReal) {
        int ret = -999;
        try {
            prepareTime = System.currentTimeMillis();
            if (firstPrepareTime == 0) {
                firstPrepareTime = prepareTime;
            }
            PlayerLogger.i("InnerPlayController", logTag, "prepare called external is " + isReal);
            PlayerLogger.i("InnerPlayController", logTag, "prepare playModel is:" + playInfo);
            // The cache rewrite happens before updatePlayData, so URL change detection and
            // playModel both see the cached URL.
            if (needCheckLocalPath) {
                playInfo = VideoCacheUtils.withCachedPlayUrl(playInfo);
            }

            boolean playModelExists = playModel != null;

            // Must come before the state checks: it rebuilds playData and, when the URL changed,
            // marks the core URL as updated and sets preparing.
            boolean urlChanged = updatePlayData(playInfo, false);
            boolean prepareStarted = corePlayer.getParameters(103).getBoolean("bool_is_prepare");
            boolean playing = corePlayer.getParameters(103).getBoolean("bool_is_playing");

            if (!urlChanged && (prepareStarted || playing) && !forcePrepare && isReal) {
                PlayerLogger.i("InnerPlayController", logTag, "prepare same url while preparing or playing, return.");
                ret = 103;
                return 103;
            }
            if (isReal) {
                if (playModelExists) {
                    // When a previous model exists, its report is completed and flushed and all
                    // retry state cleared, so the new play starts from zero.
                    startReport();
                    flushRetryReport();
                    flushReport();
                    resetRetries();
                    resetPrepareCount();
                }

                setReportTime("stat_prepare", System.currentTimeMillis());
            }
            // Needs the playData just built, because it decides from the picked URL whether the
            // audio file player replaces the core.
            createAudioFilePlayer();

            if (null != audioFilePlayer) {
                initAudioFilePlayer();
                ret = 102;
            } else {
                // Falls back to the raw play info only when playData is missing.
                playModel = null != playData ? playData.getPlayModel() : playInfo;
                setupPlayer(playInfo);
                ret = doPrepare();
                if (endShowRetryEnabled) {
                    endShowMatched = false;
                }
            }
            // Done after every prepare, so start, pending-start and forcePrepare state never carry
            // over to the next play.
            resetPlayState();
            reportPlayInfo();
            if (!firstPrepareDone) {
                firstPrepareDone = true;
                getReporter().setFloatReportData("first_prepare_dur",
                        System.currentTimeMillis() - prepareTime);
            }

            getReporter().setFloatReportData("t_pc_prepare",
                    System.currentTimeMillis() - prepareTime);
        } finally {
            reportAsyncResult("prepare_result", ret);
        }

        return ret;
    }

    /**
     * Adds the candidate bitstreams as child data sources for adaptive bitrate. This only happens
     * for live streams with ABR on, when the current stream was not chosen by the user and has a
     * positive bitrate. An empty or null candidate list leaves the children unchanged.
     */
    private void fillBitStreamList(DataSource atomicDataSource) {
        if (abrEnabled && playData != null &&
                isLiveStream()) {
            BitStream bs = currentBitStream;
            if (bs != null && !bs.isUserSelected() && bs.getBitrate() > 0) {
                List<DataSource> bitStreamList = new ArrayList<>();
                List<BitStream> bitStreams = playData.getCandidateBitStreams();
                if (bitStreams != null && NullSafeOps.safeListSize(bitStreams) > 0) {
                    for (int i = 0; i < NullSafeOps.safeListSize(bitStreams); i++) {
                        DataSource dataSource =
                                new DataSource(NullSafeOps.safeListGet(bitStreams, i).getPlayUrl());
                        dataSource.setBitrate(NullSafeOps.safeListGet(bitStreams, i).getBitrate());
                        dataSource.setGear(NullSafeOps.safeListGet(bitStreams, i).getGear());
                        bitStreamList.add(dataSource);
                    }
                    atomicDataSource.setChildren(bitStreamList);
                }
            }
        }
    }

    /**
     * Always discards the previous audio file player. A new one is made only when the picked URL
     * is a playable file, so switching to a network stream returns control to the core.
     */
    private void createAudioFilePlayer() {
        if (null != audioFilePlayer) {
            audioFilePlayer.stop();
            audioFilePlayer = null;
        }

        BitStream bs = getCurrentBitStream();
        if (bs != null && AudioEngineProxy.isPlayableFile(bs.getPlayUrl())) {
            PlayerLogger.i("InnerPlayController", logTag, "new AEAudioFilePlayer");
            audioFilePlayer = new AudioEngineProxy();
            audioFilePlayer.setErrorListener(audioErrorListener);
            audioFilePlayer.setStartListener(audioStartListener);
        }
    }

    /**
     * 初始化 AudioFilePlayer
     */
    private void initAudioFilePlayer() {
        // Opens the picked bitstream with the current loop setting. The result is only logged, so
        // a failure shows up later through the error listener.
        BitStream bs = playData.getPickedBitStream();
        if (null != bs) {
            int result = audioFilePlayer.openFile(bs.getPlayUrl(), loopEnabled);
            PlayerLogger.i("InnerPlayController", logTag, "initWithFilePath result: " + result);
        }
    }

    /**
     * A new stream URL resets the live error handler, so retry counts from one stream do not limit
     * the next.
     */
    private void handleStreamChange(BitStream previousBitStream, BitStream currentBitStream) {
        if (!isSameUrl(previousBitStream, currentBitStream)) {
            if (currentBitStream != null) {
                if (liveErrorHandler != null) {
                    liveErrorHandler.reset();
                }
            }
        }
    }

    /**
     * Only a change between two known URLs notifies the core (code 202). A first play from no
     * bitstream does not.
     */
    private void notifyUrlChanged(BitStream previousBitStream, BitStream currentBitStream) {
        if (previousBitStream != null && currentBitStream != null && !TextUtils.equals(previousBitStream.getPlayUrl(), currentBitStream.getPlayUrl())) {
            corePlayer.invokeParams(
                    202,
                    new ParameterImpl().setBoolean("bool_set_url_updated", true)
            );
            setPreparing(true);
        }
    }

    /**
     * False when either side is null. So updatePlayData reports a change on the first play, when
     * there was no previous bitstream.
     */
    private boolean isSameUrl(BitStream pre, BitStream cur) {
        return pre != null && cur != null && TextUtils.equals(pre.getPlayUrl(), cur.getPlayUrl());
    }


    /**
     * Builds play options from the data source already set on the core, so it must run after
     * setupPlayerDataSource, as setupPlayer orders it. webrtc URLs get a session id and a
     * controller handle, and every source gets business, scenario, page and source options.
     */
    private void applyDataSourceOptions() {
        DataSource dataSource = corePlayer.getPlayerState().getDataSource();
        if (dataSource != null && dataSource.getUri() != null) {
            String originUrl = dataSource.getOriginUrl();
            if (!TextUtils.isEmpty(originUrl) && originUrl.startsWith("webrtc://")) {
                // Reuses the play id already reported, or creates one, so the rtc session and the
                // report share the same id.
                String playId = getReporter().getStringReportVal("play_id");
                if (TextUtils.isEmpty(playId)) {
                    playId = IPlayerReporter.getPlayId();
                }
                addPlayOption(new PlayerOption("rtc_live_session_id", 1,
                        playId));

                addPlayOption(new PlayerOption("rtc_live_controller_handle", 1,
                        Long.valueOf(AVCommonShell.getInstance().getLongValue(TronRtcLivePlay.getApiLevel()))
                ));
            }
            addPlayOption(new PlayerOption("biz_id", 4,
                    bizInfo.getBizType()));
            addPlayOption(new PlayerOption("sub_biz_id", 4,
                    bizInfo.getBizId()));
            addPlayOption(new PlayerOption("play_scenario", 4,
                    Long.valueOf(bizInfo.getMode())));
            addPlayOption(new PlayerOption("page_from", 4,
                    dataSource.getPlayerPageFrom()));
            if (playModel != null && playModel.getRecommendInfo() != null) {
                addPlayOption(new PlayerOption("recommend_info", 1,
                        playModel.getRecommendInfo()));
            }

            if (TronNapApi.isTronNapLoaded() && playData != null && playData.getPickedBitStream() != null) {
                BitStream bitStream = playData.getPickedBitStream();
                String infoHash = bitStream.getInfoHash();
                if (infoHash != null) {
                    addPlayOption(new PlayerOption("info_hash",
                            1, infoHash));
                    addPlayOption(new PlayerOption("file_size",
                            1, Long.valueOf(bitStream.getFileSize())));
                    addPlayOption(new PlayerOption("piece_len",
                            1, Float.valueOf(bitStream.getPieceLen())));
                }
            }
            if (dataSource.isNeedCacheUrl()) {
                addPlayOption(new PlayerOption("use_cache", 4,
                        Long.valueOf(1L)));
            }
            addPlayOption(new PlayerOption("data_source", 4,
                    dataSource.getOriginUrl()));
            // http and https URIs are parsed again from their string form before the scheme is
            // read.
            Uri uri = dataSource.getUri();
            if (URLUtil.isHttpsUrl(dataSource.getUri().toString()) || URLUtil.isHttpUrl(dataSource.getUri().toString())) {
                uri = Uri.parse(dataSource.getUri().toString());
            }
            String protocol = uri.getScheme();
            if (!NullSafeOps.safeStringEquals("file", protocol) && !(NullSafeOps.safeStringEquals
                    ("content",
                            protocol) && NullSafeOps.safeStringEquals("settings", uri.getAuthority()))) {
                addPlayOption(new PlayerOption("user_agent", 1,
                        PlayerNetManager.getInstance().getUserAgent()));
            }
            addPlayOption(new PlayerOption("protocol_whitelist", 1,
                    "async,cache,crypto,file,http,https,tronhttphook,troninject,tronlivehook,tronlongurl,tronsegment,trontcphook,pipe,rtp,tcp,tls,udp,tronurlhook,data,trontcp,tronio,xtls,ahttps,cohen,hcmix,multiple"));

            // Same conditions as fillBitStreamList, plus rtc must not be in use.
            if (abrEnabled && playData != null && !playData.isRtcEnabled() && isLiveStream() &&
                    currentBitStream != null && !currentBitStream.isUserSelected() && currentBitStream.getBitrate() > 0) {
                PlayerLogger.i("InnerPlayController", logTag, "set enable_abr option");
                addPlayOption(new PlayerOption("enable_abr",
                        4, Long.valueOf(1L)));
            }
        }
    }

    /**
     * 是否设置快开
     */
    private void applyFastOpen(PlayInfo playInfo) {
        setFastOpen(playInfo.isFastOpenUrl());
    }

    /**
     * Stats pending in playData go into reportCollector before the core prepares and into the core
     * reporter afterwards, which also clears them. That order must stay.
     */
    private int doPrepare() {
        collectReportData();
        int ret = corePlayer.prepare();
        setPreparing(false);
        reportPlayId();
        applyReportData();
        // Prepare result is recorded here as well as in prepareInternal's finally. A negative code
        // flushes the retry report each time.
        reportAsyncResult("prepare_result", ret);
        return ret;
    }

    /**
     * Copies the rtc session id chosen in applyDataSourceOptions into play_id, so only webrtc
     * sources change it.
     */
    private void reportPlayId() {
        PlayerOption option = (PlayerOption) NullSafeOps.safeMapGet(playOptions,
                "rtc_live_session_id");
        if (option != null) {
            String value = option.stringVal;
            getReporter().setStrReportData("play_id", value);
        }
    }

    private void startReport() {
        reportCollector.fillPlayerInfo(this);
    }

    private void flushReport() {
        reportCollector.reset();
    }

    /**
     * Ends a play's report. It records the retry type in progress and stops its timer, then the
     * count and cost of every strategy that retried. It then adds core prepare count and timeout
     * corrections, emits the report and clears retryType and the reporter's play data. It runs on
     * stop, release, prepare failure, errors delivered to the business and real re-prepares.
     */
    private void flushRetryReport() {
        if (retryType != 0) {
            reportCollector.putFloat("quit_retry_type", retryType);
            RetryTracker retryHandler = getRetryStrategy(retryType);
            if (retryHandler != null) {
                retryHandler.pauseTimer();
            }
        }

        if (((RetryTracker) bufferingRetry).getRetryCount() != 0) {
            reportCollector.putFloat(
                    "retry_buffering_timeout_count", ((RetryTracker) bufferingRetry).getRetryCount());
            reportCollector.putFloat(
                    "retry_buffering_timeout_cost", ((RetryTracker) bufferingRetry).getTotalTime());
        }

        if (((RetryTracker) hevcRetry).getRetryCount() != 0) {
            reportCollector.putFloat(
                    "retry_hevc_exception_count", ((RetryTracker) hevcRetry).getRetryCount());
            reportCollector.putFloat(
                    "retry_hevc_exception_cost", ((RetryTracker) hevcRetry).getTotalTime());
        }

        if (((RetryTracker) latencyRetry).getRetryCount() != 0) {
            reportCollector.putFloat(
                    "retry_high_latency_count", ((RetryTracker) latencyRetry).getRetryCount());
            reportCollector.putFloat(
                    "retry_high_latency_cost", ((RetryTracker) latencyRetry).getTotalTime());
        }

        if (((RetryTracker) err403Retry).getRetryCount() != 0) {
            reportCollector.putFloat(
                    "retry_err_403_count", ((RetryTracker) err403Retry).getRetryCount());
            reportCollector.putFloat(
                    "retry_err_403_cost", ((RetryTracker) err403Retry).getTotalTime());
        }

        if (((RetryTracker) etagRetry).getRetryCount() != 0) {
            reportCollector.putFloat(
                    "retry_err_etag_count", ((RetryTracker) etagRetry).getRetryCount());
            reportCollector.putFloat(
                    "retry_err_etag_cost", ((RetryTracker) etagRetry).getTotalTime());
        }
        if (liveErrorHandler != null && liveErrorHandler.getRetryCount() != 0) {
            reportCollector.putFloat(
                    "retry_live_error_count", liveErrorHandler.getRetryCount());
            reportCollector.putFloat(
                    "retry_live_error_cost", liveErrorHandler.getTotalTime());
        }

        if (((RetryTracker) rtcDegradeRetry).getRetryCount() != 0) {
            reportCollector.putFloat(
                    "retry_rtc_degrade_count", ((RetryTracker) rtcDegradeRetry).getRetryCount());
            reportCollector.putFloat("retry_rtc_degrade_cost",
                    ((RetryTracker) rtcDegradeRetry).getTotalTime());
        }
        // total prepare count
        reportCollector.putFloat(
                "core_player_prepare_count", corePrepareCount);
        // Marks a play whose info did not match its show id, as tracked by bizInfo.
        if (bizInfo.isPlayInfoUnmatchedShowId()) {
            reportCollector.putFloat(
                    "playinfo_unmatched_showid", 1f);
        }
        reportPrepareTimings();
        reportCollector.reportFinal();
        retryType = 0;
        getReporter().resetPlayData();
    }

    /**
     * 异步结果超过超时时间仍未返回时标记为超时
     */
    private void reportPrepareTimings() {
        long now = System.currentTimeMillis();
        reportTimeoutResult("prepare_result", prepareTime, now);
        reportTimeoutResult("start_result", startTime, now);
        reportTimeoutResult("seek_to_result", seekTime, now);
        reportTimeoutResult("pause_result", pauseTime, now);
    }

    /**
     * A result equal to exactly 1 and older than asyncTimeoutMs becomes -997. Example: prepare
     * called at 10000, now 11500 and timeout 1000 give 1500 > 1000, so -997.
     */
    private void reportTimeoutResult(String type, long start, long now) {
        boolean cond1 = reportCollector.getFloat(type) == 1.0F;
        if (cond1 && now - start > asyncTimeoutMs) {
            reportCollector.putFloat(type, -997.0F);
        }
    }

    /**
     * The event, error, info and data listeners are registered with the core here.
     * VolumeManager keeps a reference until release unregisters it.
     */
    private void initComponents() {
        // bizInfo must exist before optionApplier, which shares it, and before any listener can
        // call into it.
        bizInfo = new PlayControlState();
        listenerDispatcher = new PlayListenerHandler();
        optionApplier = new PlayOptionApplier(bizInfo);

        corePlayer.setPlayerEventListener(eventMapper);

        corePlayer.setErrorEventListener(errorEventListener);

        corePlayer.setPlayerDataListener(dataEventListener);
        corePlayer.setExceptionEventListener(infoEventListener);

        reportCollector = new PlayerControllerReporter();
        backgroundChecker = new BackgroundPlayChecker(this, getReporter());
        // The HEVC strategy is created here, after the core, unlike the other strategies in field
        // initialisers.
        hevcRetry = new MediaCodecExceptionManager(this);
        backgroundHelper = new ControllerListener(this);
        VolumeManager.getInstance().addListener(this);
        if (snapShotManagerEnabled) {
            snapShotContainer = new SnapshotController(this);
        }
    }


    /**
     * Codes with no strategy (0, 3, 8, 9, 10 and others) return null, and every caller checks for
     * that before pausing a timer.
     */
    private RetryTracker getRetryStrategy(int retryType) {
        switch (retryType) {
            case 1:
                return (RetryTracker) etagRetry;
            case 2:
                return (RetryTracker) err403Retry;
            case 4:
                return (RetryTracker) bufferingRetry;
            case 5:
                return (RetryTracker) hevcRetry;
            case 6:
                return (RetryTracker) latencyRetry;
            case 7:
                if (liveErrorHandler != null) {
                    return liveErrorHandler;
                }
                // without a live error handler, falls back to the rtc degrade retry
            case 11:
                return (RetryTracker) rtcDegradeRetry;
            default:
                return null;
        }

    }

    /**
     * Moves playData's stats into the core reporter and clears them, so collectReportData must
     * read them before this runs.
     */
    private void applyReportData() {
        if (null != playData) {
            for (Map.Entry<String, Float> item : playData.getFloatStats().entrySet()) {
                getReporter().setFloatReportData(item.getKey(),
                        UnboxGuard.unboxFloat(item.getValue()));
            }

            for (Map.Entry<String, String> item : playData.getStringStats().entrySet()) {
                getReporter().setStrReportData(item.getKey(), item.getValue());
            }

            playData.clearStats();
        }
    }

    /**
     * Copies general and picked-stream stats into reportCollector without clearing them;
     * applyReportData clears them after the prepare.
     */
    private void collectReportData() {
        if (null != playData) {
            Map<String, Float> reportDataMaps = playData.getPickedFloatStats();
            Map<String, String> reportStrDataMaps = playData.getPickedStringStats();
            for (Map.Entry<String, Float> item : playData.getFloatStats().entrySet()) {
                reportCollector.putFloat(item.getKey(),
                        UnboxGuard.unboxFloat(item.getValue()));
            }

            for (Map.Entry<String, Float> item : reportDataMaps.entrySet()) {
                reportCollector.putFloat(item.getKey(),
                        UnboxGuard.unboxFloat(item.getValue()));
                PlayerLogger.i("InnerPlayController", logTag, "addReportData: " + item.getKey() + " " + item.getValue());
            }

            for (Map.Entry<String, String> item : reportStrDataMaps.entrySet()) {
                reportCollector.putString(item.getKey(), item.getValue());
                PlayerLogger.i("InnerPlayController", logTag, "addReportStrData: " + item.getKey() + " " + item.getValue());
            }
        }
    }

    private void reportMem2() {
        if (memReportEnabled) {
            getReporter().reportMem();
        }

    }

    private void stopReportMem2() {
        if (memReportEnabled) {
            getReporter().stopReportMem();
        }

    }

    /**
     * Builds a new PlayDataHandler and reacts to the bitstream change. The third argument is true
     * for prepares and false for refreshes from updatePlayModel. The result is true unless both
     * old and new bitstreams exist with equal URLs.
     */
    private boolean updatePlayData(PlayInfo playInfo, boolean refreshed) {
        BitStream previousBitStream = getCurrentBitStream();
        playData = new PlayDataHandler(playInfo, bizInfo, !refreshed);
        BitStream currentBitStream = getCurrentBitStream();
        handleStreamChange(previousBitStream, currentBitStream);
        notifyUrlChanged(previousBitStream, currentBitStream);
        reportBusinessContext(playInfo);
        return !isSameUrl(previousBitStream, currentBitStream);
    }


    private void reportBusinessContext(PlayInfo playInfo) {
        if (null != playInfo && playInfo.getBusinessContext() != null) {
            getReporter().setStrReportData("business_context", playInfo.getBusinessContext());
        }
    }

    /**
     * The play mode goes to both the core and the controller report, so the two agree.
     */
    private void applyPlayScenario() {
        corePlayer.setPlayScenario(bizInfo.getMode());
        setReportFloat("play_scenario", bizInfo.getMode());
    }

    /**
     * 设置业务ID
     */
    private void applyBizIds() {
        corePlayer.setBusinessInfo(bizInfo.getBizType(), bizInfo.getBizId());
        setReportStr("business_id", bizInfo.getBizType());
        setReportStr("sub_business_id", bizInfo.getBizId());
    }


    private void setReportFloat(String key, float value) {
        reportCollector.putFloat(key, value);

    }

    private void setReportStr(String key, String value) {
        reportCollector.putString(key, value);

    }

    private void setReportTime(String key, long value) {
        reportCollector.putTimestamp(key, value);

    }

    /**
     * Does nothing without playData. For non-live streams with the cache switch on it builds a
     * TypedDataSource, even with a null URL; otherwise a plain DataSource gets the URL only if a
     * bitstream was picked. Stream metadata, codec flags and the ABR children are added before the
     * core gets it.
     */
    private void setupPlayerDataSource(PlayInfo playInfo) {
        if (null != playData) {
            BitStream bitStream = playData.getPickedBitStream();


            DataSource atomicDataSource;
            if (useCacheDataSource && !isLiveStream()) {
                atomicDataSource = null != bitStream ? new TypedDataSource(bitStream.getPlayUrl())
                        : new TypedDataSource(null);
            } else {
                atomicDataSource = new DataSource();

                if (null != bitStream) {
                    PlayerLogger.i("InnerPlayController", logTag, "setDataSource url: " + bitStream.getPlayUrl());
                    atomicDataSource.setUrl(bitStream.getPlayUrl());
                }
            }

            if (bitStream != null) {
                if (PlayerControllerReporter.enableUrlFix) {
                    setReportStr("playing_url", bitStream.getPlayUrl());
                }
                // currentBitStream keeps the previous stream when nothing was picked.
                currentBitStream = bitStream;
            }

            atomicDataSource.setFeedId(playInfo.getFeedId());
            atomicDataSource.setAuthorId(playInfo.getAuthorId());
            atomicDataSource.setPlayerPageFrom(playInfo.getPageFromId());
            atomicDataSource.setIsH265(playData.isH265Enabled() || playData.isSoftDecodeH265());
            atomicDataSource.setSpsPps(playData.getSpsPps());
            if (playInfo.getNetworkType() != -1) {
                atomicDataSource.addExtra("extra_int_network_type_when_url_get", playInfo.getNetworkType());
            }

            if (bitStream != null) {
                atomicDataSource.setBitrate(bitStream.getBitrate());
                // Gear is sent to the core only when playData asks for it. The bitrate is always
                // set on the data source.
                if (playData != null && playData.needSetGear()) {
                    corePlayer.setGear(bitStream.getGear());
                }
            }
            fillBitStreamList(atomicDataSource);
            corePlayer.setDataSource(atomicDataSource);
        }
    }

    /**
     * Runs before the data source is built, so any change the rtc fallback makes to playData is
     * seen when the picked bitstream is read.
     */
    private void applyOptionList() {
        optionApplier.applyOptions();
        playData.fallbackFromRtc(bizInfo.getFallbackConfig());
    }

    private void addTempOption(PlayerOption playerOption) {
        NullSafeOps.safeMapPut(tempOptions, playerOption.optName, playerOption);
    }

    /**
     * Picks codec options in priority order: forced degrade uses software HEVC and software AVC,
     * then hardware H265, then software H265, then software AVC. optionAvailable marks the
     * software paths, and only those can turn off decoder pre-creation.
     */
    private void applyCodecOptions() {
        boolean optionAvailable = false;
        if (PlayerDegradeManager.getInstance().isForceDegrade()) {
            PlayerLogger.i("InnerPlayController", logTag, "disableMediaCodec");
            Iterator iterator = NullSafeOps.safeIterator(PlayerOptionTable.getHEVCCodecOption(false));
            while (iterator.hasNext()) {
                addPlayOption((PlayerOption) iterator.next());
            }

            addPlayOption(PlayerOptionTable.getAVCCodecOption(true));
            optionAvailable = true;
        } else {
            if (playData.isH265Enabled()) {
                Iterator iterator = NullSafeOps.safeIterator(PlayerOptionTable.getHEVCCodecOption(true));
                while (iterator.hasNext()) {
                    addPlayOption((PlayerOption) iterator.next());
                }
            } else if (playData.isSoftDecodeH265()) {
                Iterator iterator = NullSafeOps.safeIterator(PlayerOptionTable.getHEVCCodecOption(false));
                while (iterator.hasNext()) {
                    addPlayOption((PlayerOption) iterator.next());
                }
                optionAvailable = true;
            } else if (playData.isSoftDecodeAvc()) {
                addPlayOption(PlayerOptionTable.getAVCCodecOption(true));
                optionAvailable = true;
            }
        }
        if (disablePreDecoder && optionAvailable) {
            corePlayer.invokeParams(229, new ParameterImpl()
                    .setBoolean("bool_disable_pre_create", true));
        }
    }


    /**
     * Once per process: records how long the first version lookup took, preferring the
     * after-router time when positive, and whether the main version is in use.
     */
    private void reportPlayerVersion() {
        if (!playerVersionReported) {
            playerVersionReported = true;
            long firstTime = PlayerVersionInfo.getInstance().getFirstDuration();
            long aftertime = PlayerVersionInfo.getInstance().getDurationAfterRouter();
            boolean isMain = PlayerVersionInfo.getInstance().isMainVersion();
            if (aftertime > 0) {
                getReporter().setFloatReportData("first_getPlayer_version_dur_after_router", aftertime);
            } else {
                getReporter().setFloatReportData("first_get_player_version_dur", firstTime);
            }
            getReporter().setFloatReportData("get_player_version_main", isMain ? 1.0F : 0.0F);
        }

    }

    /**
     * Called only from release. It ends every strategy's retry, including the live handler when
     * present.
     */
    private void releaseRetries() {
        ((RetryTracker) bufferingRetry).onRetryComplete();
        ((RetryTracker) hevcRetry).onRetryComplete();
        ((RetryTracker) latencyRetry).onRetryComplete();
        ((RetryTracker) err403Retry).onRetryComplete();
        ((RetryTracker) etagRetry).onRetryComplete();

        if (liveErrorHandler != null) {
            liveErrorHandler.onRetryComplete();
        }
        ((RetryTracker) rtcDegradeRetry).onRetryComplete();
    }

    /**
     * Applies a new model without a prepare: playData is rebuilt in refresh mode and the ABR
     * children are refreshed on the current data source. If refreshHandler asks for it, the model
     * is then prepared again as an internal prepare and started.
     */
    private void updatePlayModel(IParameter controlParams, PlayInfo pm) {
        PlayerLogger.i("InnerPlayController", logTag, "updateplaymodel is:" + pm);
        updatePlayData(pm, true);
        // check gear select
        if (abrEnabled) {
            DataSource atomicDataSource = corePlayer.getPlayerState().getDataSource();
            if (atomicDataSource != null) {
                fillBitStreamList(atomicDataSource);
                corePlayer.setDataSource(atomicDataSource);
                corePlayer.setDataSource(atomicDataSource);
            }
        }

        // check error refresh
        PlayInfo playInfo = playData != null ? playData.getPlayModel() : null;
        if (playInfo != null) {
            if (refreshHandler.handleRefresh(playInfo, controlParams)) {
                PlayerLogger.i("InnerPlayController", logTag, "restart when update playmodel");
                prepare(playInfo);
                startOrDefer();
            }
        }
    }


    /**
     * Records that video was displayed and, once per play, the time since start. Example: display
     * at 3400 and start at 3000 give 400; a negative difference becomes 0.
     */
    private void reportFirstVideoFrame(long timestamp, long start) {
        setReportFloat("video_display", 1f);
        if (reportCollector.getFloat(
                "first_video_frame_rendering_duration") < 0) {
            long cost = timestamp - start;
            setReportFloat("first_video_frame_rendering_duration",
                    cost >= 0 ? (float) cost : 0f);
        }
    }

    /**
     * 配置协作式渲染模式
     */
    private void applyCoproductionOptions(PlayInfo pm) {
        // Coproduction mode needs the first frame rendered before start and raw A/V data, so these
        // options are added only for such models.
        if (pm.isCoproductionMode()) {
            PlayerLogger.i("InnerPlayController", logTag, "checkVideoCoproductionMode");
            addPlayOption(new PlayerOption("render_fst_vframe_before_start", 4,
                    Long.valueOf(1L)));
            addPlayOption(new PlayerOption("fix_render_before_buffering", 4,
                    Long.valueOf(1L)));
            addPlayOption(new PlayerOption("enable_player_tempo_change_api", 4,
                    Long.valueOf(1L)));
            addPlayOption(PlayerOptionTable.getEnableAVRawData(true));
        }
    }

    private void addPlayOption(PlayerOption playerOption) {
        NullSafeOps.safeMapPut(playOptions, playerOption.optName, playerOption);
    }


    private boolean isEndShowRetryRejected() {
        return endShowRetryEnabled && endShowMatched;
    }


    /**
     * Writes per-play facts about the play info to the reporter. allow_hevc_type is 2 for H265
     * plus 1 for the backup flag, so both allowed gives 3. rtc_degrade_type is 0 by default, 1
     * when rtc was switched off without an error, and 4 when an rtc error leads the degrade
     * manager to degrade.
     */
    private void reportPlayInfo() {
        getReporter().setFloatReportData("key_play_index", playIndex);
        if (playData != null) {
            PlayInfo pi = playData.getPlayModel();
            if (pi != null) {
                getReporter().setFloatReportData("distribute_hevc_bitstream", playData.hasStreamList() ?
                        1.0F : 0.0F);
                getReporter().setFloatReportData("allow_hevc_type", (pi.isAllowH265() ? 2 : 0) + (pi.isAllowH265Bk() ? 1 : 0));
            }
            getReporter().setFloatReportData("play_info_result", playData.isPlayInfoParsed() ?
                    1.0F : 0.0F);
            getReporter().setFloatReportData(
                    "is_distribute_sps_info",
                    TextUtils.isEmpty(playData.getSpsPps()) ? 0.0F : 1.0F);
            if (rtcDegradeEnabled && playModel != null && playModel.isUseRtc()) {
                getReporter().setFloatReportData("rtc_degrade_type", 0f);
                if (!playData.isRtcEnabled()) {
                    if (!playData.isRtcError()) {
                        getReporter().setFloatReportData("rtc_degrade_type", 1f);
                    } else {
                        PlayerDegradeManager.getInstance().recordRtcError();
                        if (PlayerDegradeManager.getInstance().isRtcDegraded()) {
                            getReporter().setFloatReportData("rtc_degrade_type", 4f);
                        }
                    }
                }
                // For live streams the rtc error count kept by the degrade manager is reset after
                // it has been used.
                if (isLiveStream()) {
                    PlayerDegradeManager.getInstance().resetRtcErrors(false);
                }
            }
        }
        reportCollector.putFloat("protocol",
                bizInfo.getProtocol());
        getReporter().setFloatReportData("protocol", bizInfo.getProtocol());
        getReporter().setFloatReportData("config_id", bizInfo.getConfigId());
    }


    /**
     * Runs at stop for a play that really started. An open stall gives stop_on_stall 1; otherwise
     * the gap since the last stall ended is recorded. Example: a stall ending 800 ms before stop
     * gives 800. Ended-room plays skip these stats when the stat switch is on, and the stall
     * window is cleared either way.
     */
    private void reportStopOnStall() {
        if (reallyStarted) {
            if (stallStartTime > 0) {
                if (!endShowStatEnabled || !endShowMatched) {

                    getReporter().setFloatReportData("stop_on_stall", 1f);
                }
            } else {
                if (stallEndTime > 0) {
                    if (!endShowStatEnabled || !endShowMatched) {
                        getReporter().setFloatReportData(
                                "last_stall_and_stop_gap",
                                System.currentTimeMillis() - stallEndTime
                        );
                    }
                }
                getReporter().setFloatReportData("stop_on_stall", 0f);
            }

            stallStartTime = 0;
            stallEndTime = 0;
        }
        reportPlayerVersion();
    }

    private void resetPlayState() {
        startPending = false;
        reallyStarted = false;
        prepareCount = 0;
        forcePrepare = false;
        startElapsed = 0;
    }

    private void resetPrepareCount() {
        corePrepareCount = 0;
    }


    /**
     * The only gate is the end-show match. A refusal is counted in the report so rejected retries
     * can be told apart from failed ones.
     */
    public boolean isRetryAllowed() {
        if (isEndShowRetryRejected()) {
            getReporter().setFloatReportData("retry_rejected_by_end_show", 1f);
            PlayerLogger.i("InnerPlayController", logTag, "retry rejected by end show");
            return false;
        }
        return true;
    }

    /**
     * Select types 0 and 2 count as live. With no playData or model the stream counts as
     * on-demand.
     */
    public boolean isLiveStream() {
        if (playData != null) {
            PlayInfo playInfo = playData.getPlayModel();
            if (playInfo != null) {
                return playInfo.getSelectType() == 0 || playInfo.getSelectType() == 2;
            }
        }
        return false;
    }

    public void addInternalPlayListener(PlayCallbackAdapter listener) {
        PlayerLogger.i("InnerPlayController", logTag, "addInternalPlayListener: " + listener);
        if (null != listener) {
            internalPlayListeners.add(listener);
        }
    }

    public void removeInternalPlayListener(PlayCallbackAdapter listener) {
        PlayerLogger.i("InnerPlayController", logTag, "removeInternalPlayListener: " + listener);
        if (null != listener) {
            internalPlayListeners.remove(listener);
        }
    }


    /**
     * Internal prepare: the report is started, but no same-URL short-circuit and no earlier-play
     * flush happen.
     */
    public void prepare(PlayInfo playModel) {
        startReport();
        prepareInternal(playModel, false);
    }


    public boolean isPreparing() {
        return preparing;
    }

    /**
     * Order matters: options and rtc fallback first, then the data source, which
     * applyDataSourceOptions inside applyPlayOptions reads back from the core.
     */
    public void setupPlayer(PlayInfo playModel) {
        checkBizInfo(playModel);
        applyOptionList();
        setupPlayerDataSource(playModel);
        applyPlayScenario();
        applyBizIds();
        applyDisplayOptions();
        applyPlayOptions(playModel);
        applyFastOpen(playModel);
    }

    /**
     * The handler is created once and kept, but it is registered with the core on every call.
     */
    public void setupErrorHandler() {
        if (liveErrorHandler == null) {
            liveErrorHandler = new LiveErrorHandler(this, new Runnable() {
                @Override
                public void run() {
                    retryType = 7;
                }
            });
        }
        corePlayer.registerCapability("error_handler", liveErrorHandler);
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    /**
     * Prepare results always overwrite, and a negative one ends the play's report. The other
     * commands keep their first negative value. Example: start gives -5, then a later start gives
     * 0, and -5 stays recorded.
     */
    public void reportAsyncResult(String key, int val) {
        if (key == null) {
            return;
        }
        switch (key) {
            case "prepare_result":
                reportCollector.putFloat(key, val);
                if (val < 0) {
                    flushRetryReport();
                }
                break;
            case "start_result":
            case "pause_result":
            case "seek_to_result":
            case "stop_result":
            case "release_result":
                if (!reportCollector.hasFloat(key) || reportCollector.getFloat(key) >= 0) {
                    reportCollector.putFloat(key, val);
                }
                break;
            default:
                break;
        }
    }

    public void applyDisplayOptions() {
        corePlayer.invokeParams(217, new PlayerParameter().setBoolean("bool_render_landscape_fit", bizInfo.isRenderLandscapeFit()));
        corePlayer.setAspectRatio(
                bizInfo.getFillMode()
        );
    }

    /**
     * playOptions are rebuilt from scratch for each setup, while tempOptions and bizInfo options
     * are merged later in submitSessionConfig.
     */
    public void applyPlayOptions(PlayInfo pm) {
        playOptions.clear();

        if (usePlayControllerCache) {
            addPlayOption(new PlayerOption("use_cache", 4, Long.valueOf(1L)));
        }
        applyDataSourceOptions();
        applyCodecOptions();
        applyCoproductionOptions(pm);
        submitSessionConfig();
    }

    /**
     * Merges bizInfo options, then temp options, then play options, and sends them to the core as
     * one session config (code 206).
     */
    public void submitSessionConfig() {
        PlaySessionConfig config = new PlaySessionConfig();
        List<PlayerOption> list = bizInfo.getPlayerOptions();
        list.addAll(tempOptions.values());
        list.addAll(playOptions.values());
        config.setTronOptions(list);
        corePlayer.invokeParams(206, new ParameterImpl()
                .setObject("obj_control_config", config.getPlayerCoreProtocol()));
    }

    /**
     * If the core is still preparing, the flag makes start emit -99010 and waits for the
     * really-started event to close it.
     */
    public void startOrDefer() {
        if (corePlayer.getParameters(103).getBoolean("bool_is_prepare")) {
            pendingStartFlag = true;
        }
        start();
    }

    /**
     * Type 2 leaves backgroundHelper active. The result is 102 for the audio file player, 101 when
     * already paused, otherwise the core's result, or -999 if an exception left it unset.
     */
    public void pausePlayer(int type) {
        int ret = -999;
        try {

            pauseTime = System.currentTimeMillis();
            pauseReason = type;
            PlayerLogger.i("InnerPlayController", logTag, "pause called");
            if (type != 2) {
                backgroundHelper.setActive(false);
            }

            RetryTracker retryHandler = getRetryStrategy(retryType);
            if (retryHandler != null) {
                retryHandler.pauseTimer();
            }

            if (null != audioFilePlayer) {
                audioFilePlayer.pause();
                ret = 102;
            } else if (getProperty(1058).getBoolean("bool_is_pause")) {
                ret = 101;
                PlayerLogger.i("InnerPlayController", logTag, "pause has been called");
            } else {
                ret = corePlayer.pause();
            }
            getReporter().setFloatReportData("t_pc_pause",
                    System.currentTimeMillis() - pauseTime);
        } finally {
            reportAsyncResult("pause_result", ret);
        }

    }

    /**
     * Stop-on-stall stats are taken before the core stops, while the stall window is still set.
     * The final report is flushed in finally even if stopping throws.
     */
    public void stopPlayer(int type) {
        int ret = -999;
        try {
            stopTime = System.currentTimeMillis();
            stopReason = type;
            if (type != 2) {
                backgroundHelper.setActive(false);
            }
            getReporter().setTimeBegin("t_pc_stop");
            PlayerLogger.i("InnerPlayController", logTag, "stop called");
            if (audioFilePlayer != null) {
                audioFilePlayer.stop();
                audioFilePlayer = null;
                ret = 102;
            } else {
                reportStopOnStall();
                if (getProperty(1064).getBoolean("bool_is_stop")) {
                    ret = 101;
                    PlayerLogger.i("InnerPlayController", logTag, "stop has been called");
                } else {
                    ret = corePlayer.stop();
                    startReport();
                }
            }

        } finally {
            reportAsyncResult("stop_result", ret);
            flushRetryReport();
        }
    }

    public boolean isPlaying() {
        if (null != audioFilePlayer) {
            return audioFilePlayer.isPlaying();
        }
        // Also reports playing while the live error handler wants a retry, so callers do not treat
        // a retrying live stream as stopped.
        boolean result = corePlayer.isPlaying2() || liveErrorHandler != null
                && liveErrorHandler.isNeedRetry();
        PlayerLogger.i("InnerPlayController", logTag, "isPlaying = " + result);
        return result;
    }

    public long getCurrentPosition() {
        if (null != audioFilePlayer) {
            return audioFilePlayer.getPosition();
        }
        return corePlayer.getCurrentPosition();
    }

    public long getDuration() {
        if (null != audioFilePlayer) {
            return audioFilePlayer.getDuration();
        }
        return corePlayer.getDuration();
    }

    public BitStream getCurrentBitStream() {
        return playData != null ? playData.getPickedBitStream() : null;
    }


    public PlayerReporter getReporter() {
        return corePlayer.getReporter();
    }

    /**
     * Applies a setting by code; null params are ignored and every path returns 0. Most codes
     * store the value in playState or bizInfo and forward it to the core or into tempOptions.
     * tempOptions only take effect at the next submitSessionConfig.
     */
    public int invokeParams(int code, IParameter params) {
        PlayerLogger.i("InnerPlayController", logTag, "invokeParams called " + code);
        if (null == params) {
            return 0;
        }

        switch (code) {
            case 1001:
                int fillMode = params.getInt32("int32_fill_mode");
                bizInfo.setFillMode(fillMode);
                applyDisplayOptions();
                break;
            case 1015:
                playState.renderType = params.getInt32("int32_set_render_type");
                corePlayer.setRenderType(playState.renderType);
                break;
            case 1002:
                Object contentObj = params.getObject("obj_play_model");
                if (contentObj instanceof PlayInfo) {
                    PlayInfo playModel = (PlayInfo) contentObj;
                    // Routes the new model through updatePlayModel, which may re-prepare and start
                    // if refreshHandler asks for it.
                    updatePlayModel(params, playModel);
                } else {
                    PlayerLogger.w("InnerPlayController", logTag, "update play_model empty");
                }

                break;
            case 1003:
                String busContext = params.getString("string_json_bus_context");
                corePlayer.getReporter().setStrReportData("business_context", busContext);
                break;
            case 1004:
                boolean renderBeforeStart = params.getBoolean("bool_render_before_start");
                setRenderBeforeStart(renderBeforeStart);
                playState.renderBeforeStart = renderBeforeStart;
                break;
            case 1007:
                corePlayer.cleanDisplay();
                if (snapShotContainer != null) {
                    snapShotContainer.hideSnapshot();
                }
                break;
            // Adds hardware or software HEVC options as temp options for later prepares, without
            // touching the current session.
            case 1008:
                Iterator codecIterator = NullSafeOps.safeIterator(
                        PlayerOptionTable.getHEVCCodecOption(params.getBoolean("bool_use_hardware_h265_codec")));
                while (codecIterator.hasNext()) {
                    addTempOption((PlayerOption) codecIterator.next());
                }
                break;
            case 1009:
                long audioFadeInTime = params.getInt64("int64_audio_faded_in_time");
                setAudioFadeInTime(audioFadeInTime);
                playState.audioFadedInTime = audioFadeInTime;
                break;
            case 1010:
                boolean accurateSeek = params.getBoolean("bool_enable_accurate_seek");
                setAccurateSeek(accurateSeek);

                playState.accurateSeek = accurateSeek;
                break;
            case 1046:
                needCheckLocalPath = params.getBoolean("need_check_local_video_path");
                break;
            case 1044:
                playState.errorHandlerEnabled = true;
                setupErrorHandler();
                break;
            case 1045:
                playState.audioFocusType = params.getInt32("int32_audio_focus_type");
                corePlayer.setAudioFocusType(playState.audioFocusType);
                break;
            case 1053:
                playState.renderFstFrameWhenStop = params.getBoolean("bool_render_fst_frame_when_stop");
                corePlayer.invokeParams(208, new ParameterImpl()
                        .setBoolean("bool_render_fst_frame_when_stop", playState.renderFstFrameWhenStop));
                break;
            case 1052:
                Boolean retryPlay = params.getBoolean("bool_retry_play");
                corePlayer.getReporter().setFloatReportData("retry_play", UnboxGuard.unboxBoolean(retryPlay) ? 1.0F : 0.0F);
                break;
            case 1054:
                if (autoSnapShot) {
                    setAutoSnapShotOnPause(params.getBoolean("bool_auto_snap_shot_when_pause"));
                }
                break;
            case 1067:
                playState.audioFocusPriority = params.getInt32("int32_set_audio_focus_priority");
                setAudioFocusPriority(playState.audioFocusPriority);
                break;
            case 1055:
                playState.audioFocusLowestOwner = params.getBoolean("bool_audio_focus_lowest_owner");
                corePlayer.invokeParams(210, new ParameterImpl()
                        .setBoolean("bool_audio_focus_lowest_owner", playState.audioFocusLowestOwner));
                break;
            case 1056:
                playState.renderHeightFromTop = params.getInt32("int32_render_height_from_top");
                corePlayer.invokeParams(211, new ParameterImpl()
                        .setInt32("int32_render_height_from_top", playState.renderHeightFromTop));
                break;
            case 1072:
                boolean pauseInBackground = params.getBoolean("bool_pause_in_background");
                backgroundHelper.setEnabled(pauseInBackground);
                break;
            case 1077:
                boolean isGift = params.getBoolean("bool_is_gift_player");
                corePlayer.invokeParams(218, new Parameter().setBoolean("bool_is_gift_player", isGift));
                break;
            case 1078:
                long videoDisplayedTime = params.getInt64("long_on_video_displayed_time");
                corePlayer.invokeParams(219, new Parameter().setInt64("long_video_displayed_time", videoDisplayedTime));
                // First-frame time here is measured from prepareTime, the wall-clock prepare call,
                // not from elapsedRealtime.
                reportFirstVideoFrame(videoDisplayedTime, prepareTime);
                break;
            case 1081:
                boolean isEnded = params.getBoolean("bool_out_room_no_permission");
                corePlayer.invokeParams(220, new Parameter().setBoolean("bool_out_room_no_permission", isEnded));
                break;
            case 1082:
                int realLiveScene = params.getInt32("int32_real_live_scene");
                corePlayer.invokeParams(221, new Parameter().setInt32("int32_real_live_scene", realLiveScene));
                break;
            case 1062:
                playState.userAgent = params.getString("string_set_user_agent");
                setUserAgent(playState.userAgent);
                break;
            case 1061:
                playState.encryptVideoRc4Key = params.getString("string_set_encrypt_video_rc4_key");
                playState.encryptVideoType = params.getInt32("int32_set_encrypt_video_type");
                setEncryptKey(playState.encryptVideoType, playState.encryptVideoRc4Key);
                break;

            case 1020:
                boolean rawAudioOption = params.getBoolean("bool_need_av_raw_data");
                setRawAudioData(rawAudioOption);
                playState.needAvRawData = rawAudioOption;
                break;

            case 1088:
                float leftVolume = params.getFloat("float_set_left_volumn");
                float rightVolume = params.getFloat("float_set_right_volumn");
                playState.leftVolume = leftVolume;
                playState.rightVolume = rightVolume;
                applyVolume();
                break;
            case 1048:
                boolean fastOpen = params.getBoolean("bool_set_fast_open");
                setFastOpen(fastOpen);
                playState.fastOpen = fastOpen;
                break;

            case 1042:
                boolean cacheCallbackOption = params.getBoolean("bool_set_cache_callback_option");
                setCacheCallback(cacheCallbackOption);
                playState.cacheCallbackOption = cacheCallbackOption;
                break;
            case 1075:
                bizInfo.setRenderLandscapeFit(params.getBoolean("bool_render_landscape_fit"));
                applyDisplayOptions();
                break;
            // Drops all pending base and temp options and removes flag 5 from the core.
            case 1023:
                baseOptions.clear();
                tempOptions.clear();
                removeFlags(5);
                break;
            case 1070:
                forcePrepare = params.getBoolean("bool_force_prepare");
                break;
            case 1071:
                corePlayer.invokeParams(216, new Parameter().setBoolean("bool_fresh_egl_when_size_change", params.getBoolean("bool_refresh_egl_when_size_change")));
                break;
            case 1085:
                int top = params.getInt32("int32_set_zoom_top_height");
                int bottom = params.getInt32("int32_set_zoom_bottom_height");
                corePlayer.invokeParams(223, new Parameter().setInt32("int32_zoom_top_height", top).setInt32("int32_zoom_bottom_height", bottom));
                break;
            case 1090:
                int type = params.getInt32("switch_sf_tv");
                corePlayer.invokeParams(224, new PlayerParameter().setInt32("int32_switch_sf_tv", type));
                break;
            case 1091:
                corePlayer.invokeParams(225, new PlayerParameter());
                break;
            case 1092:
                corePlayer.invokeParams(226, new PlayerParameter());
                break;

            // A room counts as ended only for a live stream whose author id equals the room id, or
            // whose current URL contains it. The match is stored and also sent to the core as a
            // number when the stat switch is on; a non-numeric id just skips that call.
            case 1093:
                if (!endShowRetryEnabled) {
                    break;
                }
                String endShowRoomId = params.getString("string_end_show_room_id");

                boolean endShowSatisfied = !TextUtils.isEmpty(endShowRoomId) && isLiveStream()
                        && ((playModel != null && playModel.getAuthorId() != null && NullSafeOps.safeStringEquals(endShowRoomId,
                        playModel.getAuthorId())) || (getCurrentBitStream() != null && getCurrentBitStream().getPlayUrl() != null
                        && getCurrentBitStream().getPlayUrl().contains(endShowRoomId)));
                getReporter().setFloatReportData("is_end_show_room", endShowSatisfied ? 1f : 0f);
                PlayerLogger.i("InnerPlayController", logTag, "end show msg, roomID: " + endShowRoomId + " ,match " + endShowSatisfied);
                endShowMatched = endShowSatisfied;
                if (endShowSatisfied && endShowStatEnabled) {
                    try {
                        long roomId = Long.parseLong(endShowRoomId);
                        corePlayer.invokeParams(227, new PlayerParameter().setInt64("int64_end_show_room_id", roomId));
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 1094:
                corePlayer.invokeParams(228, new ParameterImpl());
                break;

            case 1095:
                addTempOption(new PlayerOption("download_keep_one_piece",
                        1, Long.valueOf(1L)));
                break;

            case 1096:
                addTempOption(new PlayerOption(
                        "download_from_one_source", 1,
                        Long.valueOf(1L)));
                break;
            // seek-at-start is added only before the core prepares, because it is read at prepare.
            case 1069:
                long allowSeekTs = params.getInt64("long_seek_on_start_ms");
                if (!corePlayer.getParameters(103).getBoolean("bool_is_prepare")) {
                    addTempOption(new PlayerOption("seek-at-start",
                            4, Long.valueOf(allowSeekTs)));
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * With the snapshot manager, auto snapshot maps to display state 2, and 0 when off. Without it
     * the core handles it (code 209).
     */
    public void setAutoSnapShotOnPause(boolean autoSnapShot) {
        if (snapShotManagerEnabled && snapShotContainer != null) {
            if (autoSnapShot) {
                snapShotContainer.setDisplayState(2);
            } else {
                snapShotContainer.setDisplayState(0);
            }
        } else {
            corePlayer.invokeParams(209, new ParameterImpl()
                    .setBoolean("bool_auto_snap_shot_when_pause", autoSnapShot));
        }

    }

    public void setAudioFocusPriority(int priority) {
        corePlayer.invokeParams(215, new ParameterImpl()
                .setInt32("int32_set_audio_focus_priority", priority));
    }

    @Override
    public void addEventListener(IPlayEventListener listener) {
        PlayerLogger.i("InnerPlayController", logTag, "setPlayEventListener called: " + listener);
        this.playEventListener = listener;
    }

    /**
     * 设置UA
     */
    public void setUserAgent(String userAgent) {
        if (!TextUtils.isEmpty(userAgent)) {
            addTempOption(new PlayerOption("user_agent", 1, userAgent));
        }
    }


    /**
     * 设置加密
     */
    public void setEncryptKey(int type, final String rc4Key) {
        if (!TextUtils.isEmpty(rc4Key)) {
            addTempOption(
                    new PlayerOption("encrypt_type", 1, "" + type));
            addTempOption(new PlayerOption("rc4_key", 1,
                    rc4Key));
        } else {
            addTempOption(new PlayerOption("rc4_key", 1, ""));
        }
    }

    /**
     * 是否需要原始音视频数据
     */
    public void setRawAudioData(boolean rawAudioData) {
        addTempOption(PlayerOptionTable.getEnableAVRawData(rawAudioData));
    }

    /**
     * 设置音量
     */
    public void applyVolume() {
        corePlayer.setVolume2(playState.leftVolume, playState.rightVolume);
    }

    /**
     * 设置播放快开
     */
    public void setFastOpen(boolean enable) {
        corePlayer.invokeParams(201, new ParameterImpl().setBoolean(
                "bool_set_fast_open", enable));
    }


    /**
     * 设置缓冲回调选项
     */
    public void setCacheCallback(boolean cacheCallbackOption) {
        addTempOption(PlayerOptionTable.getCacheCallbackOption(cacheCallbackOption));
    }

    /**
     * 是否开启精准seek
     */
    public void setAccurateSeek(boolean accurateSeek) {
        addTempOption(new PlayerOption("enable-accurate-seek", 4,
                Long.valueOf(accurateSeek ? 1L : 0L)));
    }

    /**
     * 音频淡入时长
     */
    public void setAudioFadeInTime(long millisecond) {
        addTempOption(new PlayerOption("audio_faded_in_time",
                4, Long.valueOf(millisecond)));
    }

    /**
     * 设置渲染在start之前调用
     */
    public void setRenderBeforeStart(boolean render) {
        addTempOption(PlayerOptionTable.getRenderBeforeStartOption(render));
        addTempOption(
                new PlayerOption("render_fst_vframe_pause_stream_read",
                        4, Long.valueOf(render ? 1L : 0L)));
        addTempOption(
                new PlayerOption("remove_audioplay_before_buffering_off",
                        4, Long.valueOf(!render ? 0L : 1L)));
    }

    /**
     * 获取属性
     */
    public IParameter getProperty(int code) {
        // Builds a fresh parameter object per call, so unknown codes return an empty one. Most
        // values are read live from the core; 1059 and 1063 give milliseconds since the last pause
        // or stop call.
        PlayerLogger.i("InnerPlayController", logTag, "getProperty called " + code);
        PlayerParameter controlParams = new PlayerParameter();
        switch (code) {
            case 1005:
                controlParams.setBoolean("bool_has_prepared", corePlayer.getParameters(103).getBoolean("bool_has_prepared"));
                break;
            case 1006:
                controlParams.setBoolean("bool_has_start_command", corePlayer.getParameters(103).getBoolean("bool_has_start_command"));
                break;
            case 1011:
                controlParams.setInt32("int32_get_state", corePlayer.getState2());
                break;
            case 1012:
                controlParams.setBoolean("bool_has_error", corePlayer.getParameters(103).getBoolean("bool_has_error"));
                break;
            case 1013:
                controlParams.setInt32("int32_get_video_width", corePlayer.getPlayerState().getVideoWidth());
                break;
            case 1014:
                controlParams.setInt32("int32_get_video_height", corePlayer.getPlayerState().getVideoHeight());
                break;
            case 1017:
                if (playData != null) {
                    controlParams.setObject("obj_get_play_model", playData.getPlayModel());
                }
                break;
            case 1019:
                controlParams.setInt32("int32_get_render_type", corePlayer.getRenderType());
                break;
            case 1021:
                controlParams.setInt64("int64_video_fastforward_duration", 0L);
                break;
            case 1025:
                controlParams.setBoolean("bool_has_releasing", corePlayer.getParameters(103).getBoolean("bool_has_releasing"));
                break;
            case 1027:
                controlParams.setBoolean("bool_has_render", corePlayer.getPlayerState().hasStartVideoRender());
                break;
            case 1040:
                controlParams.setObject("object_get_peerinfo", corePlayer.getParameters(119).getObject("obj_get_peerinfo"));
                break;
            case 1041:
                controlParams.setObject("object_get_best_bitrate", null);
                break;
            case 1043:
                DataSource dataSource = corePlayer.getPlayerState().getDataSource();
                if (dataSource != null) {
                    controlParams.setString("string_get_url", dataSource.getUrl());
                }
                break;
            case 1047:
                controlParams.setBoolean("bool_external_playing", corePlayer.getParameters(102).getBoolean("bool_is_playing"));
                break;
            case 1049:
                controlParams.setBoolean("bool_is_playing", corePlayer.getParameters(103).getBoolean("bool_is_playing"));
                break;
            case 1051:
                controlParams.setBoolean("bool_is_delay_detach", false);
                break;
            case 1057:
                controlParams.setObject("object_get_playmodel", playModel);
                break;
            case 1058:
                controlParams.setBoolean("bool_is_pause", corePlayer.getParameters(103).getBoolean("bool_is_pause"));
                break;
            case 1059:
                long pausedMs = System.currentTimeMillis() - pauseTime;
                controlParams.setInt64("int64_get_pause_time", pausedMs);
                break;
            case 1063:
                long stoppedMs = System.currentTimeMillis() - stopTime;
                controlParams.setInt64("int64_get_stop_time", stoppedMs);
                break;
            case 1064:
                controlParams.setBoolean("bool_is_stop", corePlayer.getParameters(103).getBoolean("bool_is_stop"));
                break;
            case 1065:
                controlParams.setBoolean("bool_is_prepare", corePlayer.getParameters(103).getBoolean("bool_is_prepare"));
                break;
            case 1066:
                boolean audioFocusGeted = corePlayer.getParameters(109).getBoolean("bool_audio_focus_geted");
                boolean externalAudioFocusGeted = corePlayer.getParameters(109).getBoolean("bool_external_audio_focus_geted");
                controlParams.setBoolean("bool_is_audio_focus", audioFocusGeted && externalAudioFocusGeted);
                break;
            case 1068:
                int audioFocusPriority = corePlayer.getParameters(110).getInt32("int32_get_audio_focus_priority");
                controlParams.setInt32("int32_get_audio_focus_priority", audioFocusPriority);
                break;
            case 1073:
                Object bitmapObject = corePlayer.getParameters(111).getObject("obj_fst_frame");
                if (bitmapObject instanceof Bitmap) {
                    controlParams.setObject("obj_fst_frame", bitmapObject);
                }
                break;
            case 1076:
                // Muted counts as true if core flag 1 is set or the global volume manager is
                // muted.
                controlParams.setBoolean("bool_is_muted", hasFlags(1) || VolumeManager.getInstance().isMuted());
                break;
            case 1079:
                controlParams.setInt64("int64_decode_frame_cnt", corePlayer.getParameters(112).getInt64("long_decode_frame_cnt"));
                break;
            case 1080:
                controlParams.setInt64("int64_render_frame_cnt", corePlayer.getParameters(113).getInt64("long_render_frame_cnt"));
                break;
            case 1083:
                controlParams.setObject("obj_mock_get_option_list", corePlayer.getParameters(116).getObject("obj_mock_get_option_list"));
                break;
            case 1084:
                controlParams.setBoolean("bool_is_external_started", corePlayer.getParameters(103).getBoolean("bool_is_external_started"));
                break;
            case 1086:
                controlParams.setObject("obj_mock_session_state", corePlayer.getParameters(118).getObject("obj_session_state"));
                break;
            case 1087:
                controlParams.setFloat("float_get_left_volumn", corePlayer.getPlayerState().getLeftVolume());
                controlParams.setFloat("float_get_right_volumn", corePlayer.getPlayerState().getRightVolume());
                break;
            case 1089:
                controlParams.setBoolean("bool_is_core_paused", corePlayer.getParameters(120).getBoolean("bool_is_core_paused"));
                break;
            default:
                break;
        }
        return controlParams;
    }

    public Map<Integer, JsonRequestHandler> getPlayerHandlers() {
        return playerHandlers;
    }

    public PlayerSession getCorePlayer() {
        return corePlayer;
    }

    /**
     * Calls listeners directly instead of through listenerDispatcher, with the single listener
     * first, and adds no play index.
     */
    public void submitPlayerEvent(int event, Bundle bundle) {
        PlayerLogger.i("InnerPlayController", logTag, "submitPlayerEvent: " + event + " Bundle " + bundle);
        IPlayEventListener eventListener = playEventListener;
        if (null != eventListener) {
            eventListener.onPlayerEvent(event, bundle);
        }

        for (PlayCallbackAdapter listener : playListeners) {
            listener.onPlayerEvent(event, bundle);
        }

        for (PlayCallbackAdapter listener : internalPlayListeners) {
            listener.onPlayerEvent(event, bundle);
        }
    }

    /**
     * Delivers an error straight to listeners without the retry chain or a report flush.
     */
    public void submitErrorEvent(int event, Bundle bundle) {
        IPlayErrorListener errorListener = playErrorListener;
        if (null != errorListener) {
            errorListener.onError(event, bundle);
        }

        for (PlayCallbackAdapter listener : playListeners) {
            listener.onError(event, bundle);
        }

        for (PlayCallbackAdapter listener : internalPlayListeners) {
            listener.onError(event, bundle);
        }
    }

    public void setMuted(boolean enabled) {
        corePlayer.setSkipSurfaceReset(enabled);
    }

    @Override
    public void addErrorListener(IPlayErrorListener listener) {
        PlayerLogger.i("InnerPlayController", logTag, "setPlayErrorListener called: " + listener);
        this.playErrorListener = listener;
    }


    /**
     * An unsupported pair is reported but still applied, so playback continues with it.
     */
    @Override
    public void setBusinessInfo(String businessID, String subBusinessID) {
        if (!BusinessInfoUtils.isSupportedBusinessInfo(businessID, subBusinessID)
        ) {
            reportIllegalBizInfo(businessID, subBusinessID);
        }
        BusinessInfoUtils.applyBusinessInfo(
                businessID, subBusinessID, bizInfo);
    }

    @Override
    public void attachContainer(ViewGroup container) {
        PlayerLogger.i("InnerPlayController", logTag, "attachContainer called");
        attachContainer2(container);
    }

    @Override
    public void preparePlayModel(PlayInfo playModel) {
        // elapsedRealtime base for the first-frame duration on event -99071.
        prepareStartTime = SystemClock.elapsedRealtime();
        // Closes a start left open from the previous play before the new prepare, so listeners
        // never see two -99010 without a -99011.
        if (pendingStartFlag) {
            dispatchPlayerEvent(-99011, null);
            pendingStartFlag = false;
        }
        listenerDispatcher.reset();
        prepareInternal(playModel, true);
    }

    @Override
    public void start() {
        PlayerLogger.i("InnerPlayController", logTag, "start called");
        int ret = -999;
        try {
            // In the background with pausing enabled, start is refused with 104 and the helper
            // marks a start as wanted.
            if (backgroundHelper.isEnabled() && backgroundHelper.isReady()) {
                ret = 104;
                backgroundHelper.setActive(true);
                PlayerLogger.i("InnerPlayController", logTag, "cannot start in background");
                return;
            }

            startTime = System.currentTimeMillis();
            // Only the first start after a prepare sets startElapsed, so fst_really_start_dur
            // measures from that first start.
            if (startElapsed == 0) {
                startElapsed = SystemClock.elapsedRealtime();
            }
            lastStartTime = startTime;
            if (null != audioFilePlayer) {
                audioFilePlayer.play();
                ret = 102;
            } else {
                ret = corePlayer.start();
                if (pendingStartFlag) {
                    dispatchPlayerEvent(-99010, null);
                }
            }
            setReportTime("stat_start", System.currentTimeMillis());
            getReporter().setFloatReportData("t_pc_start",
                    System.currentTimeMillis() - startTime);
            // Replays events held back by eventMapper because they arrived before the core was
            // playing.
            if (startPending) {
                dispatchPlayerEvent(1004, startPendingBundle);
                startPending = false;
            }
            if (notStartedBundle != null) {
                dispatchPlayerEvent(-99075, notStartedBundle);
                corePlayer.invokeParams(222, new ParameterImpl()
                        .setObject("obj_invisible_check", timingHandler));
                notStartedBundle = null;
            }
        } finally {
            reportAsyncResult("start_result", ret);
        }
    }

    @Override
    public void pause() {
        pausePlayer(1);
    }

    @Override
    public void stop() {
        if (pendingStartFlag) {
            dispatchPlayerEvent(-99011, null);
            pendingStartFlag = false;
        }
        listenerDispatcher.reset();
        stopPlayer(1);
    }

    @Override
    public void release() {
        // The controller count is decreased first so it stays matched even if the rest throws.
        int ret = -999;
        try {
            getReporter().decreasePlayControllerCount();
            long start = System.currentTimeMillis();
            PlayerLogger.i("InnerPlayController", logTag, "release called");
            if (pendingStartFlag) {
                dispatchPlayerEvent(-99011, null);
                pendingStartFlag = false;
            }
            if (null != audioFilePlayer) {
                audioFilePlayer.stop();
                audioFilePlayer = null;
                ret = 102;
            } else {
                if (getProperty(1025).getBoolean("bool_has_releasing")) {
                    ret = 101;
                    PlayerLogger.i("InnerPlayController", logTag, "release has been called");
                } else {
                    ret = corePlayer.release();
                    startReport();
                }
            }

            backgroundChecker.release();
            // Clears all listeners and handlers, so no callback reaches the business after
            // release.
            playerHandlers.clear();
            playListeners.clear();
            internalPlayListeners.clear();

            stopReportMem2();
            releaseRetries();
            backgroundHelper.unregister();
            VolumeManager.getInstance().removeListener(this);
            listenerDispatcher.reset();

            reportCollector.putFloat("t_pc_release",
                    System.currentTimeMillis() - start);
            reportCollector.reportEvent(-11);
            SnapshotController snapshotController = snapShotContainer;
            if (snapshotController != null) {
                snapshotController.release();
            }
        } finally {
            // Controllers that never prepared skip the release result and the final report.
            if (prepareTime > 0) {
                reportAsyncResult("release_result", ret);
                flushRetryReport();
            }
        }
    }

    @Override
    public void setFlags(int flag) {
        PlayerLogger.i("InnerPlayController", logTag, "setFlags called " + flag);
        // Flag 0 (loop) becomes a temp option and a local field. Other flags are converted by
        // FlagConverter and set on the core.
        if (flag == 0) {
            PlayerLogger.i("InnerPlayController", logTag, "setFlags: FLAG_LOOP_PLAY");
            addTempOption(PlayerOptionTable.getLoopOption());
            loopEnabled = true;
        } else {
            corePlayer.addFlags(FlagConverter.toFlag(flag));
        }
    }

    @Override
    public void removeFlags(int flag) {
        PlayerLogger.i("InnerPlayController", logTag, "removeFlags called " + flag);
        // Turning loop off sends infinite_loop=0 instead of removing the loop option, so the next
        // session config overrides it.
        if (flag == 0) {
            loopEnabled = false;
            PlayerLogger.i("InnerPlayController", logTag, "removeFlags: FLAG_LOOP_PLAY");
            addTempOption(
                    new PlayerOption("infinite_loop",
                            4, Long.valueOf(0L)));
        } else {
            corePlayer.removeFlags(FlagConverter.toFlag(flag));
        }

    }

    @Override
    public boolean hasFlags(int flag) {
        if (flag == 0) {
            return loopEnabled;
        }
        return corePlayer.hasFlag(FlagConverter.toFlag(flag));
    }

    /**
     * Gives refreshHandler the controller's reporter, tag, playing state and property lookup
     * without exposing the controller itself.
     */
    public class HostAdapter implements PlayContext {
        @Override
        public PlayerControllerReporter getUtils() {
            return reportCollector;
        }

        @Override
        public String getTag() {
            return "" + NullSafeOps.safeObjectHashCode(InnerPlayController.this);
        }

        @Override
        public boolean isPlaying() {
            return InnerPlayController.this.isPlaying();
        }

        @Override
        public IParameter getParameter(int code) {
            return getProperty(code);
        }
    }
}
