/*
 * Drives one native TronMediaPlayer core and the Android views that show its video, and relays the
 * core's events to listeners. Public calls such as prepare, start, pause, stop, reset and release
 * run on the caller's thread: they record a target state in playerState, then queue the blocking
 * core calls with runOnWorkThread. Core results come back through runOnMainThread as events. An
 * event passed to dispatchEvent, including those the modules send through
 * SessionCallbackImpl.sendEvent, first goes to handleInnerEvent, which may consume it; otherwise
 * it reaches the external listener, the container, releaseGuard and the registered modules, in
 * that order. Views are built lazily by updateRender, using renderType to choose between a texture
 * view and a surface view. A shared surface context hands the resulting Surface back through
 * surfaceCallback, which binds it to the core and may resume a start that was waiting for it.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.property.ICoreParameter;
import com.media.tronplayer.source.CoreDataSource;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.NativeRenderTarget;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.ViewSurfaceListener;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NetworkCacheUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.StatHelper;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TimeStampShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.datasource.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.datasource.PlaybackStats;
import com.valdanor.pdd_av_foundation.pddplayerkit.debug.IDebugService;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.DataEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.EventMapper;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.InfoEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.DataSourceHandler;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.NativeMessageHandler;
import com.valdanor.pdd_av_foundation.pddplayerkit.hevc.HevcSupportManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.module.AudioFocusModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.module.BaseModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.module.ExceptionModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.module.PlayerErrorModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.module.PreparedModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.module.ProgressModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.module.ReportModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.module.StateModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.PlayerState;
import com.valdanor.pdd_av_foundation.pddplayerkit.event2.EventSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.event2.ReceiverEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.ListenerRegistry;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.ListenerRegistryImpl;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.ReportTimingHandler;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.ReportingPlayerListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.widget.SessionContainer;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.controller.ProtocolController;
import com.valdanor.pdd_av_fundation.pddplayer.mediaplayer.VideoStateManager;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProperty;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocol;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocolBuilder;
import com.valdanor.pdd_av_fundation.pddplayer.render.IRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.render.ITextureListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.IGLErrorListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.surface.ISurfaceCallback;
import com.valdanor.pdd_av_fundation.pddplayer.render.surface.ISurfaceContext;
import com.valdanor.pdd_av_fundation.pddplayer.render.surface.SurfaceContextImpl;
import com.valdanor.pdd_av_fundation.pddplayer.render.view.GLRenderSurfaceView;
import com.valdanor.pdd_av_fundation.pddplayer.render.view.GLRenderTextureView;
import com.valdanor.pdd_av_fundation.pddplayer.render.view.IVideoDisplayedListener;
import com.valdanor.pdd_av_fundation.pddplayer.thread.IPlayerThread;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThreadImpl;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerConfigUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.util.ReporterUtil;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * The fields below are read and written from both the caller's thread and the player work thread.
 * Only the three listener sets are guarded by lock, so other shared fields are copied into locals
 * before use, which avoids a null between the check and the call.
 */
public class PlayerSession {

    private static final String TAG = "PlayerSession";

    /**
     * Bitmask read with hasFlag and changed only through addFlags and removeFlags. Bit 1 makes
     * onPreparedInternal call start, bit 64 makes tryStart wait for a surface, and bits 2, 4,
     * 0x10, 0x20 and 0x400 have side effects applied in onFlagsChanged.
     */
    protected int flags;
    /**
     * Keyed registry of extra capabilities. registerCapability adds a key only when it is absent,
     * so a second registration under the same key is ignored; release calls releaseAll on it.
     */
    protected ListenerRegistry capabilities;
    private DataEventListener dataListener;
    /**
     * Current protocol used to configure each new core. setProtocol ignores null, while
     * setProtocolAndInit falls back to a dynamic protocol from ProtocolController when it is given
     * null.
     */
    private PlayerProtocol protocol;
    /**
     * Taken from protocol in initWithProtocol; while it is null, configurePlayer applies no log
     * level and no options to a new core.
     */
    private PlayerProtocolBuilder protocolBuilder;
    private IPlayerThread playerThread;
    /**
     * Address reported by the current core after creation, cleared to "" by resetTag. It feeds
     * sessionTag and is the value postIdle compares to discard work meant for a replaced core.
     */
    private String coreAddr;
    private Context context;
    private EventSource receiverGroup;
    private SessionContainer container;
    /**
     * True after changeRenderType picks a different type; createRenderView rebuilds the view when
     * this is true or no view exists, then clears it.
     */
    private boolean renderViewDirty;
    /**
     * The view that currently owns rendering. Listeners compare the view they are called for with
     * this field and ignore stale views that were already replaced.
     */
    private IRenderView renderView;
    private TronMediaPlayer player;
    private Bitmap coverImage;
    private boolean coverFlag;
    /**
     * Created lazily by createSurfaceContext and shared by successive render views through
     * bindSurfaceContext; releaseSurfaceContext sets it to null before releasing the old one.
     */
    private ISurfaceContext surfaceContext;
    /**
     * Main-thread handler built in init. Its only handled message is 1001, which carries a weak
     * reference to a view to detach after a delay.
     */
    private PddHandler handler;
    private EventMapper playerEventListener;
    private ErrorEventListener errorEventListener;
    private InfoEventListener exceptionEventListener;
    /**
     * Set by prepare only under its AB switch. onSurfaceReady reports the elapsed time once and
     * resets this to 0, so later surfaces in the same prepare are not reported.
     */
    private volatile long surfaceReadyStartTime;
    private String businessId;
    private String subBusinessId;
    private EGLContext eglContext;
    /**
     * Log tag, first the hash alone. It becomes hash@coreAddr once a core exists, and resetTag
     * drops it back to the hash at each prepare.
     */
    private volatile String sessionTag = "" + NullSafeOps.safeHashCode(this);
    /**
     * Context of the last group the container was attached to, held weakly so a destroyed screen
     * is not kept alive; checkContextChange compares against it.
     */
    private WeakReference<Context> lastContext = new WeakReference<>(null);
    /**
     * -1 means the loop bit was never toggled through the flags. Otherwise 1 or 0, which prepare
     * re-sends to each new core as property 20404.
     */
    private int loopMode = -1;
    /**
     * Set by invokeParams 229 and cleared after the next data source is handed to a core, so it
     * affects a single prepare.
     */
    private boolean skipPrecreate = false;
    /**
     * 4 builds a GLRenderTextureView and 5 a GLRenderSurfaceView; changeRenderType maps 1, 2 and 3
     * to 4.
     */
    private int renderType = 4;
    /**
     * Last non-null Surface from surfaceCallback. prepare rebinds it to the new core unless
     * skipSurfaceReset is off, in which case prepare clears it first.
     */
    private Surface surface = null;
    private int aspectRatio = 0;
    protected PlayerState playerState = new PlayerState();
    /**
     * Time of the -99072 event; the -99015 case uses it to report first_frame_async_gap, and it
     * stays 0 when -99072 never arrived.
     */
    private AtomicLong renderTimestamp;
    /**
     * Weak self reference handed to MultiPlayingChecker and the surface context. The same instance
     * is used for register, mark and unregister calls, so those calls always name this session by
     * one object.
     */
    private WeakReference<PlayerSession> selfRef;
    /**
     * Options added after creation. configurePlayer replays them on every new core, and
     * releaseCore clears them.
     */
    private List<PlayerOption> options;
    /**
     * Collects every option list passed to applyOptions, but only when
     * InnerPlayerGreyUtil.DEMO_UNIT_TEST is set; getParameters 116 exposes it.
     */
    private List<PlayerOption> mockOptions;
    private boolean debugViewEnabled;
    /**
     * Defaults to true. When true, tryStart does not wait for the view surface and the
     * view-surface callback does not try to start.
     */
    private boolean surfaceReadyEscape;
    /**
     * When true, checkStartOnSurface does nothing, and tryStart skips its wait for a core surface.
     */
    private boolean startSurfaceDisabled;
    private boolean releaseCrashFix;
    private boolean surfaceViewBlackFix;
    /**
     * Delay before a render view or container is detached from its parent in delayed-removal
     * paths; 2000 is both the config default and the fallback given to getInt.
     */
    private int removeViewDelayMs;
    private boolean surfaceViewFlashFix;
    private int changeContextDelayMs;
    /**
     * Chooses how getParameters 120 answers when there is no core: when true, a missing core reads
     * as paused; when false, the key is left unset.
     */
    private final boolean corePauseStatus;
    private boolean disablePreDecoder;
    /**
     * Sees every event that dispatchPlayerEvent delivers and answers getParameters 105.
     */
    private PlayerStateChecker releaseGuard;
    /**
     * The single controller handed to every module and handler, so they all reach the session
     * through the same object.
     */
    private SessionCallbackImpl sessionCallback;
    private DataSourceHandler dataSourceFactory;
    private StateModule stateHolder;
    /**
     * LinkedHashSet keeps registration order and drops a module added twice; the three sets are
     * read and written only while holding lock.
     */
    private Set<EventMapper> playerEventListeners;
    private Set<ErrorEventListener> errorEventListeners;
    private Set<InfoEventListener> exceptionEventListeners;
    private final Object lock;
    private NativeMessageHandler messenger;
    private ProgressModule timeTracker;
    private AudioFocusModule audioFocusController;
    private PlayerErrorModule videoCapability;
    private ExceptionModule audioCapability;
    private ReportModule reporterProvider;
    private boolean audioManagerFix;
    /**
     * Delay, in ms, between showing the snapshot and swapping render types in switchRenderType; 15
     * by default.
     */
    private int snapshotDelayMs;
    /**
     * Set when switchRenderType puts up a snapshot. The next onVideoDisplayed for the current view
     * hides the snapshot and clears this.
     */
    private boolean renderTypeSwitching;
    /**
     * Set in init. It makes the render view start invisible until playback, and makes stop and
     * cleanDisplay hide it again.
     */
    private boolean singleSurfaceView;
    /**
     * When true, prepare keeps the old surface across a reset instead of clearing it and asking
     * the surface context for a new one.
     */
    private boolean skipSurfaceReset;
    /**
     * When true, the -99072 case only records its timestamp and leaves notifying the view to the
     * -99015 case.
     */
    private boolean sfStartCrashFix;
    /**
     * Enables the core-address check in isCoreAddrMismatch; when false, postIdle work always runs.
     */
    private boolean filterDiffCore;
    private boolean tronAbrEnabled;
    /**
     * With singleSurfaceView, turns on isAsyncRender, which defers building and attaching the
     * render view until start.
     */
    private boolean attachSurfaceUntilStart;
    private EventMapper playerEventHandler;
    private DataEventListener playerDataHandler;
    private InfoEventListener exceptionHandler;
    /**
     * Defaults to 1. Scenario 3 builds no render view and skips the core-surface wait in tryStart,
     * 1 is passed as the live flag in preCreateCodec, and 0 logs HEVC and RTMP support.
     */
    private int playScenario;
    private ErrorEventListener errorHandler;
    private ReceiverEventListener receiverEventListener;
    private Runnable firstFrameTask;
    private ISurfaceCallback surfaceCallback;
    private IVideoDisplayedListener videoDisplayedListener;
    private ViewSurfaceListener viewSurfaceListener;
    private ITextureListener textureListener;
    private IGLErrorListener glErrorListener;

    /**
     * Delegates first, so init runs with EGL_NO_CONTEXT. init never builds the surface context, so
     * the context assigned here is the one createSurfaceContext later reads.
     */
    public PlayerSession(Context context, SessionContainer container, EGLContext eglContext) {
        this(context, container, false);
        this.eglContext = eglContext;
    }

    /**
     * Reads every switch and delay once, so later config changes do not reach an existing session.
     * It then builds the modules around sessionCallback and calls init last, after all anonymous
     * listeners exist, because init passes receiverEventListener to the container.
     */
    public PlayerSession(Context context, SessionContainer container, boolean useSingleSurface) {
        eglContext = EGL10.EGL_NO_CONTEXT;
        renderTimestamp = new AtomicLong(0L);
        selfRef = new WeakReference<>(this);
        options = new ArrayList<>();
        mockOptions = new CopyOnWriteArrayList<>();
        debugViewEnabled = AVCommonShell.getInstance().getFlag("av_foundation.player_debugview", false);
        surfaceReadyEscape = BoolConfigShell.getInstance().getBoolean("ab_escape_view_surface_ready_5570", true);
        startSurfaceDisabled = InnerPlayerGreyUtil.isAB("ab_start_surface_disable_0610", false);
        releaseCrashFix = InnerPlayerGreyUtil.isABWithSuffix("ab_fix_release_crash_6170", false);
        surfaceViewBlackFix = InnerPlayerGreyUtil.isABWithSuffix("ab_fix_surface_view_black", false);
        removeViewDelayMs = NumberUtilsShell.getInstance()
                .getInt(ExpConfigShell.getInstance().getExtraConfig("player_base.remove_view_delay_time", "2000"), 2000);
        surfaceViewFlashFix = InnerPlayerGreyUtil.isABWithSuffix("ab_fix_surface_view_flash_bug_6230", false);
        changeContextDelayMs = NumberUtilsShell.getInstance()
                .getInt(ExpConfigShell.getInstance().getExtraConfig("player_base.change_context_delay_time", "500"), 500);
        corePauseStatus = InnerPlayerGreyUtil.isABWithMemCache("ab_use_coreplayer_pause_status_0659", false);
        disablePreDecoder = InnerPlayerGreyUtil.isABWithMemCache("ab_disable_pre_decoder_in_software_698", false);
        releaseGuard = new PlayerStateChecker(this);
        sessionCallback = new SessionCallbackImpl();
        dataSourceFactory = new DataSourceHandler(sessionCallback);
        stateHolder = new StateModule(sessionCallback);
        playerEventListeners = new LinkedHashSet<>();
        errorEventListeners = new LinkedHashSet<>();
        exceptionEventListeners = new LinkedHashSet<>();
        lock = new Object();
        messenger = new NativeMessageHandler(sessionCallback);
        timeTracker = new ProgressModule(sessionCallback);
        audioFocusController = new AudioFocusModule(sessionCallback);
        videoCapability = new PlayerErrorModule(sessionCallback);
        audioCapability = new ExceptionModule(sessionCallback);
        reporterProvider = new ReportModule(sessionCallback);
        audioManagerFix = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_audio_manager_module_0656", false);
        snapshotDelayMs = NumberUtilsShell.getInstance()
                .getInt(ExpConfigShell.getInstance().getConfig("ab_show_snapshot_delay_time_6620", "15"), 15);
        renderTypeSwitching = false;
        singleSurfaceView = false;
        skipSurfaceReset = false;
        sfStartCrashFix = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_sf_start_crash_0673", false);
        filterDiffCore = InnerPlayerGreyUtil.isABWithMemCache("ab_filter_diff_core_message_0675", false);
        tronAbrEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_tron_abr_0684", false);
        attachSurfaceUntilStart = InnerPlayerGreyUtil.isABWithMemCache("ab_attach_surfaceview_until_start_0694", false);
        // receives all events coming from the core player
        playerEventHandler = new EventMapper() {
            @Override
            public void onEvent(int event, Bundle bundle) {
                // Every event except -99019 and -99099 is logged.
                if (event != -99019 && event != -99099) {
                    PlayerLogger.i(TAG, sessionTag, "onPlayerEvent " + event);
                }
                if (handleInnerEvent(event, bundle) > 0) {
                    // The bundle of a consumed event is cleared, so a holder of the same Bundle
                    // sees no leftover data.
                    if (bundle != null) {
                        bundle.clear();
                    }
                    return;
                }
                dispatchPlayerEvent(event, bundle);
            }
        };
        // Data events have a single receiver; with no dataListener they are dropped.
        playerDataHandler = new DataEventListener() {
            @Override
            public void onData(int event, byte[] bytes, Bundle bundle) {
                if (dataListener != null) {
                    dataListener.onData(event, bytes, bundle);
                }
            }
        };
        exceptionHandler = new InfoEventListener() {
            @Override
            public void onInfo(int what, int extra, Bundle bundle) {
                PlayerLogger.i(TAG, sessionTag, "onExceptionEvent: " + what + ":" + extra);
                // Modules are notified first, under lock; the external listener is called after
                // the lock is released.
                synchronized (lock) {
                    for (InfoEventListener listener : exceptionEventListeners) {
                        listener.onInfo(what, extra, bundle);
                    }
                }
                if (PlayerSession.this.exceptionEventListener != null) {
                    PlayerSession.this.exceptionEventListener.onInfo(what, extra, bundle);
                }
            }
        };
        playScenario = 1;
        // Every registered module sees the error, even when handleError then consumes it. Only
        // unconsumed errors reach the external listener and the container, and mark the session
        // stopped.
        errorHandler = new ErrorEventListener() {
            @Override
            public void onError(int errorCode, Bundle bundle) {
                PlayerLogger.i(TAG, sessionTag, "onErrorEvent " + errorCode);
                synchronized (lock) {
                    for (ErrorEventListener listener : errorEventListeners) {
                        listener.onError(errorCode, bundle);
                    }
                }
                if (handleError(errorCode, bundle)) {
                    return;
                }
                if (errorEventListener != null) {
                    errorEventListener.onError(errorCode, bundle);
                }
                if (container != null) {
                    container.dispatchErrorEvent(errorCode, bundle);
                }
                MultiPlayingChecker.getInstance().markStopped(selfRef);
            }
        };
        // Overrides nothing, so the container gets the interface's default behaviour.
        receiverEventListener = new ReceiverEventListener() {
        };
        // A single instance, so start and cleanDisplay can cancel a pending post with
        // removeUiTask.
        firstFrameTask = new Runnable() {
            @Override
            public void run() {
                notifyFirstFrameSnapshot();
            }
        };
        surfaceCallback = new ISurfaceCallback() {
            @Override
            public void onFirstFrameBitMapReady() {
                PlayerLogger.i(TAG, sessionTag, "onFirstFrameBitMapReady");
                if (singleSurfaceView) {
                    ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "PlayerSession#onFirstFrameBitmapReady", firstFrameTask);
                }
            }

            @Override
            public void onSurfaceReady(Surface surfaceIn) {
                PlayerLogger.i(TAG, sessionTag, "onSurfaceCreated = " + surfaceIn);
                // A null surface is ignored, so the previously bound surface stays in use.
                if (surfaceIn == null) {
                    PlayerLogger.i(TAG, sessionTag, "onSurfaceCreated equal returrn");
                    return;
                }
                // Report only when prepare armed the timer; zeroing it afterwards keeps the report
                // to one per prepare.
                if (surfaceReadyStartTime > 0L) {
                    final long duration = System.currentTimeMillis() - surfaceReadyStartTime;
                    ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "PlayerSession#onSurfaceReady", new Runnable() {
                        @Override
                        public void run() {
                            getReporter().setFloatReportData("surface_ready_dur", duration);
                        }
                    });
                    surfaceReadyStartTime = 0L;
                }
                // The surface is stored before binding so that a later prepare can rebind it to a
                // new core; a start waiting for it is then retried.
                surface = surfaceIn;
                bindSurface(surface);
                checkStartOnSurface();
            }
        };
        videoDisplayedListener = new IVideoDisplayedListener() {
            @Override
            public void onVideoDisplayed(View view, long startTime, long realDisplayTime) {
                PlayerLogger.i(TAG, sessionTag, "onVideoDisplayed");
                // The display time is sent to the core before the view check, so it is sent even
                // for a view that was already replaced.
                setPlayerProperty(new PlayerProperty(20116, Long.valueOf(startTime)));
                if (renderView != view) {
                    PlayerLogger.i(TAG, sessionTag, "onVideoDisplayed view not match");
                    return;
                }
                // Ends a render-type swap: the new view has drawn, so the covering snapshot can
                // go.
                if (renderTypeSwitching && container != null) {
                    container.hideSnapShot();
                    renderTypeSwitching = false;
                }
                Bundle bundle = new Bundle();
                bundle.putLong("long_display_real_time", realDisplayTime);
                dispatchPlayerEvent(-99071, bundle);
                playerState.setHasVideoDisplayed(true);
            }
        };
        viewSurfaceListener = new ViewSurfaceListener() {
            @Override
            public void onSurfaceCreated(View view) {
                PlayerLogger.i(TAG, sessionTag, "onViewDisplayReady");
                if (renderView != view) {
                    PlayerLogger.i(TAG, sessionTag, "onViewDisplayReady view not match");
                    return;
                }
                playerState.setViewSurfaceReady(true);
                // With surfaceReadyEscape on, tryStart never waits for the view surface, so there
                // is nothing to resume here.
                if (!surfaceReadyEscape) {
                    checkStartOnSurface();
                }
                // Pairs with the -99015 case: when the first frame came before the view surface,
                // the gap is measured from the first-frame time to now.
                if (playerState.needReportViewSurfaceGap()) {
                    PlayerLogger.i(TAG, sessionTag, "needReportViewSurfaceGap when viewSurfaceReady");
                    playerState.setNeedReportViewSurfaceGap(false);
                    getReporter().setFloatReportData("first_frame_to_view_ready",
                            System.currentTimeMillis() - playerState.getFirstFrameTime());
                }
            }

            @Override
            public void onSurfaceDestroyed(View view) {
                PlayerLogger.i(TAG, sessionTag, "onViewSurfaceDestroy");
                playerState.setViewSurfaceReady(false);
            }
        };
        // Registered only when a real EGL context was given; texture data is forwarded as data
        // event -77004 with no bytes.
        textureListener = new ITextureListener() {
            @Override
            public void onTextureData(Bundle bundle) {
                if (dataListener != null) {
                    dataListener.onData(-77004, null, bundle);
                }
            }
        };
        glErrorListener = new IGLErrorListener() {
            @Override
            public void getError(int error) {
                getReporter().setFloatReportData("video_render_error_code", error);
            }
        };
        init(context, container, useSingleSurface);
    }

    public PlayerSession(Context context, boolean useSingleSurface) {
        this(context, null, useSingleSurface);
    }

    /**
     * Delivery order: external listener, container, releaseGuard, then the modules under lock.
     * Fields are copied into locals so that a concurrent setter cannot null them between the check
     * and the call.
     */
    private void dispatchPlayerEvent(int event, Bundle bundle) {
        EventMapper listener = this.playerEventListener;
        if (listener != null) {
            listener.onEvent(event, bundle);
        }
        SessionContainer container = this.container;
        if (container != null) {
            container.dispatchPlayEvent(event, bundle);
        }
        releaseGuard.onPlayerEvent(event, bundle);
        synchronized (lock) {
            for (EventMapper eventListener : playerEventListeners) {
                eventListener.onEvent(event, bundle);
            }
        }
    }

    // returns a positive value when the event is consumed here
    private int handleInnerEvent(int event, Bundle bundle) {
        // Most cases only update state and return 0, so the event is still dispatched. Only the
        // -99074 and -99073 cases and three branches of -99052 return 1.
        switch (event) {
            case -99119:
                // An empty or missing gear string leaves the current gear unchanged.
                if (bundle != null) {
                    String gear = bundle.getString("gear");
                    if (!TextUtils.isEmpty(gear)) {
                        setGear(gear);
                    }
                }
                break;
            case -99086:
                // initCapabilities registers PreparedModule only when this switch is off, so
                // -99086 is handled here only when that module is absent.
                if (InnerPlayerGreyUtil.enableOnPreparedOpt()) {
                    handlePrepared();
                }
                break;
            case -99076:
                // initTronPlayer posts this event through notifyInit after creating a core, so the
                // tag picks up the new core address.
                sessionTag = NullSafeOps.safeHashCode(this) + "@" + getCoreAddr();
                break;
            case -99075:
                MultiPlayingChecker.getInstance().setPendingInvisible(selfRef);
                break;
            case -99074:
                // The rotation is applied to the view but not stored in playerState, unlike the
                // -99020 case.
                if (bundle != null) {
                    IRenderView view = this.renderView;
                    if (view != null) {
                        view.setVideoRotation(bundle.getInt("int_data"));
                    }
                }
                return 1;
            case -99073:
                // Uses the raw int_arg1 and int_arg2 values; updateVideoSize ignores a size where
                // either side is 0.
                if (bundle != null) {
                    playerState.parseVideoSize(bundle);
                    updateVideoSize(bundle.getInt("int_arg1"), bundle.getInt("int_arg2"));
                }
                return 1;
            case -99072: {
                IRenderView view = this.renderView;
                if (view != null) {
                    // The timestamp lets the -99015 case measure first_frame_async_gap.
                    renderTimestamp.set(System.currentTimeMillis());
                    if (!sfStartCrashFix) {
                        view.notifyFirstFrameDecoded(true);
                    }
                }
                break;
            }
            case -99052:
                if (bundle != null) {
                    // focus_level takes precedence over int_data. For example, a bundle with
                    // focus_level 2 calls setFocusLevel(2) and is consumed; a bundle with only
                    // int_data -3 sends property 20121 = 1; any other int_data falls through and
                    // is dispatched.
                    if (bundle.getInt("focus_level", -1) != -1) {
                        setFocusLevel(bundle.getInt("focus_level"));
                        return 1;
                    }
                    if (bundle.getInt("int_data") == 3) {
                        setFlagProperty(false);
                        return 1;
                    }
                    if (bundle.getInt("int_data") == -3) {
                        setFlagProperty(true);
                        return 1;
                    }
                }
                break;
            case -99020:
                if (bundle != null) {
                    // The rotation is stored first so that later views get it through
                    // bindSurfaceContext.
                    playerState.setRotation(bundle.getInt("int_data"));
                    IRenderView view = this.renderView;
                    if (view != null) {
                        view.setVideoRotation(playerState.getVideoRotation());
                    }
                }
                break;
            case -99018:
                // onPreparedCore dispatches -99018, so this auto-start check runs after every
                // prepared callback.
                onPreparedInternal();
                break;
            case -99017:
                if (bundle != null) {
                    // Unlike -99073, this passes the real size from playerState to the view, then
                    // writes the real display size back into the bundle for downstream listeners.
                    playerState.parseVideoSize(bundle);
                    updateVideoSize(playerState.getRealVideoWidth(), playerState.getReadlVideoHeight());
                    playerState.getVideoRealDisplaySizeBundle(bundle);
                }
                break;
            case -99016:
                // Flag 2 is the loop bit in onFlagsChanged, so a looping session stays marked as
                // playing.
                if (!hasFlag(2)) {
                    MultiPlayingChecker.getInstance().markStopped(selfRef);
                }
                break;
            case -99015: {
                // Records that rendering began and when; the first-frame time feeds the
                // first_frame_to_view_ready report.
                playerState.setHasStartRender(true);
                playerState.setFirstFrameTime(System.currentTimeMillis());
                // Re-applies the volume, or 0 when muted, as the first frame renders.
                restoreVolume();
                IRenderView view = this.renderView;
                if (view != null) {
                    // Reported only when -99072 was seen first and recorded a timestamp.
                    if (renderTimestamp.get() != 0L) {
                        getReporter().setFloatReportData("first_frame_async_gap",
                                System.currentTimeMillis() - renderTimestamp.get());
                    }
                    view.notifyFirstFrameDecoded(true);
                } else if (InnerPlayerGreyUtil.isABWithSuffix("ab_change_video_display_time_0626", false)
                        && isSurfaceRenderType()) {
                    setPlayerProperty(new PlayerProperty(20116, Long.valueOf(System.currentTimeMillis())));
                    PlayerLogger.i(TAG, sessionTag, "set video_display to core when render_view is null");
                }
                // If the view surface is already ready, the gap is 0. Otherwise the flag is set
                // and viewSurfaceListener reports the real gap when the surface appears.
                if (playerState.isViewSurfaceReady()) {
                    getReporter().setFloatReportData("first_frame_to_view_ready", 0.0F);
                    break;
                }
                PlayerLogger.i(TAG, sessionTag, "needReportViewSurfaceGap when firstFrameRender");
                playerState.setNeedReportViewSurfaceGap(true);
                break;
            }
            case -99008: {
                // reset dispatches -99008; the view is told that no decoded frame is current.
                playerState.setHasStartRender(false);
                IRenderView view = this.renderView;
                if (view != null) {
                    view.notifyFirstFrameDecoded(false);
                }
                break;
            }
            case -99007: {
                // stop dispatches -99007; besides resetting the view's first-frame state, the
                // session is marked stopped.
                IRenderView view = this.renderView;
                if (view != null) {
                    view.notifyFirstFrameDecoded(false);
                }
                MultiPlayingChecker.getInstance().markStopped(selfRef);
                break;
            }
            case -99005:
                // pause and start dispatch -99005 and -99004, so MultiPlayingChecker follows calls
                // made on this session.
                MultiPlayingChecker.getInstance().markPaused(selfRef);
                break;
            case -99004:
                MultiPlayingChecker.getInstance().markPlaying(selfRef);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Reads the started state, queues a core start on the work thread if it is set, then posts
     * onPreparedCore to the UI side. postIdle discards that post if the core was replaced
     * meanwhile.
     */
    private void handlePrepared() {
        boolean needStart = getParameters(103).getBoolean("bool_is_started");
        PlayerLogger.i(TAG, sessionTag, "needStart: " + needStart);
        if (needStart) {
            runOnWorkThread(() -> startCorePlayer());
        }
        sessionCallback.postIdle(() -> onPreparedCore());
    }

    private void notifyFirstFrameSnapshot() {
        // Only a Bitmap is used, and it is shown only while the state manager reports prepare or
        // stop; during playback the live view is left alone.
        Object obj = getParameters(111).getObject("obj_fst_frame");
        if (obj instanceof Bitmap) {
            boolean isPrepare = getParameters(103).getBoolean("bool_is_prepare");
            boolean isStop = getParameters(103).getBoolean("bool_is_stop");
            SessionContainer container = this.container;
            if (container != null && (isPrepare || isStop)) {
                container.setSnapShot((Bitmap) obj);
                PlayerLogger.i(TAG, sessionTag, "setFstFrameBitmapSnap height: " + this.container.getHeight());
            }
        }
    }

    private void initCapabilities() {
        // The debug HUD is added only when the debug view flag is on, the app is in debug mode and
        // the route exists.
        if (debugViewEnabled && PlayerLogger.isDebug(AVCommonShell.getInstance().getContext())
                && Router.hasRoute("IDebugService")) {
            IDebugService.getInstance().addHudCover(this);
        }
        // stateHolder goes first, and the set keeps insertion order, so state is updated before
        // the other modules see an event.
        registerModule(stateHolder);
        registerCapability("TIMERREPORT_CAPABILITY", new ReportingPlayerListener(sessionCallback));
        if (!InnerPlayerGreyUtil.enableOnPreparedOpt()) {
            registerCapability("ONPREPARED_CAPABILITY", new PreparedModule(sessionCallback));
        }
        registerModule(timeTracker);
        registerModule(reporterProvider);
        registerModule(audioFocusController);
        registerModule(videoCapability);
        registerModule(audioCapability);
    }

    /**
     * Each module joins all three listener sets, so it receives player, error and exception events
     * alike.
     */
    private void registerModule(BaseModule module) {
        synchronized (lock) {
            playerEventListeners.add(module);
            errorEventListeners.add(module);
            exceptionEventListeners.add(module);
        }
    }

    /**
     * Sets renderViewDirty only on a real change. For example, at type 4, setRenderType(2) maps to
     * 4 and leaves the view; setRenderType(5) marks it dirty and updateRender rebuilds it, except
     * in async-render mode, where nothing is built until start.
     */
    private void changeRenderType(int type) {
        // types 1, 2 and 3 are always rendered as type 4
        if (type == 1 || type == 2 || type == 3) {
            type = 4;
        }
        renderViewDirty = renderType != type;
        renderType = type;
        SessionContainer container = this.container;
        if (container != null) {
            container.setRenderType(type);
        }
        updateRender(false);
    }

    private boolean isMuted() {
        // Mute is bit 4 of flags, the same bit onFlagsChanged forwards to the audio focus module.
        return hasFlag(4);
    }

    private void enableAutoSnapshot() {
        // The snapshot is requested on pause but shown only if playback has not resumed by the
        // time the bitmap arrives.
        if (playerState.getEnableAutoSnapShot()) {
            snapshot(new VideoSnapShotListener() {
                @Override
                public void getBitmap(Bitmap bitmap) {
                    if (container != null && bitmap != null && !isPlaying2()) {
                        container.setSnapShot(bitmap);
                    }
                }
            }, 0);
        }
    }

    private void markAutoSnapshotFinish() {
        // Runs on every start; the snapshot is hidden only when auto snapshot is enabled.
        if (playerState.getEnableAutoSnapShot()) {
            SessionContainer container = this.container;
            if (container != null) {
                container.hideSnapShot();
            }
        }
    }

    private void postPlayerProperty(PlayerProperty property) {
        // Every property write goes through here, so core properties are set on the work thread,
        // and only if a core exists when the task runs.
        runOnWorkThread(() -> setPropertyCore(property));
    }

    private void updateUserDataDecoder() {
        runOnWorkThread(() -> setUserDataDecoderCore());
    }

    /**
     * changed holds the bits just added or removed, and set tells which. For example,
     * addFlags(0x12) turns looping on, sending 1 to properties 20404 and 20405, and keeps the
     * screen on; removeFlags(0x12) sends 0 and releases keep-screen-on.
     */
    private void onFlagsChanged(boolean set, int changed) {
        if ((changed & 2) == 2) {
            this.loopMode = set ? 1 : 0;
            playerState.setLoop(set);
            setPlayerProperty(new PlayerProperty(20404, Long.valueOf(set ? 1L : 0L)));
            setPlayerProperty(new PlayerProperty(20405, Long.valueOf(set ? 1L : 0L)));
        }
        if ((changed & 4) == 4) {
            audioFocusController.setMuted(set);
        }
        if ((changed & 0x10) == 16) {
            SessionContainer container = this.container;
            if (container != null) {
                container.setKeepScreenOn(set);
            }
        }
        if ((changed & 0x20) == 32) {
            playerState.setIsUserDataEnable(set);
            updateUserDataDecoder();
        }
        if ((changed & 0x400) == 1024) {
            setPlayerProperty(new PlayerProperty(20401, Long.valueOf(set ? 1L : 0L)));
        }
    }

    /**
     * Called on the work thread via addOptionCore. The option is kept for replay on every later
     * core and applied now if a core exists.
     */
    private void addOption(PlayerOption option) {
        options.add(option);
        TronMediaPlayer player = this.player;
        if (player != null) {
            applyOption(player, option);
        }
    }

    private void attachContainerInternal(ViewGroup group) {
        // Only surface rendering checks for a context change before re-parenting the container.
        if (surfaceViewBlackFix && isSurfaceRenderType()) {
            checkContextChange(group);
        }
        updateUserContainer(group);
        // Assumes container is set, which init guarantees.
        container.setReceiverGroup(receiverGroup);
        updateRender(false);
    }

    /**
     * On the first attach this only records the context. Moving to a group from a different
     * Context schedules a delayed detach of the current render view, so the next updateRender
     * builds a new one.
     */
    private void checkContextChange(ViewGroup group) {
        Context groupContext;
        if (group != null) {
            groupContext = group.getContext();
        } else {
            groupContext = null;
        }
        if (lastContext.get() != null && groupContext != null && groupContext != lastContext.get()) {
            delayClearRenderView(removeViewDelayMs);
        }
        if (groupContext != null) {
            lastContext = new WeakReference<>(groupContext);
        }
    }

    private void updateUserContainer(ViewGroup group) {
        // With no parent, or a different parent, the container is moved into group at full size.
        // With the same parent, nothing changes. With a null group, the container is only
        // detached.
        ViewParent parent = container.getParent();
        if (parent instanceof ViewGroup) {
            if (parent != group) {
                ((ViewGroup) parent).removeView(container);
                PlayerLogger.i(TAG, sessionTag, "updateUserContainer remove userContainer");
                if (group != null) {
                    // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the container fills group in
                    // both directions.
                    group.addView(container, new ViewGroup.LayoutParams(-1, -1));
                    PlayerLogger.i(TAG, sessionTag, "updateUserContainer add userContainer");
                }
            } else {
                PlayerLogger.w(TAG, sessionTag, "updateUserContainer parent equal return");
            }
        } else if (group != null) {
            group.addView(container, new ViewGroup.LayoutParams(-1, -1));
            PlayerLogger.i(TAG, sessionTag, "updateUserContainer add userContainer");
        }
    }

    private void clearSurfacePost() {
        // Clearing goes through the work thread, so it takes its turn behind earlier core calls.
        runOnWorkThread(() -> clearSurfaceCore());
    }

    private void sendError(int what, int extra) {
        // The error travels as event -99087 through dispatchEvent, not through errorHandler, so
        // handleError does not see it.
        Bundle bundle = new Bundle();
        bundle.putInt("int_arg1", what);
        bundle.putInt("int_arg2", extra);
        dispatchEvent(-99087, bundle);
    }

    private void preCreateCodec(DataSource ds) {
        // dataSourceFactory decides per scenario and source whether to pre-create a decoder;
        // without SPS/PPS text nothing is pre-created.
        if (dataSourceFactory.shouldPreDecode(this.playScenario, ds)) {
            boolean isH265 = ds.getIsH265();
            String spsPps = ds.getSpsPps();
            boolean isLiveScenario = this.playScenario == 1;
            if (!TextUtils.isEmpty(spsPps)) {
                PlayerLogger.i(TAG, sessionTag, "setPreCreateCodecInfo: " + isH265 + "|" + spsPps + "|" + isLiveScenario);
                setPreCreateCodec(spsPps, isH265, isLiveScenario);
            }
        }
    }

    private void resetTag() {
        // Drops the old core's address so that logs from the new prepare do not carry it.
        coreAddr = "";
        sessionTag = "" + NullSafeOps.safeHashCode(this);
    }

    /**
     * Returns 1 as soon as the call is queued; the core's own result arrives later as event -99079
     * from prepareCore.
     */
    private int prepareAsync() {
        PlayerLogger.d(TAG, sessionTag, "prepareAsync called");
        getReporter().setTimeBegin("find_stream_info_time_duration");
        getReporter().setStrReportData("player_prepare_network",
                ReporterUtil.convertReportNetWorkType(NetworkCacheUtilsShell.getInstance().getCacheType()));
        runOnWorkThread(() -> prepareCore());
        return 1;
    }

    private int pauseCore() {
        int ret;
        // Pausing needs a start command in the state manager; otherwise it returns -1013 and
        // queues nothing.
        if (getParameters(103).getBoolean("bool_has_start_command")) {
            getReporter().setStallEnd("old_stall_duration");
            runOnWorkThread(() -> pauseInternal2());
            ret = 1;
        } else {
            ret = -1013;
        }
        return ret;
    }

    private void bindSurface(Surface surface) {
        // A null surface is still posted, which detaches the surface from the core.
        if (surface == null) {
            PlayerLogger.i(TAG, sessionTag, "setSurfaceInner null");
        }
        runOnWorkThread(() -> setSurfaceCore(surface));
    }

    private void updateVideoSize(int width, int height) {
        // A 0 width or height is ignored, so an unknown size never reaches the view.
        if (width != 0 && height != 0) {
            IRenderView view = this.renderView;
            if (view != null) {
                view.onVideoSizeChanged(width, height);
            }
        }
    }

    private void onPreparedInternal() {
        PlayerLogger.i(TAG, sessionTag, "onPrepared");
        // Stores the stream metadata the core reports under 1015 before any auto-start.
        playerState.setSteamInfo((Bundle) getParameter(1015).getObject("obj_media_meta"));
        if ((flags & 1) == 1) {
            start();
        }
    }

    private int tryStart() {
        // Return codes: 1011 means waiting for a surface and sets needBinderSurfaceToStart; -999
        // means there is no data source; otherwise startPlayer's 1 or 1010. For example, with flag
        // 64 set, surfaceReadyEscape off and no view surface, it returns 1011, and
        // viewSurfaceListener retries later.
        if (!playerState.isViewSurfaceReady() && hasFlag(64) && !surfaceReadyEscape) {
            PlayerLogger.i(TAG, sessionTag, "onInternalStart FLAG_START_WAIT_SURFACE_CREATE return wait ViewSurface");
            playerState.setNeedBinderSurfaceToStart(true);
            return 1011;
        }
        // The second wait covers the core surface. Scenario 3 never waits, since it builds no
        // render view.
        if (!startSurfaceDisabled && hasFlag(64) && surface == null && playScenario != 3) {
            PlayerLogger.i(TAG, sessionTag, "onInternalStart FLAG_START_WAIT_SURFACE_CREATE return wait surface");
            playerState.setNeedBinderSurfaceToStart(true);
            return 1011;
        }
        getReporter().addFstVideoTimeLineEvent("11", System.currentTimeMillis());
        int ret = -999;
        if (!playerState.isDataSourceEmpty()) {
            PlayerLogger.i(TAG, sessionTag, "onInternalStart real start");
            ret = startPlayer();
            // Sent only under this AB switch, after a real start attempt.
            if (audioManagerFix) {
                dispatchEvent(-99100, null);
            }
            SessionContainer container = this.container;
            if (container != null) {
                container.setKeepScreenOn(true);
            }
        }
        return ret;
    }

    private int startPlayer() {
        return startPlayerInternal();
    }

    private int startPlayerInternal() {
        // Property 12145 is reset to 0 on every start attempt, even one that returns 1010.
        setPlayerProperty(new PlayerProperty(12145, Long.valueOf(0L)));
        // Without start-on-prepared, the core start is queued only once the player has reached
        // state 20000, the state reported as bool_has_prepared; before that it returns 1010.
        if (InnerPlayerGreyUtil.enableStartOnPrepared() || getStateManager().hasPlayerState(20000)) {
            getReporter().setTimeBegin("old_playing_duration");
            getReporter().setTimeBegin("main_thread_start_duration");
            getReporter().addFstVideoTimeLineEvent("8", System.currentTimeMillis());
            runOnWorkThread(() -> startCore());
            return 1;
        }
        return 1010;
    }

    private void setVolumeAsync(float left, float right) {
        // The reporter gets the volume right away; the core gets it on the work thread.
        getReporter().setVolume(left, right);
        runOnWorkThread(() -> setVolumeCore(left, right));
    }

    private void restoreVolume() {
        // Muted sessions are driven to 0 while the stored volume stays intact for later.
        if (isMuted()) {
            setVolumeAsync(0.0F, 0.0F);
        } else {
            setVolumeAsync(playerState.getLeftVolume(), playerState.getRightVolume());
        }
    }

    private void checkStartOnSurface() {
        // This switch turns off start-on-surface entirely, matching tryStart, which then does not
        // wait for the core surface.
        if (startSurfaceDisabled) {
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "PlayerSession#checkStartWhenSurfaceReady", new Runnable() {
            @Override
            public void run() {
                doStartWhenSurfaceReady();
            }
        });
    }

    private void doStartWhenSurfaceReady() {
        // Retries only a start that tryStart deferred. The pending flag is cleared on a result
        // that is non-negative and not 1011, such as 1 or 1010, while -999 keeps it so the next
        // surface retries.
        if (hasFlag(64) && playerState.isNeedBinderSurfaceToStart()) {
            PlayerLogger.i(TAG, sessionTag, "doStartWhenSurfaceReady");
            int ret = tryStart();
            if (ret >= 0 && ret != 1011) {
                playerState.setNeedBinderSurfaceToStart(false);
            }
        }
    }

    private void releaseSurfaceContext() {
        // The core drops its surface first. The field is nulled before the old context is
        // released, so a later updateRender builds a fresh one; the release itself hops from the
        // work thread to the UI thread.
        clearSurfacePost();
        if (this.surfaceContext != null) {
            PlayerLogger.i(TAG, sessionTag, "release SurfaceContext .");
            ISurfaceContext oldContext = this.surfaceContext;
            this.surfaceContext = null;
            runOnWorkThread(() -> releaseContextOnUi(oldContext));
        }
    }

    private void setProtocol(PlayerProtocol protocol) {
        if (protocol != null) {
            this.protocol = protocol;
        }
    }

    private void applyInfiniteLoop(PlayerProtocol config) {
        // The first infinite_loop option sets loop state from its long value, where 1 means loop;
        // later entries are not read.
        if (config.getPlayerProtocolBuilder().getExtraOptionList() != null) {
            Iterator iterator = NullSafeOps.safeListIterator(config.getPlayerProtocolBuilder().getExtraOptionList());
            while (iterator.hasNext()) {
                PlayerOption option = (PlayerOption) iterator.next();
                if (NullSafeOps.safeEquals("infinite_loop", option.optName)) {
                    playerState.setLoop(UnboxGuard.unboxLong(option.longVal) == 1L);
                    return;
                }
            }
        }
    }

    private IParameter getCoreParameter(int extra) {
        // With no core, an empty ParameterImpl is returned, so callers read default values.
        TronMediaPlayer player = this.player;
        if (player != null) {
            ICoreParameter property = player.getProperty(extra);
            return new ParameterImpl(property);
        }
        return new ParameterImpl();
    }

    /**
     * Static and weak on both the session and the view, so a pending delayed message keeps neither
     * alive; the view is detached only if it still has a ViewGroup parent.
     */
    private static void handleDelayRemove(WeakReference<PlayerSession> sessionRef, Message message) {
        if (message.what == 1001) {
            PlayerSession session = sessionRef.get();
            if (session != null) {
                PlayerLogger.i(TAG, "" + NullSafeOps.safeHashCode(session), "will delay remove view");
                WeakReference viewRef = (WeakReference) message.obj;
                if (viewRef != null) {
                    View view = (View) viewRef.get();
                    if (view != null) {
                        ViewParent parent = view.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(view);
                            PlayerLogger.i(TAG, "" + NullSafeOps.safeHashCode(session), "did delay remove view");
                        }
                    }
                }
            }
        }
    }

    private void startCorePlayer() {
        TronMediaPlayer player = this.player;
        if (player != null) {
            player.start();
        }
    }

    private boolean isCoreAddrMismatch(String expected, String current) {
        // An empty current address counts as a mismatch. For example, expected A with current B
        // returns true and reports filter_diff_core_message; with filterDiffCore off, it always
        // returns false.
        if (filterDiffCore && (TextUtils.isEmpty(current) || !TextUtils.equals(expected, current))) {
            PlayerLogger.i(TAG, sessionTag, "core addr is different, return");
            getReporter().setFloatReportData("filter_diff_core_message", 1.0F);
            return true;
        }
        return false;
    }

    private void setPreCreateCodec(String spsPps, boolean isH265, boolean isLiveScenario) {
        TronMediaPlayer player = this.player;
        if (player != null) {
            player.setPreCreateCodecInfo(spsPps, isH265, isLiveScenario);
        }
    }

    private void addBitStreamCore(DataSource ds) {
        TronMediaPlayer player = this.player;
        if (player != null) {
            player.addBitStreamList(ds.getChildren(), ds.getBitrate());
        }
    }

    private static void releaseContextOnUi(ISurfaceContext context) {
        // The context is released on the UI thread, to which this hops from the work thread.
        PlayerThreadImpl.runOnUIThread(() -> releaseContext(context));
    }

    private static void releaseContext(ISurfaceContext context) {
        if (context != null) {
            context.release();
        }
    }

    private void setVolumeCore(float left, float right) {
        if (player != null) {
            PlayerLogger.i(TAG, sessionTag, "setVolumeInner: " + left + " " + right);
            player.setVolume(left, right);
        }
    }

    private void startCore() {
        // -998 stays only if an unexpected path skips every assignment. A missing core gives
        // -1005; an exception sends error -2001/20001 and gives -1009; the result is always posted
        // back as -99080.
        int ret = -998;
        try {
            getReporter().addFstVideoTimeLineEvent("9", System.currentTimeMillis());
            TronMediaPlayer player = this.player;
            ret = player != null ? player.start() : -1005;
        } catch (Exception e) {
            PlayerLogger.w(TAG, sessionTag, "start error " + e.toString());
            sendError(-2001, 20001);
            ret = -1009;
        } finally {
            final int result = ret;
            runOnMainThread(() -> notifyStartResult(result));
        }
    }

    private void notifyStartResult(int ret) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_start_ret", ret);
        dispatchEvent(-99080, bundle);
    }

    private void setSurfaceCore(Surface surface) {
        TronMediaPlayer player = this.player;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    private void initPlayerAndUpdate() {
        // Runs on the work thread; the user-data decoder switch is re-applied to each new core.
        initTronPlayer(protocol);
        updateUserDataDecoder();
    }

    private void setSurfaceRenderFlag(boolean overlay) {
        // Only a GLRenderSurfaceView gets the overlay change, and only under this AB switch; start
        // sets overlay on, and pause and stop set it off.
        if (InnerPlayerGreyUtil.isABWithMemCache("ab_fix_sfv_overlap_0698", false)) {
            IRenderView view = this.renderView;
            if (view != null && view.getView() instanceof GLRenderSurfaceView) {
                ((GLRenderSurfaceView) this.renderView.getView()).setZOrderMediaOverlay(overlay);
            }
        }
    }

    private int prepareStop() {
        // Stopping needs a preparing or prepared state; otherwise it returns -1012 and leaves the
        // core alone.
        boolean hasPreparing = getParameters(103).getBoolean("bool_has_preparing");
        int ret = 1;
        if (hasPreparing || getParameters(103).getBoolean("bool_has_prepared")) {
            getReporter().setFloatReportData("has_called_stop", 1.0F);
            dispatchEvent(-99091, null);
            runOnWorkThread(() -> stopCore());
        } else {
            ret = -1012;
        }
        return ret;
    }

    private void releaseCorePlayer() {
        PlayerLogger.i(TAG, sessionTag, "releaseInternal");
        // The field is nulled first, so later work-thread tasks see no core; the slow release runs
        // on a separate non-blocking pool.
        TronMediaPlayer oldPlayer = this.player;
        if (oldPlayer != null) {
            this.player = null;
            ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerRelease,
                    "TRONPlayerCoreManager#PlayerRelease", () -> releasePlayer(oldPlayer));
        }
    }

    private void resetCore() {
        // Queued messages are dropped before the new tasks are added, so stale core calls cannot
        // run against the next core.
        dispatchEvent(-99090, null);
        PlayerLogger.i(TAG, sessionTag, "reset, removeAllMessages in main thread");
        IPlayerThread thread = this.playerThread;
        if (thread != null) {
            thread.removeAllExternalMessages();
        }
        // When a stop is already in the target states, stopCore has released the core, so only the
        // reset is queued.
        if (!getStateManager().hasTargetState(-20004)) {
            runOnWorkThread(() -> stopAndReleaseCore());
        }
        runOnWorkThread(() -> resetPlayerCore());
        getReporter().setFloatReportData("play_scenario", playScenario);
        getReporter().setStrReportData("business_id", businessId);
        getReporter().setStrReportData("sub_business_id", subBusinessId);
        getReporter().setFloatReportData("enable_work_thread", 1.0F);
    }

    private boolean isSurfaceRenderType() {
        return renderType == 5;
    }

    private int releaseInternal() {
        // Three tasks are queued in order: detach the surface, release the core, then destroy the
        // work thread, so the thread is destroyed after the others.
        clearSurfacePost();
        PlayerLogger.i(TAG, sessionTag, "release");
        runOnWorkThread(() -> releaseCore());
        destroyPlayerThread();
        dispatchEvent(-99009, null);
        return 1;
    }

    private void destroyPlayerThread() {
        playerState.setInitialized(false);
        runOnWorkThread(() -> destroyPlayerThreadInternal());
    }

    private PlaybackStats getPeerInfo() {
        // Combines the reporter's bitrate history with the TCP speed read from core parameter
        // 1006.
        PlaybackStats stats = new PlaybackStats();
        stats.setHistory(getReporter().getBitrateList());
        stats.setTimestamp(getParameter(1006).getInt64("int64_tcp_speed"));
        return stats;
    }

    private void initDefaultPlayer() {
        // Used by the first prepare of a session. setProtocolAndInit marks the session initialized
        // at once, even though the core is created later on the work thread.
        PlayerLogger.i(TAG, sessionTag, "getDefaultTronPlayer");
        setProtocolAndInit(protocol);
        setPlayScenario(playScenario);
        setBusinessInfo(businessId, subBusinessId);
        if (hasFlag(32)) {
            playerState.setIsUserDataEnable(true);
            updateUserDataDecoder();
        }
        playerState.reInitState();
        // Scenario 0 logs codec support; a Throwable from the native query is only logged.
        if (playScenario == 0) {
            try {
                PlayerLogger.i(TAG, sessionTag,
                        "capability hevc : " + TronMediaPlayer.isSupportAVCapability(3001) + " rtmp : "
                        + TronMediaPlayer.isSupportAVCapability(3002));
            } catch (Throwable e) {
                PlayerLogger.w(TAG, sessionTag, Log.getStackTraceString(e));
            }
        }
    }

    private void initTronPlayer(PlayerProtocol protocol) {
        PlayerLogger.i(TAG, sessionTag, "initTronPlayerAsync");
        // Runs on the work thread. If creating the core throws, player stays null and later core
        // calls return -1005.
        try {
            getReporter().savePlayerInitBeginTime();
            this.player = new TronMediaPlayer();
            getReporter().savePlayerInitEndTime();
            coreAddr = this.player.getCorePlayerAddr();
            sessionTag = hashCode() + "@" + coreAddr;
            this.player.setMessenger(messenger);
            // notifyInit dispatches -99076, so the main side refreshes its tag from the new core.
            runOnMainThread(() -> notifyInit());
        } catch (Throwable e) {
            PlayerLogger.e(TAG, sessionTag, "init TRONPlayer Error " + Log.getStackTraceString(e));
            return;
        }
        PlayerLogger.i(TAG, sessionTag, "initTronPlayerAsync success");
        initWithProtocol(this.player, protocol);
        TronMediaPlayer player = this.player;
        if (player != null) {
            player.setBusinessInfo(businessId, subBusinessId);
        }
    }

    private void initWithProtocol(TronMediaPlayer player, PlayerProtocol protocol) {
        // Also records the protocol passed in, which can be null, unlike setProtocol.
        this.protocol = protocol;
        if (protocol != null) {
            protocolBuilder = protocol.getPlayerProtocolBuilder();
        }
        configurePlayer(player);
    }

    private void applyBuilderOptions(TronMediaPlayer player, PlayerProtocolBuilder builder) {
        if (builder == null) {
            return;
        }
        applyOptions(player, builder.getExtraOptionList());
    }

    /**
     * ab3Key takes precedence over abKey. For the key that matches, flow control decides whether
     * the nested option.option is applied instead of the option itself; null entries are skipped.
     */
    private void applyOptions(TronMediaPlayer player, List<PlayerOption> optionList) {
        if (optionList == null) {
            return;
        }
        Iterator iterator = NullSafeOps.safeListIterator(optionList);
        while (iterator.hasNext()) {
            PlayerOption playerOption = (PlayerOption) iterator.next();
            if (playerOption == null) {
                continue;
            }
            if (!TextUtils.isEmpty(playerOption.ab3Key)) {
                if (PlayerConfigUtil.isAbExpFlowControl(playerOption.ab3Key)) {
                    applyOption(player, playerOption.option);
                } else {
                    applyOption(player, playerOption);
                }
            } else if (!TextUtils.isEmpty(playerOption.abKey)
                    && InnerPlayerGreyUtil.isFlowControl(playerOption.abKey, false)) {
                applyOption(player, playerOption.option);
            } else {
                applyOption(player, playerOption);
            }
        }
        if (InnerPlayerGreyUtil.DEMO_UNIT_TEST) {
            mockOptions.addAll(optionList);
        }
    }

    private void setProtocolAndInit(PlayerProtocol protocol) {
        if (protocol == null) {
            this.protocol = ProtocolController.getDynamicProtocol(businessId, subBusinessId, playScenario);
        } else {
            this.protocol = protocol;
        }
        // The core is created on the work thread, while initialized is set here at once so that a
        // second prepare takes the reset path.
        runOnWorkThread(() -> initPlayerAndUpdate());
        playerState.setInitialized(true);
        getReporter().setContext(AVCommonShell.getInstance().getContext());
    }

    private boolean handleError(int errorCode, Bundle bundle) {
        playerState.setErrorCode(errorCode);
        boolean handled = false;
        // Consumes only an error whose extra_code is -90001 while a data source and an exception
        // listener exist. The exception listener gets -55001, H.265 sources turn off HEVC through
        // HevcSupportManager, and true stops the external error path.
        if (bundle != null && bundle.getInt("extra_code") == -90001) {
            DataSource dataSource = playerState.getDataSource();
            if (dataSource != null) {
                InfoEventListener listener = this.exceptionEventListener;
                if (listener != null) {
                    listener.onInfo(-55001, 0, null);
                    if (dataSource.getIsH265()) {
                        HevcSupportManager.getInstance().disableHevc();
                    }
                    handled = true;
                }
            }
        }
        return handled;
    }

    private void setRenderView(IRenderView view) {
        // In async render mode, a view already held by the container is not set twice.
        if (isAsyncRender() && view != null && container != null && view.getView() == container.getRenderView()) {
            return;
        }
        PlayerLogger.i(TAG, sessionTag, "setRenderView " + renderType);
        // The old view is detached before the new one goes in, so the container never holds both.
        if (this.renderView != null) {
            PlayerLogger.i(TAG, sessionTag, "mRenderView != null");
            View old = this.renderView.getView();
            this.renderView = null;
            container.removeView(old);
        }
        if (view == null) {
            PlayerLogger.i(TAG, sessionTag, "renderView == NULL");
            return;
        }
        this.renderView = view;
        container.setRenderView(view.getView());
        // One surface context serves successive views; it is built only when none exists.
        if (surfaceContext == null) {
            PlayerLogger.i(TAG, sessionTag, "setRenderView create SurfaceContext");
            createSurfaceContext();
        }
        bindSurfaceContext();
    }

    private void clearRenderView() {
        // Also resets view-surface and displayed state, so listeners wait for the next view.
        if (renderView != null) {
            PlayerLogger.i(TAG, sessionTag, "clearRenderView");
            View old = renderView.getView();
            renderView = null;
            container.removeView(old);
        }
        playerState.setViewSurfaceReady(false);
        playerState.setHasVideoDisplayed(false);
    }

    private void delayClearRenderView(int delay) {
        // The field is cleared at once, but the view leaves its parent only after the delay.
        // Without a handler it stays attached.
        if (renderView != null) {
            PlayerLogger.i(TAG, sessionTag, "delayClearRenderView");
            View old = renderView.getView();
            renderView = null;
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.obj = new WeakReference<>(old);
            PddHandler handler = this.handler;
            if (handler != null) {
                handler.sendMessageDelayed("AVSDK#RemoveRenderView", msg, delay);
            }
        }
        playerState.setViewSurfaceReady(false);
        playerState.setHasVideoDisplayed(false);
    }

    private boolean isRenderViewNeedUpdate() {
        // True when there is no view, or when the render type changed.
        return renderView == null || renderViewDirty;
    }

    private boolean isAsyncRender() {
        return attachSurfaceUntilStart && singleSurfaceView;
    }

    private void updateRender(boolean lazy) {
        // Scenario 3 and gift players never get a render view.
        if (playScenario != 3 && !playerState.isGiftPlayer()) {
            try {
                // In async render mode, the view is built and attached only on the lazy call that
                // start makes.
                if (isAsyncRender()) {
                    if (lazy) {
                        createRenderView();
                        attachRenderView(this.renderView);
                    }
                } else {
                    createRenderView();
                }
                IRenderView view = this.renderView;
                if (view != null && view.getView() != null) {
                    // A single surface view stays hidden until playback, except on the lazy start
                    // path.
                    if (singleSurfaceView && !lazy && !isPlaying2()) {
                        this.renderView.getView().setVisibility(View.INVISIBLE);
                    } else {
                        this.renderView.getView().setVisibility(View.VISIBLE);
                    }
                }
                if (surfaceContext == null) {
                    PlayerLogger.i(TAG, sessionTag, "updateRender create SurfaceContext");
                    createSurfaceContext();
                    bindSurfaceContext();
                }
            } catch (Throwable e) {
                PlayerLogger.w(TAG, sessionTag, "updateRender failed");
            }
        }
    }

    private void createRenderView() {
        // context is null after release, so a released session builds no new view.
        if (isRenderViewNeedUpdate() && context != null) {
            PlayerLogger.i(TAG, sessionTag, "updateRender");
            renderViewDirty = false;
            clearRenderView();
            IRenderView newRenderView;
            if (renderType == 5) {
                newRenderView = createSurfaceRenderView();
            } else {
                newRenderView = new GLRenderTextureView(context);
            }
            attachRenderView(newRenderView);
        }
    }

    private IRenderView createSurfaceRenderView() {
        GLRenderSurfaceView surfaceView = new GLRenderSurfaceView(context);
        try {
            // A failure in the proxy hook is only reported; the view is still used.
            surfaceView.setSurfaceViewProxyHelper();
        } catch (Throwable e) {
            getReporter().setStrReportData("hook_sf_error", NullSafeOps.safeThrowableMessage(e));
        }
        surfaceView.setUseSingleSurfaceView(singleSurfaceView);
        return surfaceView;
    }

    private void attachRenderView(IRenderView renderView) {
        if (renderView != null) {
            // The view's listeners are set before setRenderView, so the first surface callback is
            // not missed.
            renderView.appendLog("" + NullSafeOps.safeHashCode(this));
            renderView.setVideoDisplayedListener(videoDisplayedListener);
            renderView.setViewSurfaceListener(viewSurfaceListener);
            setRenderView(renderView);
        }
    }

    private void createSurfaceContext() {
        surfaceContext = new SurfaceContextImpl(this.eglContext, "" + NullSafeOps.safeHashCode(this), selfRef);
        surfaceContext.setGlErrorListener(glErrorListener);
        surfaceContext.setRenderFstFrameWhenStop(playerState.isRenderFstFrameWhenStop());
        surfaceContext.setSurfaceCallback(surfaceCallback);
        EGLContext eglContext = this.eglContext;
        // Texture data is forwarded only when a real EGL context was supplied.
        if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
            surfaceContext.setTextureListener(textureListener);
        }
        Bitmap coverImage = this.coverImage;
        if (coverImage != null) {
            surfaceContext.setCoverImage(coverImage, coverFlag);
        }
        String businessId = this.businessId;
        if (businessId != null || subBusinessId != null) {
            surfaceContext.setBusinessInfo(context, businessId, subBusinessId);
        }
    }

    private void bindSurfaceContext() {
        if (renderView != null && surfaceContext != null) {
            PlayerLogger.i(TAG, sessionTag, "setSurfaceContext");
            ((NativeRenderTarget) renderView).attachGLThread(surfaceContext.getGLThread());
            updateVideoSize(playerState.getRealVideoWidth(), playerState.getReadlVideoHeight());
            renderView.setVideoRotation(playerState.getVideoRotation());
            renderView.setAspectRatio(aspectRatio);
            renderView.notifyFirstFrameDecoded(playerState.hasStartVideoRender());
        }
    }

    private void notifyInit() {
        dispatchEvent(-99076, null);
    }

    private void destroyPlayerThreadInternal() {
        PlayerLogger.i(TAG, sessionTag, "destroy");
        IPlayerThread thread = this.playerThread;
        if (thread != null) {
            thread.release();
        }
    }

    private void releaseCore() {
        // options are cleared after the core release is queued, so a later core starts with no
        // session options.
        PlayerLogger.i(TAG, sessionTag, "release");
        releaseCorePlayer();
        options.clear();
        runOnMainThread(() -> notifyReleaseResult(1));
    }

    private void notifyReleaseResult(int ret) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_start_ret", ret);
        dispatchEvent(-99085, bundle);
    }

    private void resetPlayerCore() {
        // Runs on the work thread: any old core is released, then a new one is created with the
        // current protocol.
        if (player != null) {
            releaseCorePlayer();
        }
        initTronPlayer(protocol);
        updateUserDataDecoder();
    }

    private void stopAndReleaseCore() {
        TronMediaPlayer player = this.player;
        if (player != null) {
            // Stops, then releases, so the core is never released while still playing.
            player.stop();
        }
        releaseCorePlayer();
    }

    private static void releasePlayer(TronMediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    private void stopCore() {
        // Stopping also releases the core; the stop result is posted back as -99082, with -1005
        // when no core existed.
        PlayerLogger.i(TAG, sessionTag, "stop");
        TronMediaPlayer player = this.player;
        int ret;
        if (player != null) {
            ret = player.stop();
            releaseCorePlayer();
        } else {
            ret = -1005;
        }
        final int result = ret;
        runOnMainThread(() -> notifyStopResult(result));
    }

    private void notifyStopResult(int ret) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_stop_ret", ret);
        dispatchEvent(-99082, bundle);
    }

    private void pauseInternal2() {
        TronMediaPlayer player = this.player;
        // Without a core the result is -1005; the pause result is posted back as -99081.
        final int ret = player != null ? player.pause() : -1005;
        runOnMainThread(() -> notifyPauseResult(ret));
    }

    private void notifyPauseResult(int ret) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_pause_ret", ret);
        dispatchEvent(-99081, bundle);
    }

    private void prepareCore() {
        // Same result scheme as startCore; the prepare result is posted as -99079 and a thrown
        // prepare sends error 1/-2001.
        int ret = -998;
        try {
            TronMediaPlayer player = this.player;
            ret = player != null ? player.prepareAsync() : -1005;
        } catch (Throwable e) {
            PlayerLogger.w(TAG, sessionTag, "prepare error " + Log.getStackTraceString(e));
            sendError(1, -2001);
            ret = -1009;
        } finally {
            final int result = ret;
            runOnMainThread(() -> notifyPrepareResult(result));
        }
    }

    private void notifyPrepareResult(int ret) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_prepare_ret", ret);
        dispatchEvent(-99079, bundle);
    }

    private void setDataSourceCore(DataSource ds) {
        // A null source does nothing. If the factory returns null the core gets no source, but
        // only an exception reports error 0/0.
        if (ds != null) {
            try {
                CoreDataSource coreDataSource = dataSourceFactory.buildDataSource(ds);
                TronMediaPlayer player = this.player;
                if (player != null && coreDataSource != null) {
                    player.setDatasource(coreDataSource);
                    // Pre-creation is skipped only when both disablePreDecoder and skipPrecreate
                    // are set; skipPrecreate is cleared once a source has been set.
                    if (!disablePreDecoder || !skipPrecreate) {
                        preCreateCodec(ds);
                    }
                    skipPrecreate = false;
                }
            } catch (Exception e) {
                PlayerLogger.e(TAG, sessionTag, NullSafeOps.safeExceptionMessage(e));
                sendError(0, 0);
            }
        }
    }

    private void updateSurface() {
        ISurfaceContext surfaceContext = this.surfaceContext;
        if (surfaceContext != null) {
            // The surface context is asked for a new surface, which reaches the core through
            // onSurfaceReady.
            surfaceContext.updateSurface();
        }
    }

    private void clearSurfaceCore() {
        TronMediaPlayer player = this.player;
        if (player != null) {
            player.setSurface(null);
        }
    }

    private void addOptionCore(PlayerOption option) {
        addOption(option);
    }

    private void setUserDataDecoderCore() {
        TronMediaPlayer player = this.player;
        if (player != null) {
            player.setUserDataDecoderEnabled(playerState.isIsUserDataEnable());
        }
    }

    private void setPropertyCore(PlayerProperty playerProperty) {
        if (player != null && playerProperty != null) {
            // A float value takes precedence over a long value; a property with neither is
            // ignored.
            if (playerProperty.getFloatVal() != null) {
                player.setProperty(playerProperty.getProperty(), UnboxGuard.unboxFloat(playerProperty.getFloatVal()));
            } else if (playerProperty.getLongVal() != null) {
                player.setProperty(playerProperty.getProperty(), UnboxGuard.unboxLong(playerProperty.getLongVal()));
            }
        }
    }

    private void setBusinessCore(String biz, String subBiz) {
        try {
            // The business ids are also kept as options, so later cores replay them.
            setOption(new PlayerOption("biz_id", 4, biz));
            setOption(new PlayerOption("sub_biz_id", 4, subBiz));
            TronMediaPlayer player = this.player;
            if (player != null) {
                player.setBusinessInfo(biz, subBiz);
            }
        } catch (Exception ignore) {
            // failures here only affect reporting
        }
    }

    private void onPreparedCore() {
        // Sends -99018 with width, height and duration. It then restarts if a start command is
        // pending and the player is not paused, or pauses if it is paused.
        PlayerState.VideoState state = getPlayerState().getVideoState().copy();
        long duration = getDuration();
        PlayerLogger.d(TAG, sessionTag, "onPrepared h: " + state.height + " w:" + state.width + " duration: " + duration);
        Bundle bundle = BundlePool.obtain();
        bundle.putInt("int_arg1", state.width);
        bundle.putInt("int_arg2", state.height);
        bundle.putLong("int_arg3", duration);
        dispatchEvent(-99018, bundle);
        boolean hasStartCommand = getParameters(103).getBoolean("bool_has_start_command");
        boolean isPause = getParameters(103).getBoolean("bool_is_pause");
        if (hasStartCommand && !isPause) {
            startPlayer();
        } else if (isPause) {
            pauseInternal();
        }
    }

    /**
     * Takes a snapshot to cover the swap, shows it, then changes type after snapshotDelayMs. The
     * target type is rechecked at each step. With no render view, no container or a null or
     * recycled bitmap, the switch does not happen.
     */
    public void switchRenderType(final int type) {
        PlayerLogger.i(TAG, sessionTag, "switchToRenderType called: " + type);
        if (type == renderType) {
            PlayerLogger.i(TAG, sessionTag, "switchToRenderType type not changed");
            return;
        }
        snapshot(new VideoSnapShotListener() {
            @Override
            public void getBitmap(Bitmap bitmap) {
                PlayerLogger.i(TAG, sessionTag, "switchToRenderType get bitmap " + bitmap);
                if (type == renderType) {
                    PlayerLogger.i(TAG, sessionTag, "switchToRenderType type not changed");
                    return;
                }
                if (container != null && bitmap != null && !bitmap.isRecycled()) {
                    container.setSnapShot(bitmap);
                    renderTypeSwitching = true;
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.AVSDK, "", new Runnable() {
                        @Override
                        public void run() {
                            if (type == renderType) {
                                PlayerLogger.i(TAG, sessionTag, "switchToRenderType type not changed");
                                container.hideSnapShot();
                                return;
                            }
                            PlayerLogger.i(TAG, sessionTag, "switchToRenderType change renderType to: " + type);
                            setRenderType(type);
                        }
                    }, snapshotDelayMs);
                }
            }
        }, 0);
    }

    /**
     * Return codes: -1008 for a missing data source, -1009 when opening throws
     * IllegalArgumentException, otherwise prepareAsync's 1. The core's own result comes later as
     * event -99079.
     */
    public int prepare() {
        if (InnerPlayerGreyUtil.isABWithMemCache("ab_surface_ready_report_666", false)) {
            surfaceReadyStartTime = System.currentTimeMillis();
        }
        resetTag();
        PlayerLogger.i(TAG, sessionTag, "prepare called");
        dispatchEvent(-99118, null);
        playerState.pushTargetState(-20002);
        playerState.setNeedPrepare(true);
        long prepareTime = System.currentTimeMillis();
        playerState.setUrlUpdated(false);
        if (playerState.isDataSourceEmpty()) {
            PlayerLogger.i(TAG, sessionTag, "data source is empty return");
            sendError(0, -88010);
            return -1008;
        }
        // Builds any needed view before the core gets its surface.
        updateRender(false);
        if (!playerState.isInitialized()) {
            PlayerLogger.i(TAG, sessionTag, "prepare initMediaPlayer");
            initDefaultPlayer();
        } else {
            PlayerLogger.i(TAG, sessionTag, "prepare reset ");
            // Unless skipSurfaceReset is set, the old surface is dropped before reset and the
            // surface context is asked for a new one afterwards.
            if (!skipSurfaceReset) {
                surface = null;
                clearSurfacePost();
            }
            reset();
            if (!skipSurfaceReset) {
                runOnWorkThread(() -> updateSurface());
            }
        }
        // State is reset after the reset call, which reads the old preparing state first.
        playerState.resetState();
        playerState.setLockFastOpen(playerState.getFastOpen());
        getReporter().setFloatReportData("is_fast_open", playerState.getLockFastOpen() ? 1.0F : 0.0F);
        // A pending version-query duration is reported once.
        long versionDuration = PlayerCapability.takePendingValue();
        if (versionDuration > 0L) {
            getReporter().setFloatReportData("get_player_version_dur", versionDuration);
        }
        getReporter().setFloatReportData("render_view_type", renderType);
        int ret;
        try {
            // The source is captured now, so a later setDataSource does not change what this
            // prepare sends.
            final DataSource dataSource = playerState.getDataSource();
            runOnWorkThread(() -> setDataSourceCore(dataSource));
            Bundle dataSourceBundle = BundlePool.obtain();
            dataSourceBundle.putSerializable("serializable_data", playerState.getDataSource());
            dispatchEvent(-99001, dataSourceBundle);
            if (surface != null) {
                PlayerLogger.i(TAG, sessionTag, "prepare bindSurface");
                bindSurface(surface);
            }
            setPlayerProperty(new PlayerProperty(20403, Long.valueOf(1L)));
            setPlayerProperty(new PlayerProperty(20402, Long.valueOf(100L)));
            setPlayerProperty(new PlayerProperty(20120,
                    Long.valueOf(FeatureSwitchShell.getInstance().isSupported() ? 1L : 0L)));
            setPlayerProperty(new PlayerProperty(20122,
                    Long.valueOf(AVCommonShell.getInstance().isReady() ? 1L : 0L)));
            DataSource ds = playerState.getDataSource();
            // The bitrate is sent only when it is positive.
            if (ds != null && ds.getBitrate() > 0L) {
                setPlayerProperty(new PlayerProperty(20406, Long.valueOf(ds.getBitrate())));
            }
            ret = prepareAsync();
            setBitStreamList(playerState.getDataSource());
            setPlayerProperty(new PlayerProperty(20114, Long.valueOf(prepareTime)));
            playerState.setEndShowRoom(false);
            if (hasFlag(1024)) {
                setPlayerProperty(new PlayerProperty(20401, Long.valueOf(1L)));
            }
            if (hasFlag(2)) {
                setPlayerProperty(new PlayerProperty(20405, Long.valueOf(1L)));
            }
            // Re-sends the loop state chosen through the flags to the new core.
            if (loopMode != -1) {
                playerState.setLoop(loopMode == 1);
                setPlayerProperty(new PlayerProperty(20404, Long.valueOf(loopMode == 1 ? 1L : 0L)));
            }
        } catch (IllegalArgumentException ex) {
            PlayerLogger.e(TAG, sessionTag,
                    "Unable to open content: " + playerState.getDataSource() + " exception is " + ex);
            errorHandler.onError(-88000, null);
            ret = -1009;
        }
        // In async render mode a surface view is created but not attached to the container, so
        // that the GL thread is bound early.
        if (isAsyncRender()) {
            if (renderView == null) {
                renderView = createSurfaceRenderView();
            }
            bindSurfaceContext();
        }
        return ret;
    }

    public int start() {
        dispatchEvent(-99004, null);
        // A single surface view hidden by stop or cleanDisplay is shown again, and any pending
        // first-frame snapshot post is cancelled.
        if (singleSurfaceView) {
            IRenderView view = this.renderView;
            if (view != null && view.getView() != null) {
                NullSafeOps.safeSetVisibility(this.renderView.getView(), View.VISIBLE);
            }
        }
        if (singleSurfaceView) {
            ThreadPool.getInstance().removeUiTask(firstFrameTask);
        }
        setSurfaceRenderFlag(true);
        return startPlayback(false);
    }

    public int startPlayback(boolean policy) {
        PlayerLogger.i(TAG, sessionTag, "start called");
        // Records the start command before trying, so handlePrepared and onPreparedCore can start
        // the core later if it is not ready yet.
        playerState.pushTargetState(20001);
        setPlayerProperty(new PlayerProperty(20115, Long.valueOf(System.currentTimeMillis())));
        // The lazy call builds and attaches the view in async render mode.
        updateRender(true);
        int ret = tryStart();
        markAutoSnapshotFinish();
        return ret;
    }

    public boolean isPlaying2() {
        // Reads the state manager, not the core, so it reflects the last known state.
        return getStateManager().isPlaying();
    }

    public long getCurrentPosition() {
        return timeTracker.getCurrentPosition();
    }

    public long getDuration() {
        TronMediaPlayer player = this.player;
        if (player != null) {
            return player.getDuration();
        }
        return 0L;
    }

    public long getBufferPosition() {
        return timeTracker.getBufferPercent();
    }

    public int getState2() {
        return getStateManager().getState();
    }

    public int pause() {
        // Cancels any start still waiting for a surface, then requests the auto snapshot.
        PlayerLogger.i(TAG, sessionTag, "pause called");
        dispatchEvent(-99005, null);
        playerState.setNeedBinderSurfaceToStart(false);
        playerState.pushTargetState(20002);
        int ret = pauseInternal();
        enableAutoSnapshot();
        SessionContainer container = this.container;
        if (container != null) {
            container.setKeepScreenOn(false);
        }
        setSurfaceRenderFlag(false);
        return ret;
    }

    public int pauseInternal() {
        return pauseCore();
    }

    public int stop() {
        // Target state and external state are reset before prepareStop, which reads the preparing
        // and prepared states.
        PlayerLogger.i(TAG, sessionTag, "stop called ");
        dispatchEvent(-99007, null);
        playerState.pushTargetState(-20004);
        playerState.reInitState();
        playerState.resetExternalState();
        int ret = prepareStop();
        SessionContainer container = this.container;
        if (container != null) {
            container.setKeepScreenOn(false);
        }
        // In single-surface mode the first-frame snapshot covers the now-hidden view.
        if (singleSurfaceView) {
            notifyFirstFrameSnapshot();
            IRenderView view = this.renderView;
            if (view != null && view.getView() != null) {
                NullSafeOps.safeSetVisibility(this.renderView.getView(), View.INVISIBLE);
            }
        }
        setSurfaceRenderFlag(false);
        return ret;
    }

    public void reset() {
        PlayerLogger.i(TAG, sessionTag, "reset called ");
        playerState.setNeedBinderSurfaceToStart(false);
        // The core is reset only while a prepare is recorded; otherwise only playerState is reset.
        if (getParameters(103).getBoolean("bool_has_preparing")) {
            resetCore();
            dispatchEvent(-99008, null);
        }
        playerState.resetState();
    }

    public int release() {
        int ret;
        try {
            PlayerLogger.i(TAG, sessionTag, "release called " + PlayerReporter.sPlayerInstanceCount.get());
            dispatchEvent(-99009, null);
            // Checked before pushing -20005, so only the first release decrements the instance
            // count and unregisters. A second call already sees bool_has_releasing.
            if (!getParameters(103).getBoolean("bool_has_releasing")) {
                PlayerReporter.sPlayerInstanceCount.decrementAndGet();
                MultiPlayingChecker.getInstance().unregister(selfRef);
            }
            playerState.pushTargetState(-20005);
            playerState.setNeedBinderSurfaceToStart(false);
            // Clearing context keeps createRenderView from building views after release.
            context = null;
            surface = null;
            dispatchEvent(-99089, null);
            releaseSurfaceContext();
            ret = releaseInternal();
            // Surface rendering under releaseCrashFix detaches the view after a delay and only
            // stops the container; otherwise the view goes at once and the container is released.
            if (releaseCrashFix && isSurfaceRenderType()) {
                delayClearRenderView(removeViewDelayMs);
                SessionContainer container = this.container;
                if (container != null) {
                    container.stop();
                }
            } else {
                clearRenderView();
                SessionContainer container = this.container;
                if (container != null) {
                    container.release();
                }
            }
            detachUserContainer();
            setReceiverGroup(null);
            ListenerRegistry registry = capabilities;
            // Any exception in this sequence is reported and turned into -1009.
            if (registry != null) {
                registry.releaseAll();
            }
            PlayerLogger.i(TAG, sessionTag, "release over " + PlayerReporter.sPlayerInstanceCount.get());
        } catch (Exception e) {
            PlayerLogger.w(TAG, sessionTag, "release error " + Log.getStackTraceString(e));
            StatHelper.reportThrowable(e);
            ret = -1009;
        }
        return ret;
    }

    public void onLibStatus() {
        // Closes the stall timer and sends the load status and init time in one report, then
        // dispatches -99070.
        getReporter().setStallEnd("old_stall_duration");
        if (!TronMediaPlayer.isLibLoaded()) {
            getReporter().setFloatReportData("so_load_failed", TronMediaPlayer.getLibLoadFailedCode());
        }
        getReporter().setFloatReportData("so_load_time", getReporter().getPlayerInitTime());
        getReporter().report();
        dispatchEvent(-99070, null);
    }

    public PlayerState getPlayerState() {
        // Returns a copy, with the current position and video size filled in, so callers cannot
        // change the session's own state.
        PlayerState state = playerState.cloneNew();
        state.setCurrentPosition(getCurrentPosition());
        state.setVideoSize(playerState.getVideoWidth(), playerState.getVideoHeight());
        return state;
    }

    public IParameter getParameter(int extra) {
        return getParameters(extra);
    }

    /**
     * The bitmap is handed to listener on the container's thread through post; without a
     * container, or without a render view, listener is never called.
     */
    public void snapshot(VideoSnapShotListener listener, int orientation) {
        IRenderView view = this.renderView;
        if (view != null) {
            view.getSnapshotAsync(new VideoSnapShotListener() {
                @Override
                public void getBitmap(final Bitmap bitmap) {
                    if (container != null) {
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.getBitmap(bitmap);
                            }
                        });
                    }
                }
            }, orientation);
        }
    }

    public void configurePlayer(TronMediaPlayer player) {
        if (protocolBuilder != null) {
            Context context = this.context;
            if (context != null && PlayerLogger.isDebug(context)) {
                PlayerLogger.i(TAG, sessionTag, "is_debug");
                // Debug builds use log level 3; release builds take the protocol's level.
                TronMediaPlayer.native_setLogLevel(3);
            } else {
                PlayerLogger.i(TAG, sessionTag, "is_release:  " + protocolBuilder.getLogLevel());
                TronMediaPlayer.native_setLogLevel(protocolBuilder.getLogLevel());
            }
            // Applied in this order: defaults, then protocol extras, then the session's own
            // options.
            applyDefaultOptions(player, protocolBuilder);
            applyBuilderOptions(player, protocolBuilder);
            applyOptions(player, options);
        }
    }

    protected void applyDefaultOptions(TronMediaPlayer player, PlayerProtocolBuilder builder) {
        if (builder == null) {
            return;
        }
        // Built from the protocol values and two codec pre-create switches, then passed through
        // the same applyOptions path as other options.
        List<PlayerOption> defaultOpts = new ArrayList<>();
        defaultOpts.add(new PlayerOption("mediacodec", 4, Long.valueOf(builder.getMediaCodec())));
        defaultOpts.add(new PlayerOption("opensles", 4, Long.valueOf(builder.getOpensles())));
        defaultOpts.add(new PlayerOption("framedrop", 4, Long.valueOf(builder.getFrameDrop())));
        defaultOpts.add(new PlayerOption("max-fps", 4, Long.valueOf(builder.getMaxFPS())));
        defaultOpts.add(new PlayerOption("timeout", 1, Long.valueOf(builder.getTimeout())));
        defaultOpts.add(new PlayerOption("reconnect", 1, Long.valueOf(builder.getReconnect())));
        defaultOpts.add(new PlayerOption("skip_loop_filter", 2, Long.valueOf(builder.getSkipLoopFilter())));
        defaultOpts.add(new PlayerOption("analyzeduration", 1, Long.valueOf(builder.getAnalyzeDuration())));
        defaultOpts.add(new PlayerOption("dns_cache_clear", 1, Long.valueOf(builder.getDnsCacheClear())));
        defaultOpts.add(new PlayerOption("analyzemaxduration", 1, Long.valueOf(builder.getAnalyzeMaxDuration())));
        defaultOpts.add(new PlayerOption("start-on-prepared", 4, Long.valueOf(builder.getStartOnPrepared())));
        defaultOpts.add(new PlayerOption("enable_pre_create_mediacodec", 4,
                Long.valueOf(InnerPlayerGreyUtil.enablePreCreateMediaCodec ? 1L : 0L)));
        defaultOpts.add(new PlayerOption("enable_pre_create_mediacodec_everytime_0621", 4,
                Long.valueOf(!InnerPlayerGreyUtil.enablePreCreateMediaCodecEveryTime ? 0L : 1L)));
        applyOptions(player, defaultOpts);
    }

    protected void applyOption(TronMediaPlayer player, PlayerOption option) {
        if (option != null && player != null) {
            // A long value takes precedence over a string and a string over a float; an option
            // with none of them is skipped.
            if (option.longVal != null) {
                player.setOption(option.category, option.optName, UnboxGuard.unboxLong(option.longVal));
            } else if (option.stringVal != null) {
                player.setOption(option.category, option.optName, option.stringVal);
            } else if (option.floatVal != null) {
                player.setOption(option.category, option.optName, UnboxGuard.unboxFloat(option.floatVal));
            }
        }
    }

    public boolean hasFlag(int flag) {
        // Every bit in flag must be set; hasFlag(0) is always true.
        return (flags & flag) == flag;
    }

    public PlayerReporter getReporter() {
        return reporterProvider.getReporter();
    }

    public void setFlagProperty(boolean enable) {
        setPlayerProperty(new PlayerProperty(20121, Long.valueOf(enable ? 1L : 0L)));
    }

    // the audio focus level set by the business; a level above 0 makes this player a preferred
    // focus owner (AudioFocusManager keeps preferred owners on top of its stack)
    private volatile int focusLevel;

    public void setFocusLevel(int level) {
        focusLevel = level;
        setPlayerProperty(new PlayerProperty(20123, Long.valueOf(level)));
    }

    public int getRenderType() {
        return renderType;
    }

    /**
     * Always returns 0; a null parameter is ignored, as is an unknown extra.
     */
    public int invokeParams(int extra, IParameter parameter) {
        PlayerLogger.i(TAG, sessionTag, "invokeParams called " + extra);
        if (parameter == null) {
            return 0;
        }
        switch (extra) {
            case 108: {
                boolean retryPlay = parameter.getBoolean("bool_retry_play");
                getReporter().setFloatReportData("retry_play", retryPlay ? 1.0F : 0.0F);
                break;
            }
            case 206: {
                Object object = parameter.getObject("obj_control_config");
                if (object instanceof PlayerProtocol) {
                    try {
                        PlayerProtocol controlConfig = (PlayerProtocol) object;
                        // The protocol only affects cores created after this call; any
                        // infinite_loop option updates loop state at once.
                        this.protocol = controlConfig;
                        setProtocol(controlConfig);
                        applyInfiniteLoop(protocol);
                    } catch (Exception e) {
                        PlayerLogger.i(TAG, sessionTag, "get playersessionConfig from controller failed");
                    }
                }
                break;
            }
            case 201:
                playerState.setFastOpen(parameter.getBoolean("bool_set_fast_open"));
                PlayerLogger.i(TAG, sessionTag, "set fast open " + playerState.getFastOpen());
                break;
            case 202:
                playerState.setUrlUpdated(parameter.getBoolean("bool_set_url_updated"));
                PlayerLogger.i(TAG, sessionTag, "set url updated " + playerState.getUrlUpdated());
                break;
            case 208: {
                boolean showFstWhenStop = parameter.getBoolean("bool_render_fst_frame_when_stop");
                // Stored in playerState, so a surface context created later gets it too.
                playerState.setRenderFstFrameWhenStop(showFstWhenStop);
                ISurfaceContext surfaceContext = this.surfaceContext;
                if (surfaceContext != null) {
                    surfaceContext.setRenderFstFrameWhenStop(showFstWhenStop);
                }
                break;
            }
            case 209: {
                boolean enable = parameter.getBoolean("bool_auto_snap_shot_when_pause");
                playerState.setEnableAutoSnapShot(enable);
                break;
            }
            case 210:
                audioFocusController.setPendingPlay(parameter.getBoolean("bool_audio_focus_lowest_owner"));
                break;
            case 211: {
                int topHeight = parameter.getInt32("int32_render_height_from_top");
                ISurfaceContext surfaceContext = this.surfaceContext;
                if (surfaceContext != null) {
                    surfaceContext.setRenderHeightFromTop(topHeight);
                }
                break;
            }
            case 212: {
                int flag = parameter.getInt32("int32_rebuild_flag");
                getReporter().setFloatReportData("rebuild_flag", flag);
                break;
            }
            case 215: {
                int priority = parameter.getInt32("int32_set_audio_focus_priority");
                audioFocusController.setStreamType(priority);
                break;
            }
            case 216: {
                boolean fresh = parameter.getBoolean("bool_fresh_egl_when_size_change");
                ISurfaceContext surfaceContext = this.surfaceContext;
                if (surfaceContext != null) {
                    surfaceContext.refreshEGLWhenSizeChange(fresh);
                }
                break;
            }
            case 217: {
                boolean fit = parameter.getBoolean("bool_render_landscape_fit");
                ISurfaceContext surfaceContext = this.surfaceContext;
                if (surfaceContext != null) {
                    surfaceContext.setRenderLandscapeFit(fit);
                }
                break;
            }
            case 218: {
                boolean isGiftPlayer = parameter.getBoolean("bool_is_gift_player");
                playerState.setGiftPlayer(isGiftPlayer);
                break;
            }
            case 219: {
                long time = parameter.getInt64("long_video_displayed_time");
                setPlayerProperty(new PlayerProperty(20116, Long.valueOf(time)));
                break;
            }
            case 220: {
                boolean outRoomNoPermission = parameter.getBoolean("bool_out_room_no_permission");
                playerState.setOutRoomNoPermission(outRoomNoPermission);
                break;
            }
            case 221: {
                int scene = parameter.getInt32("int32_real_live_scene");
                playerState.setLiveRealScene(scene);
                break;
            }
            case 222: {
                Object check = parameter.getObject("obj_invisible_check");
                if (check instanceof ReportTimingHandler) {
                    playerState.setInvisibleCheck((ReportTimingHandler) check);
                }
                break;
            }
            case 223: {
                int top = parameter.getInt32("int32_zoom_top_height");
                int bottom = parameter.getInt32("int32_zoom_bottom_height");
                ISurfaceContext surfaceContext = this.surfaceContext;
                if (surfaceContext != null) {
                    surfaceContext.setZoomHeight(top, bottom);
                }
                break;
            }
            case 224:
                switchRenderType(parameter.getInt32("int32_switch_sf_tv"));
                break;
            case 225:
                setPlayerProperty(new PlayerProperty(20117, Long.valueOf(TimeStampShell.getInstance().getTimestamp())));
                break;
            case 226:
                setPlayerProperty(new PlayerProperty(20118, Long.valueOf(TimeStampShell.getInstance().getTimestamp())));
                break;
            case 227:
                setPlayerProperty(new PlayerProperty(20407,
                        Long.valueOf(parameter.getInt64("int64_end_show_room_id"))));
                playerState.setEndShowRoom(true);
                break;
            case 228: {
                ISurfaceContext surfaceContext = this.surfaceContext;
                if (surfaceContext != null) {
                    surfaceContext.requestRender();
                }
                break;
            }
            case 229:
                // Consumed by the next setDataSourceCore.
                skipPrecreate = true;
                break;
            default:
                break;
        }
        return 0;
    }

    public void setSkipSurfaceReset(boolean skipSurfaceReset) {
        this.skipSurfaceReset = skipSurfaceReset;
        // Turning this on also stops the surface context from drawing the cover image.
        if (skipSurfaceReset) {
            ISurfaceContext surfaceContext = this.surfaceContext;
            if (surfaceContext != null) {
                surfaceContext.setNotDrawCoverImage();
            }
        }
    }

    /**
     * Unknown extras go straight to the core through getCoreParameter. Known ones are built here,
     * and some of them read from the core as well.
     */
    public IParameter getParameters(int extra) {
        IParameter parameter = new ParameterImpl();
        switch (extra) {
            case 101:
                parameter.setString("str_biz_id", businessId);
                parameter.setString("str_sub_biz_id", subBusinessId);
                break;
            case 102:
                parameter.setBoolean("bool_is_playing", isPlaying2());
                break;
            case 103: {
                VideoStateManager manager = getStateManager();
                parameter.setBoolean("bool_is_playing", manager.isPlaying());
                parameter.setBoolean("bool_is_external_started", manager.isExternalStarted());
                parameter.setBoolean("bool_is_prepare", manager.isPrepare());
                parameter.setBoolean("bool_is_pause", manager.isPaused());
                parameter.setBoolean("bool_is_started", manager.isStarted());
                parameter.setBoolean("bool_has_prepared", manager.hasPlayerState(20000));
                parameter.setBoolean("bool_has_preparing", manager.hasTargetState(-20002));
                parameter.setBoolean("bool_has_start_command", manager.hasTargetState(20001));
                parameter.setBoolean("bool_has_error", manager.hasPlayerState(-20003));
                parameter.setBoolean("bool_has_releasing", manager.hasTargetState(-20005));
                parameter.setBoolean("bool_is_stop", manager.isStop());
                break;
            }
            case 104:
                parameter.setBoolean("bool_has_video_displayed", playerState.getHasVideoDisplayed());
                break;
            case 105:
                parameter.setBoolean("bool_use_after_release", releaseGuard.isUseAfterRelease());
                break;
            case 107:
                parameter.setString("str_get_core_player_addr", getCoreAddr());
                break;
            case 109:
                parameter.setBoolean("bool_audio_focus_geted", audioFocusController.isAudioFocusGained());
                parameter.setBoolean("bool_external_audio_focus_geted", audioFocusController.isExternalAudioFocusGained());
                break;
            case 110:
                parameter.setInt32("int32_get_audio_focus_priority", audioFocusController.getStreamType());
                break;
            case 111: {
                ISurfaceContext surfaceContext = this.surfaceContext;
                if (surfaceContext != null) {
                    parameter.setObject("obj_fst_frame", surfaceContext.getFstFrame());
                }
                break;
            }
            case 112:
                parameter.setInt64("long_decode_frame_cnt", getCoreParameter(1026).getInt64("int64_decode_frame_cnt"));
                break;
            case 113:
                parameter.setInt64("long_render_frame_cnt", getCoreParameter(1027).getInt64("int64_render_frame_cnt"));
                break;
            case 114:
                parameter.setBoolean("bool_out_room_no_permission", playerState.isOutRoomNoPermission());
                break;
            case 115:
                parameter.setInt32("int32_real_live_scene", playerState.getLiveRealScene());
                break;
            case 116:
                parameter.setObject("obj_mock_get_option_list", mockOptions);
                break;
            case 117:
                parameter.setObject("obj_invisible_check", playerState.getInvisibleCheck());
                break;
            case 118:
                parameter.setObject("obj_session_state", playerState);
                break;
            case 119:
                parameter.setObject("obj_get_peerinfo", getPeerInfo());
                break;
            case 120: {
                TronMediaPlayer player = this.player;
                if (corePauseStatus) {
                    // With corePauseStatus on, a missing core reads as paused; with it off, the
                    // key is left unset.
                    parameter.setBoolean("bool_is_core_paused", player == null || player.isCorePaused());
                } else if (player != null) {
                    parameter.setBoolean("bool_is_core_paused", player.isCorePaused());
                }
                break;
            }
            case 121: {
                ISurfaceContext surfaceContext = this.surfaceContext;
                if (surfaceContext != null) {
                    parameter.setObject("float_frame_render_dur", surfaceContext.getFrameRenderDur());
                }
                break;
            }
            case 122:
                parameter.setBoolean("bool_is_end_show_room", playerState.isEndShowRoom());
                break;
            default:
                return getCoreParameter(extra);
        }
        return parameter;
    }

    public String getCoreAddr() {
        return coreAddr;
    }

    public void runOnWorkThread(Runnable runnable) {
        // With no player thread the task is silently dropped.
        IPlayerThread thread = this.playerThread;
        if (thread != null) {
            thread.runOnWorkThread(runnable);
        }
    }

    public void runOnMainThread(Runnable runnable) {
        IPlayerThread thread = this.playerThread;
        if (thread != null) {
            thread.runOnMainThread(runnable);
        }
    }

    public void dispatchEvent(int event, Bundle bundle) {
        // Session-side events take the same path as core events, so handleInnerEvent sees both.
        playerEventHandler.onEvent(event, bundle);
    }

    public void handleErrorEvent(int what, Bundle bundle) {
        errorHandler.onError(what, bundle);
    }

    public void dispatchException(int what, int extra, Bundle bundle) {
        exceptionHandler.onInfo(what, extra, bundle);
    }

    public void dispatchData(int type, byte[] data, Bundle bundle) {
        playerDataHandler.onData(type, data, bundle);
    }

    public VideoStateManager getStateManager() {
        return stateHolder.getStateManager();
    }

    public TronMediaPlayer getPlayer() {
        return player;
    }

    public Bitmap getCoverImage() {
        return coverImage;
    }

    public void setBitStreamList(DataSource ds) {
        // Runs only when ABR is enabled and the source has children.
        if (tronAbrEnabled && ds != null && ds.getChildren() != null) {
            runOnWorkThread(() -> addBitStreamCore(ds));
        }
    }

    public void setGear(String gear) {
        playerState.getVideoState().gear = gear;
    }

    public void init(Context context, SessionContainer container, boolean useSingleSurface) {
        PlayerLogger.i(TAG, sessionTag, "initContext useSingleSurfaceView: " + useSingleSurface);
        this.context = context;
        this.singleSurfaceView = useSingleSurface;
        // The handler holds the session only weakly through WeakHandlerCallback, so delayed
        // removals do not keep it alive.
        AVCommonShell.getInstance().initialize();
        handler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).callback(new WeakHandlerCallback(this)).build();
        playerThread = new PlayerThreadImpl();
        if (InnerPlayerGreyUtil.isABWithMemCache("ab_player_report_work_thread_0699", false)) {
            getReporter().setPlayerThread(playerThread);
        }
        // Without a container, a new one is made with the same single-surface mode.
        if (container == null) {
            container = new SessionContainer(context, useSingleSurface);
        }
        this.container = container;
        container.setOnReceiverEventListener(receiverEventListener);
        capabilities = new ListenerRegistryImpl();
        initCapabilities();
        if (surfaceViewFlashFix) {
            FeatureSwitchShell.getInstance().setStateListener(new WeakSessionListener(this));
        }
        // Registration and the instance count are undone once in release.
        MultiPlayingChecker.getInstance().register(selfRef);
        PlayerReporter.sPlayerInstanceCount.incrementAndGet();
        PlayerLogger.i(TAG, sessionTag, "init called " + PlayerReporter.sPlayerInstanceCount.get());
    }

    public void setPlayScenario(int scenario) {
        this.playScenario = scenario;
        getReporter().setFloatReportData("play_scenario", scenario);
        PlayerLogger.i(TAG, sessionTag, "setPlayScenario is " + this.playScenario);
    }

    public void setBusinessInfo(String biz, String subBiz) {
        PlayerLogger.i(TAG, sessionTag, "setBusinessInfo called " + biz + " . " + subBiz);
        // An empty sub-business id becomes "*" everywhere it is stored and reported.
        final String tmpSubBizId = TextUtils.isEmpty(subBiz) ? "*" : subBiz;
        getReporter().setStrReportData("business_id", biz);
        getReporter().setStrReportData("sub_business_id", tmpSubBizId);
        runOnWorkThread(() -> setBusinessCore(biz, tmpSubBizId));
        this.businessId = biz;
        this.subBusinessId = tmpSubBizId;
        ISurfaceContext surfaceContext = this.surfaceContext;
        if (surfaceContext != null) {
            surfaceContext.setBusinessInfo(context, biz, tmpSubBizId);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        PlayerLogger.i(TAG, sessionTag, "finalize");
    }

    /**
     * A single slot: a new listener replaces the old one, and null only logs a warning.
     */
    public void setPlayerEventListener(EventMapper listener) {
        this.playerEventListener = listener;
        if (listener == null) {
            PlayerLogger.w(TAG, sessionTag, "setOnPlayerEventListener = null");
        }
    }

    public void setErrorEventListener(ErrorEventListener listener) {
        this.errorEventListener = listener;
        if (listener == null) {
            PlayerLogger.w(TAG, sessionTag, "onErrorEventListener = null");
        }
    }

    public void setPlayerDataListener(DataEventListener listener) {
        this.dataListener = listener;
        if (listener == null) {
            PlayerLogger.w(TAG, sessionTag, "onPlayerDataListener = null");
        }
    }

    public void setExceptionEventListener(InfoEventListener listener) {
        this.exceptionEventListener = listener;
        if (listener == null) {
            PlayerLogger.w(TAG, sessionTag, "mOnExceptionEventListener = null");
        }
    }

    public void setReceiverGroup(EventSource group) {
        this.receiverGroup = group;
        SessionContainer container = this.container;
        if (container != null) {
            container.setReceiverGroup(group);
        }
    }

    public void setAudioFocusType(int streamType) {
        PlayerLogger.i(TAG, sessionTag, "setAudioFocusType = " + streamType);
        audioFocusController.setFocusGainType(streamType);
    }

    public void setRenderType(int type) {
        PlayerLogger.i(TAG, sessionTag, "setRenderType = " + type);
        changeRenderType(type);
    }

    public void setAspectRatio(final int ar) {
        // The value is set on the UI thread. A bindSurfaceContext call made before this task runs
        // uses the previous aspect ratio.
        ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "PlayerSession#setAspectRatio", new Runnable() {
            @Override
            public void run() {
                aspectRatio = ar;
                if (renderView != null) {
                    renderView.setAspectRatio(aspectRatio);
                }
            }
        });
    }

    public void setVolume2(float left, float right) {
        // The volume is stored even while muted, so restoreVolume can apply it after unmute.
        if (!isMuted()) {
            setVolumeAsync(left, right);
        }
        playerState.setVolume(left, right);
    }

    public void attachContainer(ViewGroup viewGroup) {
        attachToContainer(viewGroup, false);
    }

    public void cleanDisplay() {
        PlayerLogger.i(TAG, sessionTag, "cleanDisplay called");
        // Does nothing before the first prepare initialized the session.
        if (!playerState.isInitialized()) {
            PlayerLogger.e(TAG, sessionTag, "player not initialized, return");
            return;
        }
        if (singleSurfaceView) {
            SessionContainer container = this.container;
            if (container != null) {
                container.hideSnapShot();
            }
            IRenderView view = this.renderView;
            if (view != null && view.getView() != null) {
                NullSafeOps.safeSetVisibility(this.renderView.getView(), View.INVISIBLE);
            }
            ThreadPool.getInstance().removeUiTask(firstFrameTask);
        }
        IRenderView view = this.renderView;
        if (view != null) {
            view.cleanDisPlay();
        }
    }

    public void registerCapability(String key, PlayerEventListener callback) {
        // Added to both the container and the registry only for a new key.
        if (!capabilities.contains(key)) {
            container.addReceiver(key, callback);
            capabilities.register(key, callback);
        }
    }

    public void addFlags(int flag) {
        PlayerLogger.i(TAG, sessionTag, "addFlags called " + flag);
        // Only the passed bits change, and onFlagsChanged applies their effects as turned on.
        flags |= flag;
        onFlagsChanged(true, flag);
    }

    public void removeFlags(int flag) {
        PlayerLogger.i(TAG, sessionTag, "removeFlags called " + flag);
        flags &= ~flag;
        onFlagsChanged(false, flag);
    }

    public void setPlayerProperty(PlayerProperty playerProperty) {
        postPlayerProperty(playerProperty);
    }

    public void setOption(PlayerOption option) {
        // Loop state is updated at once, while the option reaches the core on the work thread.
        if (NullSafeOps.safeEquals("infinite_loop", option.optName)) {
            playerState.setLoop(UnboxGuard.unboxLong(option.longVal) == 1L);
        }
        runOnWorkThread(() -> addOptionCore(option));
    }

    public void attachToContainer(ViewGroup viewGroup, boolean force) {
        PlayerLogger.i(TAG, sessionTag, "attachContainer " + force);
        attachContainerInternal(viewGroup);
    }

    public void detachUserContainer() {
        // Surface rendering under releaseCrashFix detaches the container after removeViewDelayMs
        // through handler message 1001; otherwise it is detached at once.
        if (releaseCrashFix && isSurfaceRenderType()) {
            Message message = Message.obtain();
            message.what = 1001;
            message.obj = new WeakReference<>(container);
            PddHandler handler = this.handler;
            if (handler != null) {
                handler.sendMessageDelayed("AVSDK#RemoveRenderView", message, removeViewDelayMs);
            }
        } else {
            ViewParent parent = container.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(container);
                PlayerLogger.i(TAG, sessionTag, "detachUserContainer");
            }
        }
    }

    public IRenderView getRenderView() {
        return renderView;
    }

    public void setDataSource(DataSource ds) {
        // Only stored here; the next prepare sends it to the core.
        PlayerLogger.i(TAG, sessionTag, "setDataSource called " + (ds != null ? ds.getUrl() : "no url"));
        playerState.setDataSource(ds);
    }

    /**
     * The bridge the modules and handlers use to reach the session; each method forwards to the
     * matching session member.
     */
    public class SessionCallbackImpl implements PlayerController {
        private void postWorkWithCheckInternal(String coreAddr, Runnable runnable) {
            // Work is dropped when the core address changed since the post was made, and
            // filterDiffCore is on.
            if (isCoreAddrMismatch(coreAddr, getCoreAddress())) {
                return;
            }
            runnable.run();
        }

        @Override
        public PlayerReportParams getConfig() {
            PlayerReportParams params = new PlayerReportParams();
            params.tag = "" + NullSafeOps.safeHashCode(PlayerSession.this);
            params.mode = playScenario;
            params.businessId = businessId;
            params.subBusinessId = subBusinessId;
            return params;
        }

        @Override
        public void sendEvent(int id, int arg1, int arg2, Bundle bundle, byte[] bytesData) {
            // Ids 1 to 4 route to the event, error, exception and data paths; any other id is
            // ignored.
            if (id == 1) {
                dispatchEvent(arg1, bundle);
            } else if (id == 2) {
                handleErrorEvent(arg1, bundle);
            } else if (id == 3) {
                dispatchException(arg1, arg2, bundle);
            } else if (id == 4) {
                dispatchData(arg1, bytesData, bundle);
            }
        }

        @Override
        public IParameter getSetting(int function) {
            return PlayerSession.this.getParameter(function);
        }

        @Override
        public IParameter getParameter(int function) {
            return PlayerSession.this.getParameters(function);
        }

        @Override
        public PlayerState.VideoState getState() {
            return playerState.getVideoState().copy();
        }

        @Override
        public String getPlayUrl() {
            DataSource ds = playerState.getDataSource();
            if (ds != null) {
                return ds.getUrl();
            }
            return null;
        }

        @Override
        public void resume() {
            PlayerSession.this.startCorePlayer();
        }

        @Override
        public PlayerReporter getReporter() {
            return PlayerSession.this.getReporter();
        }

        @Override
        public void postToWorker(Runnable runnable) {
            runOnWorkThread(runnable);
        }

        @Override
        public void postToUi(Runnable runnable) {
            runOnMainThread(runnable);
        }

        @Override
        public void start() {
            PlayerSession.this.startPlayer();
        }

        @Override
        public void pause() {
            PlayerSession.this.pauseInternal();
        }

        @Override
        public TronMediaPlayer getMediaPlayer() {
            return PlayerSession.this.getPlayer();
        }

        @Override
        public long getDuration() {
            return PlayerSession.this.getDuration();
        }

        public void reportBefore2() {
            getReporter().reportBefore(player);
        }

        public void reportSessionCallback() {
            onLibStatus();
        }

        @Override
        public int getPlayState() {
            return getState2();
        }

        @Override
        public long getBufferedPosition() {
            return getBufferPosition();
        }

        @Override
        public boolean isLooping() {
            return playerState.getVideoState().loop;
        }

        @Override
        public String getCoreAddress() {
            return getCoreAddr();
        }

        @Override
        public boolean isMuted() {
            return PlayerSession.this.isMuted();
        }

        @Override
        public void setVolume(float left, float right) {
            setVolumeAsync(left, right);
        }

        @Override
        public boolean isPlaying() {
            return isPlaying2();
        }

        @Override
        public void postIdle(Runnable runnable) {
            // The address is captured now, so work posted for an old core can be recognised and
            // dropped after a reset.
            String coreAddr = getCoreAddress();
            postToUi(() -> postWorkWithCheckInternal(coreAddr, runnable));
        }
    
        @Override
        public void prepare() {
            PlayerSession.this.prepare();
        }

        @Override
        public void stop() {
            PlayerSession.this.stop();
        }

        @Override
        public void reset() {
            PlayerSession.this.reset();
        }

        @Override
        public boolean isFocusPreferred() {
            return focusLevel > 0;
        }

        @Override
        public long getCurrentPosition() {
            return PlayerSession.this.getCurrentPosition();
        }

        @Override
        public int getRotation() {
            return playerState.getVideoRotation();
        }

        @Override
        public String getCurrentUrl() {
            return getPlayUrl();
        }

        @Override
        public boolean isPrepared() {
            return getParameter(103).getBoolean("bool_has_prepared");
        }
    }

    /**
     * Holds the session only weakly, so registering it with FeatureSwitchShell does not keep the
     * session alive.
     */
    private static class WeakSessionListener implements FeatureSwitch.StateListener {
        private WeakReference<PlayerSession> sessionRef;

        public WeakSessionListener(PlayerSession session) {
            sessionRef = new WeakReference<>(session);
        }
    }

    private static class WeakHandlerCallback implements Handler.Callback {
        private WeakReference<PlayerSession> sessionRef;

        public WeakHandlerCallback(PlayerSession session) {
            sessionRef = new WeakReference<>(session);
        }

        @Override
        public boolean handleMessage(Message message) {
            // Returning true means the handler's own handleMessage is never called.
            handleDelayRemove(sessionRef, message);
            return true;
        }
    }
}
