/*
 * Runs a camera preview through a GL render pipeline and feeds the rendered texture to the view,
 * the video encoder and the recorder. Camera frames arrive through onFrame and through the capture
 * helper's listener (onFrameIn), and wait in a drop-frame buffer guarded by frameLock. Each
 * onDrawFrame polls one frame and passes it through the frame processor, the GPU processor chain,
 * optional face detection and filters, then draws it and hands its texture on. Listener objects
 * held in fields route surface, camera-state, face and reporting callbacks back into fields this
 * class shares across threads. Work that touches GL state is posted to the GL thread, and the host
 * is expected to call create, then setBusinessId and setXCamera, then resume, pause, stop and
 * destroy in step with its own lifecycle.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioFrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.capture.FrameCapture;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraOptTable;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraOptionConfig;
import com.valdanor.pdd_av_foundation.androidcamera.control.EffectManager;
import com.valdanor.pdd_av_foundation.androidcamera.detector.AlgoDetectorProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.encoder.EncoderConfig;
import com.valdanor.pdd_av_foundation.androidcamera.encoder.FrameInfo;
import com.valdanor.pdd_av_foundation.androidcamera.encoder.FrameInfoCallback;
import com.valdanor.pdd_av_foundation.androidcamera.facelistener.FaceDetectListener;
import com.valdanor.pdd_av_foundation.androidcamera.facelistener.TouchListener;
import com.valdanor.pdd_av_foundation.androidcamera.face.DetectState;
import com.valdanor.pdd_av_foundation.androidcamera.face.PddFaceDetector;
import com.valdanor.pdd_av_foundation.androidcamera.imagereader.FrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ActionListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraEventListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraInfoProvider;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraPreviewListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSettingsUpdatedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.TorchStateListener;
import com.valdanor.pdd_av_foundation.androidcamera.observer.CaptureHelper;
import com.valdanor.pdd_av_foundation.androidcamera.preview.SurfaceRenderView;
import com.valdanor.pdd_av_foundation.androidcamera.processor.CopyProcess;
import com.valdanor.pdd_av_foundation.androidcamera.processor.CropFilter;
import com.valdanor.pdd_av_foundation.androidcamera.processor.DropFramePolicy;
import com.valdanor.pdd_av_foundation.androidcamera.processor.ExternalGlProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.processor.GpuProcess;
import com.valdanor.pdd_av_foundation.androidcamera.processor.MixGlProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.processor.SurfaceThreadHolder;
import com.valdanor.pdd_av_foundation.androidcamera.processor.ViewportRenderer;
import com.valdanor.pdd_av_foundation.androidcamera.recorder.MediaRecorderImpl;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraSessionState;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsTracker;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraBizUtil;
import com.valdanor.pdd_av_foundation.androidcamera.util.FeatureFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.LightUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.DetectOutput;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FaceDetectResult;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBuffer2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameDropBuffer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.FilePathMonitor;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.DimensionProvider;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.video_record_core.config.EncodeParamResolver;
import com.valdanor.video_record_core.frame.FrameProcessor;
import com.valdanor.video_record_core.session.RecSession;
import com.valdanor.video_record_core.videosource.VideoCaptureController;
import com.valdanor.video_record_core.videosource.VideoFrameListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implementing FrameListener lets the camera push frames straight into onFrame; setXCamera
 * registers this object as the camera's state listener.
 */
public class CameraController implements FrameListener {

    private static final String TAG = "Paphos";

    /**
     * Process-wide flag that stays true until the first destroy of any instance, so the init
     * report's paphos_fst_init tells the first controller created in the process apart from later
     * ones.
     */
    private static boolean sFirstInit = true;
    /**
     * Process-wide flag set by getLimitParams after a GL error or a GL thread that never started
     * in time; once it is set, every later constructor falls back to EGL version 2.
     */
    private static boolean sEgl3Failed;

    private final Context appContext;
    private final SurfaceRenderView renderView;
    private final SurfaceThreadHolder glThread;

    /**
     * Null until setXCamera runs, and read from listener callbacks on other threads, so several
     * readers copy it into a local before using it.
     */
    private BaseXCamera xCamera;
    private int editVersion;

    /**
     * applyFilter swaps the frame's texture for frameFilter's output while this is true, and drops
     * frameFilter the first time it finds this false.
     */
    private boolean filterEnabled;
    private DimensionProvider frameFilter;
    /**
     * When true, face found and face lost events turn the camera's auto focus mode on and off.
     */
    private boolean autoFocusMode;
    /**
     * Gates the blocking GL teardown in onTouchStart; when false that callback returns at once.
     */
    private boolean waitGlDestroy = FeatureFlags.isNotifyLiveEnabled("ab_wait_gl_thread_destroy_6650");

    /**
     * When true, onError empties the frame buffer; the second argument makes true the default when
     * the experiment value is absent.
     */
    private boolean dropOldFrame = AbTest.isTrue("ab_camera_fix_record_old_frame_6510", true);

    /**
     * Queue between the threads that add camera frames and the GL thread that polls them; every
     * access is under frameLock, and frames it discards hand their buffers back to ByteBufferPool
     * through frameCallback.
     */
    private FrameBuffer2 framePool;
    /**
     * Last frame polled for drawing; null means nothing has been drawn since the buffer was last
     * cleared, which onFrameIn uses to cancel effect pre-init when the first new frame arrives.
     */
    private VideoFrame lastRenderFrame;

    /**
     * Recomputed by onPreviewFpsUpdated; the constructor logs its initial true value and then
     * forces it to false.
     */
    private boolean autoFpsAbandon = true;

    /**
     * First stage of each draw on the GL thread; the frame it returns replaces the polled frame
     * for the rest of onDrawFrame.
     */
    private FrameProcessor frameProcessor = new FrameProcessor();
    /**
     * Guards framePool, lastRenderFrame and lastRequestTime against the camera threads and the GL
     * thread.
     */
    private Object frameLock = new Object();
    /**
     * The constructor sets both rates to 0, so onPreviewFpsUpdated's test currentFps > baseFps + 2
     * holds for any reported rate above 2.
     */
    protected int baseFps = 30;
    protected int currentFps = 30;

    /**
     * Draws the final texture onto the view; onSurfaceChanged sets its size and its mode from the
     * window rotation.
     */
    private final ViewportRenderer frameRenderer;

    /**
     * Its flags decide whether the algorithm system is used, whether initEffect runs at all or
     * runs on an IO thread, which way the media helper flips and which rotation the effect manager
     * gets.
     */
    private final CameraOptTable cameraConfig;
    /**
     * Shared with the camera through setCameraSession; holds the business id, the camera
     * parameters used as callback, the detection flags, the frame listeners and the frame stats.
     */
    private final CameraSessionState sessionState = new CameraSessionState();
    /**
     * Both come from the camera in setXCamera and are null before it; readers on the GL thread
     * copy them into locals before the null check.
     */
    private CameraReporter reporter = null;
    private CameraStatsTracker session = null;
    /**
     * Created by updateCopyProcessor only when texture caching is on and the business id is in the
     * configured list; once created it is kept for the controller's life.
     */
    private CopyProcess frameCopier;

    /**
     * Ordered chain of GL processors; initEffect adds the external draw processor, then the effect
     * manager if one was created, then the mix processor.
     */
    private final GpuProcess glPipeline;

    /**
     * Both detectors share the session flags and report through effectEventListener; faceDetector
     * also supplies the detector the effect manager is built with.
     */
    private final PddFaceDetector effectBridge;
    private final AlgoDetectorProcessor faceDetector;
    private CropFilter recordFrameProcessor = null;
    private ExternalGlProcessor glDrawProcessor = null;
    private MixGlProcessor glTextureProcessor = null;
    private DimensionProvider cachedFilter = null;
    private EffectManager effectProcessor = null;
    /**
     * Passed to the dispatcher and the frame processor on every draw, but forced to false for that
     * draw when the session's front state is 0.
     */
    private boolean renderFlag = false;
    private boolean useAlgoSystem;
    /**
     * Holds the surface size, the EGL handles and config, the frame rate, the failed and saving
     * flags, the raw frame queue and the lock used around encodeFrame.
     */
    protected DetectState cameraState;

    //photo_take
    private final CaptureHelper captureHelper;
    /**
     * Uses glHandler and the media helper; dealTakePic tells it when a frame of the surface size
     * is ready.
     */
    private final FrameCapture snapshotHandler;

    /**
     * Built with the front-camera flag from the config and later given the business id by
     * setBusinessId.
     */
    private final FilePathMonitor mediaUtil;
    private boolean frontCamera;

    /**
     * glHandler runs on its own handler thread, which is not the view's GL thread; decodeHandler
     * stays null if its thread cannot be created, and destroy quits both loopers.
     */
    private PddHandler glHandler;
    private PddHandler mainHandler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();
    private PddHandler decodeHandler;

    //视频录制
    private FrameInfoCallback videoEncoder;
    private ReentrantLock renderLock = new ReentrantLock(true);
    /**
     * Refreshed in onSurfaceChanged and used as the renderer's mode.
     */
    private int windowRotation = 0;
    /**
     * Both costs, in milliseconds, go into the one-time init report sent by destroy.
     */
    private long initCostMs = 0;
    private long effectInitCostMs = 0;
    /**
     * Makes the init report in destroy go out at most once, and only if a reporter existed at that
     * time.
     */
    private boolean destroyed = false;
    /**
     * Cleared in the constructor when the algorithm system is off, matching the pipeline's effect
     * switch.
     */
    private AtomicBoolean effectEnabled = new AtomicBoolean(true);
    /**
     * Starts true and follows the camera's closing state; while false, onFrame ignores frames and
     * onDrawFrame discards polled ones.
     */
    private AtomicBoolean cameraOpen = new AtomicBoolean(true);
    /**
     * Both times are elapsedRealtime milliseconds multiplied by 1,000,000, which puts them in the
     * nanosecond unit of frame timestamps so onDrawFrame can compare them directly.
     */
    private long openStopTime = 0;
    private long stopTime = 0;
    /**
     * Switch tracking for a new codec: missedRecordFrames counts frames encoded before one matches
     * the picture size, and the pending flag stays set until that match or until no switch
     * applies.
     */
    private int missedRecordFrames = 0;
    private boolean switchRecordPending = false;

    /**
     * Only created on Jelly Bean and later, so it stays null below that level.
     */
    private IRecorder recorder;
    /**
     * Neither is written in this class; both are only reported through reportListener.
     */
    private boolean cameraEnabled = false;
    private boolean cameraSupported = false;
    private boolean reportPending = false;
    private boolean pendingRelease = false;
    /**
     * Zero means the re-request clock has not started; onPreviewStarted resets it to zero along
     * with the buffer.
     */
    private long lastRequestTime = 0;
    /**
     * Read once from configuration, with 300 ms both as the configured default and as the parse
     * fallback.
     */
    private int reRequestIntervalMs = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.re_request_render_interval", "300"), 300);
    private boolean enableCacheTexture = FeatureFlags.isRecordErrorIgnored("ab_record_enable_cache_texture_67600");

    /**
     * Only consulted when the business id is "comment": stop sets it and resume clears it, and
     * canRender refuses to draw while it is set.
     */
    private boolean leftPage = false;

    private boolean notifyLiveEnabled = FeatureFlags.isNotifyLiveEnabled("ab_enable_notify_live_68900");

    /**
     * Read once at construction; business ids set later are checked against this list.
     */
    private List<String> copyBusinessIds = CameraDynamicConfigManager.getInstance().getCopyBusinessIds();

    /**
     * glThreadStarted, createTime and initMaxDurMs together decide, in getLimitParams, whether EGL
     * 3 counts as failed.
     */
    private boolean glThreadStarted = false;
    private int createTime = 0;
    private int initMaxDurMs = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.paphos_init_max_dur", "1000"), 1000);
    /**
     * Starts at 2 and is raised to 3 in the constructor when allowed; the view is configured with
     * it before its GL thread starts.
     */
    private int eglVersion = 2;

    /**
     * Latched on the first nonzero glGetError; once set, onDrawFrame stops checking.
     */
    private boolean hasEglError = false;

    /**
     * Tracks view pause and resume; reportForgetStart reports only while it is true.
     */
    private boolean surfaceReady = true;

    /**
     * Starts true; reportForgetStart reports only while it is still true.
     */
    private boolean stopped = true;

    /**
     * When set, view pause, view resume and stop tell the effect manager whether it is visible.
     */
    private boolean optimizeGlTasks = FeatureFlags.isRecordErrorIgnored("ab_paphos_optimize_gl_tasks_70100");


    final CountDownLatch glDestroyLatch = new CountDownLatch(1);

    /**
     * Private; instances come from create. Everything except the camera is built here, and the GL
     * pipeline stays empty until initEffect runs.
     */
    private CameraController(Context context, CameraOptTable cameraConfig) {
        long initStartTime = SystemClock.elapsedRealtime();
        // Truncating elapsedRealtime to int matches getLimitParams, which truncates the same way
        // before subtracting.
        createTime = (int) initStartTime;
        this.appContext = context.getApplicationContext();
        this.cameraConfig = cameraConfig;
        Logger.i(TAG, "init. enableAutoFpsAbandonFrame: " + this.autoFpsAbandon);
        // Zeroing both rates makes the next preview fps update the one that decides
        // autoFpsAbandon; the value logged above is still the initial true.
        baseFps = 0;
        currentFps = 0;
        autoFpsAbandon = false;
        // The listener must be attached before any frame arrives so that frames the buffer
        // discards return their pooled buffers.
        framePool = new FrameDropBuffer();
        framePool.setListener(frameCallback);
        frameRenderer = new ViewportRenderer();
        // The view gets surfaceEventListener so its pause, resume, detach and touch callbacks come
        // back into this controller.
        renderView = new SurfaceRenderView(appContext, surfaceEventListener);

        // EGL 3 needs no earlier failure in this process, API 18 or higher and support reported by
        // AVCommonShell; otherwise the view stays on EGL 2.
        if (!CameraController.sEgl3Failed && Build.VERSION.SDK_INT >= 18 && AVCommonShell.getInstance().isSupported()) {
            eglVersion = 3;
        }
        Logger.i(TAG, "egl version: " + eglVersion + ", egl3Failed: " + CameraController.sEgl3Failed);
        // The renderer and EGL version have to be in place before the view starts its GL thread,
        // which calls onSurfaceCreated.
        renderView.setPreviewRenderer(glRenderer, eglVersion);

        glThread = new SurfaceThreadHolder(renderView);
        captureHelper = new CaptureHelper();
        // From here on, frames from the capture helper reach onFrameIn.
        captureHelper.start(frameListener);
        // create thread & handler
        HandlerThread handlerThread = ThreadUtils.createHandlerThread(SubThreadBiz.Paphos);
        glHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, handlerThread.getLooper()).build();
        HandlerThread handlerThread2 = ThreadUtils.createHandlerThread(SubThreadBiz.GiftMediaCodecADecode);
        if (handlerThread2 != null) {
            decodeHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, handlerThread2.getLooper()).build();
        }

        // init gl pipeline
        glPipeline = new GpuProcess();
        // The algorithm system needs API 16 or higher and auto exposure in the config; it switches
        // on NV21 loading and copying in the frame processor, and without it effects are turned
        // off in the pipeline.
        if (Build.VERSION.SDK_INT >= 16 && cameraConfig.isAutoExposure()) {
            useAlgoSystem = true;
            frameProcessor.setNv21LoaderEnabled(true);
            frameProcessor.setCopyEnabled(true);

        } else {
            effectEnabled.set(false);
            glPipeline.setEffectEnabled(false);
        }
        Logger.i(TAG, "useAlgoSystem: " + useAlgoSystem);

        effectBridge = new PddFaceDetector(sessionState.getFlags(), effectEventListener);
        faceDetector = new AlgoDetectorProcessor(effectEventListener, sessionState.getFlags(), useAlgoSystem);

        // With HDR enabled initEffect never runs, so effectProcessor stays null and the pipeline
        // has no processors; when the config's log flag is set it runs on an IO thread, so this
        // constructor can return before the effect processors exist.
        if (!cameraConfig.isHdrEnabled()) {
            if (this.cameraConfig.isLogEnabled()) {
                ThreadPool.getInstance().ioTask(ThreadBiz.AVSDK, "Paphos#initEffect", this::initEffect);
            } else {
                this.initEffect();
            }
        }

        cameraState = new DetectState();
        // 照片获取
        mediaUtil = new FilePathMonitor(appContext, cameraConfig.isFlipped());
        frontCamera = cameraConfig.isFlipped();
        // Built with baseFps, which is 0 at this point; the first drawn frame sets its base
        // timestamp.
        frameTimer = new DropFramePolicy(baseFps);
        snapshotHandler = new FrameCapture(glHandler, mediaUtil);

        // record专用初始化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String businessId = sessionState.getCameraId();
            RecordCallbackAdapter callbackAdapter = new RecordCallbackAdapter(this);
            recordEngine = new RecSession(appContext, callbackAdapter);
            recorder = new MediaRecorderImpl(this, (null == businessId) ? "0" : businessId);
        }

        // Covers everything above, including initEffect when it runs on this thread.
        initCostMs = SystemClock.elapsedRealtime() - initStartTime;
    }

    /**
     * Reads the display rotation through the "window" system service; called from onSurfaceChanged
     * on the GL thread.
     */
    private int getWindowRotation() {
        return ((WindowManager) NullSafeOps.getSystemService(appContext, "window")).getDefaultDisplay().getRotation();
    }

    /**
     * Posted by stop to the GL thread so the pipeline and copier stop between draws; stopTime is
     * kept in the same nanosecond unit as openStopTime.
     */
    private void onStopInGl() {
        stopTime = SystemClock.elapsedRealtime() * 1000000L;
        glPipeline.stop();
        CopyProcess copier = frameCopier;
        if (copier != null) {
            copier.stop();
        }
    }

    /**
     * Runs on the GL thread, the same thread as reportFrameAndEncode, so the codec is never
     * swapped in the middle of a frame; a non-null codec starts switch tracking from a zero miss
     * count.
     */
    private void setVideoCodecInGl(FrameInfoCallback codec) {
        switchRecordPending = codec != null;
        missedRecordFrames = 0;
        videoEncoder = codec;
    }

    /**
     * Posted after the surface is created. It needs both the effect manager and the camera
     * session, and it skips when the session reports pre-init done. A missing size becomes 0x0,
     * and the size is passed height first. Cost is the time preInit took; the second report value
     * is the time from the preview time to the end of pre-init, or -1 when no preview time exists
     * yet. Example: detect time 1000, data start 1040, preview 900 gives cost 40 and 140.
     */
    private void preInitEffect() {
        if (effectProcessor == null || session == null) {
            return;
        }
        if (session.isPreInitDone()) {
            return;
        }

        Size targetSize = session.getEffectiveSize();
        if (targetSize == null) {
            targetSize = new Size(0, 0);
        }
        session.setLastDetectTime(SystemClock.elapsedRealtime());
        effectProcessor.preInit(targetSize.getHeight(), targetSize.getWidth());
        session.setDataStartTime(SystemClock.elapsedRealtime());
        long cost = session.getDataStartTime() - session.getLastDetectTime();
        if (reporter != null) {
            reporter.reportPreInitEffect(cost,
                    session.getPreviewTime() == 0 ? -1 : session.getDataStartTime() - session.getPreviewTime());
        }
        Logger.i(TAG, "preInit effect:" + targetSize.getWidth() + "x" + targetSize.getHeight() + ",cost:" + cost);
    }

    /**
     * Registered as the camera's preview listener; it only resets the session's front channel
     * stats.
     */
    private void releaseEffect() {
        if (session != null) {
            session.getChannelFront().reset();
        }
    }

    /**
     * Frame entry from the capture helper. Under frameLock it drops frames while the session is
     * not opened, returning their buffer to the pool, then queues the frame and stamps its arrival
     * time. Every call requests a render; a second request is made when frames are piling up and
     * the last extra request is older than reRequestIntervalMs. Example: interval 300, last
     * request at 1000, now 1350 with 2 frames queued gives the extra request and moves the clock
     * to 1350.
     */
    private void onFrameIn(BaseFrame baseFrame) {
        boolean isRequestRender = false;
        synchronized (frameLock) {
            final VideoFrame videoFrame = (VideoFrame) baseFrame;
            if (session != null) {
                session.getPreviewFormat().getRenderStats().setCaptureTime(videoFrame.getTimestampNanos());
                if (!session.isOpened()) {
                    Logger.i(TAG, "add an video frame when camera not opened ");
                    ByteBufferPool.getInstance().releaseBuffer(videoFrame.getHash());
                    return;
                }
            }

            framePool.addFrame(videoFrame);
            videoFrame.putMark("render_buffer_in", SystemClock.elapsedRealtime());
            if (sessionState.getCallback() != null) {
                sessionState.getCallback().setFirstStageTime(SystemClock.elapsedRealtime());
            }
            // A null lastRenderFrame means this is the first frame since the last clear, so a
            // pre-init still running is cancelled because real frames have arrived.
            if (lastRenderFrame == null && effectProcessor != null) {
                effectProcessor.cancelPreInit();
                Logger.i(TAG, "cancel preInit effect");
            }
            long now = SystemClock.elapsedRealtime();
            // Starting the clock on the first frame keeps that frame from triggering the extra
            // request.
            if (lastRequestTime == 0) {
                lastRequestTime = now;
            }
            int size = framePool.size();
            if (size > 1 && now - lastRequestTime > reRequestIntervalMs) {
                lastRequestTime = now;
                isRequestRender = true;
            }
        }
        // Render requests are made outside frameLock so the view is not called while the GL thread
        // may be waiting on that lock.
        requestRender();
        if (isRequestRender) {
            Logger.i(TAG, "reRequestRender");
            requestRender();
        }
    }

    /**
     * Called on zoom change and when an already opened camera is attached; onDrawFrame discards
     * frames stamped before this moment.
     */
    private void updateOpenStopTime() {
        openStopTime = SystemClock.elapsedRealtime() * 1000000L;
    }

    /**
     * Builds the GL processors and the effect manager, then fills the pipeline. The order of the
     * addProcess calls is the order frames pass through: external draw, effect manager, mix. When
     * createEffectManager returns null, the pipeline keeps only the other two. effectInitCostMs
     * measures only that create call.
     */
    private void initEffect() {
        glDrawProcessor = new ExternalGlProcessor(glThread);
        glTextureProcessor = new MixGlProcessor(glThread);
        long beforeInit = SystemClock.elapsedRealtime();
        effectProcessor = EffectManagerShell.createEffectManager(appContext,
                faceDetector.getDetector(),
                cameraConfig.getRotation(), glThread);
        effectInitCostMs = SystemClock.elapsedRealtime() - beforeInit;
        Logger.i(TAG, "init effectGlProcessor: " + effectProcessor);


        glPipeline.addProcess(glDrawProcessor);
        if (effectProcessor != null) {
            glPipeline.addProcess(effectProcessor);
        }
        glPipeline.addProcess(glTextureProcessor);
    }

    /**
     * Sends one start-type code: switchToHighResolution uses 1 for a completed size switch, 2 for
     * a failed one, 3 when no matching size exists and 4 when the camera is not a capture
     * business.
     */
    private void reportRecordStartType(int type){
        if(reporter != null){
            Map<String,Float> reportMap = new HashMap<>();
            NullSafeOps.put(reportMap,"record_start_end_type", (float)type);
            reporter.reportOptimizeRecord(reportMap);
        }
    }

    /**
     * Returns the pooled byte buffer of each frame the drop buffer discards, so dropped frames do
     * not hold pool entries.
     */
    private FrameBuffer2.FrameReleaseListener frameCallback = new FrameBuffer2.FrameReleaseListener() {
        @Override
        public void onFrameReleased(VideoFrame item) {
            if (item != null) {
                ByteBufferPool.getInstance().releaseBuffer(item.getHash());

            }
        }
    };

    private DropFramePolicy frameTimer;
    /**
     * Called from setBusinessId and setXCamera. It creates the copier only once and only when
     * caching is on, both the id list and the business id exist, and the id is in the list.
     */
    private void updateCopyProcessor(){
        String businessId = sessionState.getCameraId();
        if(enableCacheTexture && frameCopier == null  && copyBusinessIds != null && businessId != null && copyBusinessIds.contains(businessId)){
            frameCopier = new CopyProcess();
            Logger.i(TAG,"use copy process");
        }
    }

    /**
     * Public event hub: it receives face events, the per-frame processFrame and encodeFrame calls,
     * both EGL contexts and the single first-frame listener.
     */
    public CameraPipeline eventDispatcher = new CameraPipeline();

    /**
     * Each callback forwards to the effect manager when it exists, then to the dispatcher; face
     * found and face lost also switch camera auto focus while autoFocusMode is on.
     */
    private FaceDetectListener effectEventListener = new FaceDetectListener() {
        @Override
        public void onTriggerStart() {
            if (effectProcessor != null) {
                effectProcessor.onTriggerStart();
            }
            eventDispatcher.dispatchEvent(CameraPipeline.PipelineEvent.TRIGGER_START, null, null);
        }

        @Override
        public void onTriggerEnd() {
            if (effectProcessor != null) {
                effectProcessor.onTriggerEnd();
            }
            eventDispatcher.dispatchEvent(CameraPipeline.PipelineEvent.TRIGGER_END, null, null);
        }

        @Override
        public void onFaces(List<FaceDetectResult.FaceAttributes> faces, VideoFrame images) {
            eventDispatcher.dispatchEvent(CameraPipeline.PipelineEvent.FACE_DETECTED, faces, images);
        }

        @Override
        public void onFaceLost() {
            if (effectProcessor != null) {
                effectProcessor.onFaceLost();
            }
            eventDispatcher.dispatchEvent(CameraPipeline.PipelineEvent.FACE_LOST, null, null);
            if (autoFocusMode && xCamera != null) {
                xCamera.setAutoFocusMode(false);
            }
        }

        @Override
        public void onFaceFound() {
            if (effectProcessor != null) {
                effectProcessor.onFaceFound();
            }
            eventDispatcher.dispatchEvent(CameraPipeline.PipelineEvent.FACE_FOUND, null, null);
            if (autoFocusMode && xCamera != null) {
                xCamera.setAutoFocusMode(true);
            }
        }
    };

    /**
     * Receives the view's surface and lifecycle callbacks; most of them pass a visibility state to
     * the camera parameters through setFlipped.
     */
    private TouchListener surfaceEventListener = new TouchListener() {

        @Override
        public void onTouch(MotionEvent motionEvent) {
            if (cameraState.failed) {
                return;
            }
            if (cameraState.saving.get()) {
                return;
            }
        }

        @Override
        public void onPause() {
            if (xCamera != null) {
                Logger.w(TAG, "ISurfaceViewInnerCallback onSurfaceDestroyed");
                xCamera.getCameraParameters().setFlipped(true);
            }
            if (optimizeGlTasks && effectProcessor != null) {
                effectProcessor.notifyVisibility(false);
            }
            surfaceReady = false;
        }

        @Override
        public void onResume() {
            if (xCamera != null) {
                Logger.i(TAG, "ISurfaceViewInnerCallback onSurfaceCreated");
                xCamera.getCameraParameters().setFlipped(false);
            }
            if (optimizeGlTasks && effectProcessor != null) {
                effectProcessor.notifyVisibility(true);
            }
            surfaceReady = true;
            if (NullSafeOps.isEqual("comment", sessionState.getCameraId()) || NullSafeOps.isEqual("pdd_capture", sessionState.getCameraId())
                 || NullSafeOps.isEqual("pdd_live_publish", sessionState.getCameraId()) || NullSafeOps.isEqual("pdd_mix_capture", sessionState.getCameraId())) {
                ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", () -> reportForgetStart(), 2000L);
            }
        }

        @Override
        public void setEnabled(boolean visible) {
            if (xCamera != null) {
                Logger.i(TAG, "ISurfaceViewInnerCallback onPauseChanged: %b", visible);
                xCamera.getCameraParameters().setFlipped(visible);
            }
        }

        @Override
        public void onTouchEnd() {
            if (xCamera != null) {
                Logger.i(TAG, "ISurfaceViewInnerCallback onDetachedFromWindowEnd");
                xCamera.getCameraParameters().setFlipped(true);
            }
        }

        @Override
        public void onTouchStart() {
            // Blocks the caller until the GL thread runs onGlDestroy or the configured timeout
            // passes. The latch counts down after the teardown runs, so the wait covers the whole
            // teardown.
            if (waitGlDestroy) {
                boolean timeOut = false;
                try {
                    long time = System.currentTimeMillis();
                    // The wait limit comes from dynamic config; a fresh latch is used on each
                    // call, so several detaches do not share one count.
                    int timeout = CameraDynamicConfigManager.getInstance().getConfig().getWaitGlDestroyTimeout();
                    final CountDownLatch latch = new CountDownLatch(1);
                    glThread.post(() -> {
                        onGlDestroy();
                        latch.countDown();
                    });
                    if (!latch.await(timeout, TimeUnit.MILLISECONDS)){
                        timeOut = true;
                    }
                    Logger.i(TAG, "barrier wait:" + (System.currentTimeMillis() - time) + ", timeout:" + timeOut);
                } catch (InterruptedException e) {
                    Logger.e(TAG, e);
                }
                // On timeout the GL thread's stack is captured and reported, and the caller
                // carries on without waiting longer.
                if (timeOut){
                    Thread thread = glThread.getThread();
                    if (thread != null && reporter != null){
                        reporter.reportGlThreadException(ThreadUtils.getThreadStack(thread,true));
                    }
                }
            }
        }

        // Copies the reporter into a local because setXCamera may replace it from another thread
        // during the delay.
        private void reportForgetStart(){
            if (surfaceReady && !stopped) {
                CameraReporter r = reporter;
                if (r != null) {
                    Map<String,String> extras = new HashMap<>();
                    NullSafeOps.put(extras, "business_id", sessionState.getCameraId());
                    r.reportPaphosForgetStart(extras);
                }
            }
        }
    };
    /**
     * All three callbacks run on the view's GL thread, which onSurfaceCreated also binds to
     * glThread.
     */
    private GLSurfaceView.Renderer glRenderer = new GLSurfaceView.Renderer() {

        // Draws at most one frame per call. Once a frame is taken from the pool, each early return
        // hands the buffer of the frame in hand back to ByteBufferPool. Frames older than the last
        // open or zoom change, or arriving after the camera closed, are discarded under frameLock;
        // the rest run through the frame processor, the pipeline, detection, filters, the view
        // draw, snapshot, encoding and the copier, with stage times stamped on the frame.
        public void onDrawFrame(GL10 gl) {
            VideoFrame videoFrame;
            synchronized (frameLock) {
                // One poll per draw; a backlog is worked off by the extra render requests made in
                // onFrameIn.
                videoFrame = framePool.pollFrame();
                if (videoFrame != null) {
                    // Both timestamps are nanoseconds, so this drops frames captured before the
                    // last open or zoom change.
                    if (videoFrame.getTimestampNanos() < openStopTime) {
                        ByteBufferPool.getInstance().releaseBuffer(videoFrame.getHash());
                        Logger.d(TAG, "forbid onDrawFrame before openStop");
                        return;
                    }
                    if (!cameraOpen.get()) {
                        ByteBufferPool.getInstance().releaseBuffer(videoFrame.getHash());
                        Logger.d(TAG, "forbid onDrawFrame after close Called");
                        return;
                    }
                }
                // Copied into a local because setXCamera may replace the session from another
                // thread.
                CameraStatsTracker s = session;
                if (videoFrame != null && s != null) {
                    s.getPreviewFormat().getRenderStats().setRenderTime(videoFrame.getTimestampNanos());
                    s.getPreviewFormat().getEncodeStats().setRenderTime(videoFrame.getTimestampNanos());
                }
                if (videoFrame == null) {
                    return;
                }
                if (videoFrame == null) {
                    Logger.d(TAG, "onDrawFrame videoframe null");
                    return;
                }
                lastRenderFrame = videoFrame;
                videoFrame.putMark("render_buffer_out", SystemClock.elapsedRealtime());
            }

            // canRender can only turn false for the "comment" business after stop; it is checked
            // again at later steps because stop runs on another thread and can land in the middle
            // of a draw.
            if (!canRender()) {
                Logger.d(TAG, "has leave page, not render 1");
                ByteBufferPool.getInstance().releaseBuffer(videoFrame.getHash());
                return;
            }
            CameraReporter currentReporter = reporter;
            if (currentReporter != null) {
                currentReporter.setOnDrawFrame(true);
                // Delay is now in ms minus the timestamp converted from ns. Example: now 5000 ms
                // and timestamp 4,980,000,000 ns give 20 ms.
                currentReporter.setVideoDelay((int) (SystemClock.elapsedRealtime() - videoFrame.getTimestampNanos() / 1000000L));
            }
            if (sessionState.getCallback() != null) {
                sessionState.getCallback().setSecondStageTime(SystemClock.elapsedRealtime());
            }
            // The first frame that gets this far fixes the frame timer's base timestamp.
            if (!frameTimer.isBaseTimestampSet()) {
                frameTimer.setBaseTimestamp(videoFrame.getTimestampNanos());
            }
            boolean renderStatus = renderFlag;
            if (sessionState.getCallback() != null) {
                // A front state of 0 turns rendering off for this frame in both processFrame and
                // the frame processor.
                if (sessionState.getCallback().getFrontState() == 0) {
                    renderStatus = false;
                }

            }
            eventDispatcher.processFrame(videoFrame, renderStatus);

            // Clears to transparent black so nothing from the previous frame remains if a later
            // step draws nothing.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            videoFrame.putMark("nv21_loader_start", SystemClock.elapsedRealtime());
            // From here on the processed frame is used and released, not the polled one.
            VideoFrame processedFrame = frameProcessor.process(videoFrame, renderStatus);
            processedFrame.putMark("nv21_loader_stop", SystemClock.elapsedRealtime());
            if (!canRender()) {
                Logger.d(TAG, "has leave page, not render 2");
                ByteBufferPool.getInstance().releaseBuffer(processedFrame.getHash());
                return;
            }
            CameraStatsTracker callback = session;
            if (callback != null) {
                callback.getChannelCenter().beginFrame();
            }
            if (sessionState.getCallback() != null) {
                sessionState.getCallback().setFourthStageTime(SystemClock.elapsedRealtime());
            }
            //构造frame
            processedFrame.setFaceDetected(sessionState.getFrameStats().isFaceDetected());
            // Rendering is turned off in the frame for capture businesses and left on when there
            // is no session callback.
            processedFrame.setRenderEnabled(sessionState.getCallback() == null
                || !sessionState.getCallback().isCaptureBusiness());
            processedFrame.setScale(getReportValue());

            if (!canRender()) {
                Logger.d(TAG, "has leave page, not render 2");
                ByteBufferPool.getInstance().releaseBuffer(processedFrame.getHash());
                return;
            }
            processedFrame.putMark("render_start", SystemClock.elapsedRealtime());
            glPipeline.process(processedFrame);
            processedFrame.putMark("render_stop", SystemClock.elapsedRealtime());
            // Detection reads the detect output the frame carries once the pipeline has run, and
            // only when the algorithm system is on.
            if (useAlgoSystem) {
                detectFace(processedFrame);
            }

            if (callback != null) {
                callback.getChannelCenter().endFrame();
            }

            if (!canRender()) {
                Logger.d(TAG, "has leave page, not render 3");
                ByteBufferPool.getInstance().releaseBuffer(processedFrame.getHash());
                return;
            }

            // apply record filter
            if (recordFrameProcessor != null) {
                recordFrameProcessor.apply(processedFrame);
            }
            // Copied to a local so one check and one use see the same filter; with a filter the
            // view draws the filtered texture, otherwise the frame's own texture.
            DimensionProvider filter = cachedFilter;
            if (filter != null) {
                frameRenderer.draw(filter.clampValue(processedFrame.getTextureId(), processedFrame.getWidth(), processedFrame.getHeight()),
                    processedFrame.getWidth(), processedFrame.getHeight());
            } else {
                frameRenderer.draw(processedFrame.getTextureId(), processedFrame.getWidth(), processedFrame.getHeight());
            }

            // Runs after the view draw, so the snapshot handler is told a surface-sized frame is
            // available only once this frame has been drawn.
            dealTakePic();
            // applyFilter runs after the view draw, so its texture swap reaches the encoder and
            // recorder but not the view.
            applyFilter(processedFrame);
            reportFrameAndEncode(processedFrame);
            if (frameCopier != null) {
                // 更新数据
                frameCopier.processFrame();
            }
            // Checks GL errors on API 17 and higher only until the first error is found, which
            // keeps glGetError off the steady-state path.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !hasEglError){
                int error = GLES20.glGetError();
                if(error != 0){
                    hasEglError = true;
                    Logger.i(TAG,"has egl error: " + error);
                }
            }
            sessionState.getListeners().notifyFrameRendered();
            if (sessionState.getCallback() != null) {
                sessionState.getCallback().setThirdStageTime(SystemClock.elapsedRealtime());
            }
            ByteBufferPool.getInstance().releaseBuffer(processedFrame.getHash());
        }

        // Stores the surface size used by focus and snapshot, resizes the renderer, logs and
        // reports how many frames are queued without clearing them, and updates the rotation mode.
        public void onSurfaceChanged(GL10 gl, final int width, final int height) {
            Logger.i(TAG, "onSurfaceChanged width:" + width + " height:" + height);
            cameraState.cameraWidth = width;
            cameraState.cameraHeight = height;
            frameRenderer.setSize(width, height);
            synchronized (frameLock) {
                int dropCount = framePool.size();
                Logger.i(TAG, "onSurfaceChanged drop frame:" + dropCount);
                CameraReporter r = reporter;
                if (r != null) {
                    r.reportSurfaceChanged(dropCount);
                }
            }
            windowRotation = getWindowRotation();
            Logger.i(TAG, "update window rotation: " + windowRotation);
            frameRenderer.setMode(windowRotation);
        }

        // Marks the GL thread as started for the EGL failure check, renames the thread, captures
        // the EGL contexts, records the GL version string as the device name and binds glThread to
        // this thread before posting pre-init to it.
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            glThreadStarted = true;
            Logger.i(TAG, "onSurfaceCreated");
            if(session != null){
                session.setLastTime(SystemClock.elapsedRealtime());
            }
            String thredName = Thread.currentThread().getName();
            ThreadPool.setCurrentThreadName(ThreadBiz.AVSDK,"AVSDK#" + thredName);

            cameraState.eglConfig = eglConfig;
            initEglContext();
            sessionState.setDeviceName(gl.glGetString(GLES20.GL_VERSION));
            glThread.setThread(Thread.currentThread());
            postInitGl();
        }
    };

    /**
     * Each context is captured only while its field is still null. The frame rate from the camera
     * replaces the stored one only when it is positive, and the EGL14 context is taken only on API
     * 17 and higher, where EGL14 exists.
     */
    private void initEglContext() {
        if (cameraState.eglContextCompat == null) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            cameraState.eglContextCompat = egl.eglGetCurrentContext();
            BaseXCamera camera = xCamera;
            if (camera != null) {
                int rate = camera.getFpsConfig().getFrameRate();
                if (rate > 0) {
                    cameraState.frameRate = rate;
                }
            }
            glPipeline.onSurfaceCreated(cameraState.eglContextCompat, cameraState.eglConfig, cameraState.frameRate);
            eventDispatcher.onEglContext(cameraState.eglContextCompat);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && cameraState.eglContext == null) {
            cameraState.eglContext = EGL14.eglGetCurrentContext();
            eventDispatcher.onSurfaceCreate(cameraState.eglContext);
        }
    }

    /**
     * Posted rather than called so pre-init runs after onSurfaceCreated returns, on the thread
     * glThread was just bound to.
     */
    private void postInitGl() {
        glThread.post(this::preInitEffect);
    }

    /**
     * Only the "comment" business stops drawing after it leaves the page; every other business
     * always renders.
     */
    private boolean canRender() {
        //评论区只针对单独的
        if (NullSafeOps.isEqual("comment", sessionState.getCameraId())) {
            return !leftPage;
        }
        return true;
    }

    /**
     * Method references let the capture helper and the camera call private methods without
     * exposing them.
     */
    private FrameListener frameListener = this::onFrameIn;
    private CameraPreviewListener cleanupAction = this::releaseEffect;

    private CameraSettingsUpdatedListener settingsListener = new CameraSettingsUpdatedListener() {
        // With baseFps at 0, a rate of 30 gives 30 > 2, so abandoning frames is turned on; an
        // algorithm-type failure is logged and does not stop the update.
        @Override
        public void onPreviewFpsUpdated(int fps) {
            currentFps = fps;
            autoFpsAbandon = currentFps > baseFps + 2;
            try {
                faceDetector.setAlgoType(currentFps);
            } catch (Throwable e) {
                Logger.e(TAG, "onPreviewFpsUpdated: " + Log.getStackTraceString(e));
            }
            Logger.i(TAG, "onPreviewFpsUpdated: " + autoFpsAbandon + " mCurrentFps = " + currentFps);
        }

        @Override
        public void onPreviewSizeUpdated(int width, int height, int orientation) {
            Logger.i(TAG, "onPreviewSizeUpdated width:" + width + " height:" + height + " cameraOrientation:" + orientation);
        }
    };

    /**
     * onPreviewStarted empties the buffer and restarts the re-request clock, a zoom change moves
     * the stale-frame cutoff, focus lock and capture done set and clear cameraOpen, and errors
     * empty the buffer when dropOldFrame is set.
     */
    private CameraEventListener cameraStateListener = new CameraEventListener() {

        @Override
        public void onPreviewStarted() {
            synchronized (frameLock) {
                Logger.i(TAG, "onCloseStop drop frame:" + framePool.size());
                lastRenderFrame = null;
                framePool.clear();
                lastRequestTime = 0;
            }
        }

        @Override
        public void onZoomChanged(int mode) {
            updateOpenStopTime();
        }

        @Override
        public void onFocusLocked() {
            cameraOpen.set(true);
        }

        @Override
        public void onCaptureDone() {
            cameraOpen.set(false);
        }

        @Override
        public void onError() {
            if (dropOldFrame) {
                synchronized (frameLock) {
                    Logger.i(TAG, "onStartCaptureCalled drop frame:" + framePool.size());
                    lastRenderFrame = null;
                    framePool.clear();
                }
            }
        }
    };

    /**
     * Runs on the GL thread when the view detaches (see onTouchStart). It drops the codec,
     * releases the pipeline, copier, crop filter and frame processor resources, then empties the
     * frame buffer under frameLock.
     */
    private void onGlDestroy() {
        videoEncoder = null;
        Logger.i(TAG, "gl destroy");
        glPipeline.release();
        CopyProcess copier = frameCopier;
        if (copier != null) {
            copier.release();
        }
        CropFilter cropFilter = recordFrameProcessor;
        if (cropFilter != null) {
            cropFilter.reset();
        }
        frameProcessor.release();
        synchronized (frameLock) {
            lastRenderFrame = null;
            framePool.clear();
        }
    }

    /**
     * The filter is read into a local once; after filterEnabled turns false, the next frame drops
     * the filter, so it does not come back when the flag turns true again.
     */
    private void applyFilter(VideoFrame frame) {
        DimensionProvider filter = frameFilter;
        if (filter == null) {
            return;
        }
        if (filterEnabled) {
            frame.setTextureId(filter.clampValue(frame.getTextureId(), frame.getWidth(), frame.getHeight()));
        } else {
            frameFilter = null;
        }
    }

    /**
     * Supplies the reporter with values on request: report maps, zoom, sticker path, exposure
     * values, effect counters, flags and EGL health.
     */
    private CameraInfoProvider reportListener = new CameraInfoProvider() {
        @Override
        public Map<String, Float> getFloatParams() {
            return getFloatReportInfo();
        }

        @Override
        public Map<String, String> getStringParams() {
            return getStringReportInfo();
        }

        @Override
        public float getFloatValue() {
            // Returns the camera's maximum zoom only when the preview mode is "record", otherwise
            // 0.
            if (xCamera != null && sessionState.getCallback() != null && sessionState.getCallback().getPreviewMode() == "record") {
                return xCamera.getMaxZoom();
            }
            return 0;
        }

        @Override
        public String getName() {
            return getLastStickerPath();
        }

        // A fresh empty map is returned when no camera is attached.
        @Override
        public Map<String, Float> getRangeParams() {
            if (xCamera != null) {
                return xCamera.getExposureValues();
            }
            return new HashMap<>();
        }

        @Override
        public int getMode() {
            if (effectProcessor != null) {
                return effectProcessor.getNoEffectCount();
            }
            return 0;
        }

        @Override
        public boolean isEnabled() {
            return cameraEnabled;
        }

        @Override
        public boolean isSupported() {
            return cameraSupported;
        }

        @Override
        public Map<String, Float> getLimitParams() {
            // createTime is an int holding the creation time, so aliveMs is taken with int
            // arithmetic, which wraps consistently. A GL
            // thread that has not started after initMaxDurMs (default 1000) counts as an EGL
            // failure, just as a recorded GL error does.
            long aliveMs = (int) SystemClock.elapsedRealtime() - createTime;
            if(hasEglError || (!glThreadStarted && aliveMs > initMaxDurMs )){
                CameraController.sEgl3Failed = true;
            }
            // The values are floats, 1 or 0 for the flags; aliveMs is milliseconds since this
            // controller was created.
            Map<String, Float> limitParams = new HashMap<>();
            NullSafeOps.put(limitParams,"egl_version", (float) eglVersion);
            NullSafeOps.put(limitParams,"gl_thread_started", glThreadStarted ? 1f : 0f);
            NullSafeOps.put(limitParams,"paphos_alive_time", (float) aliveMs);
            NullSafeOps.put(limitParams,"egl_3_failed", CameraController.sEgl3Failed ? 1.0f : 0.0f);
            NullSafeOps.put(limitParams,"has_egl_error", hasEglError ? 1.0f : 0.0f);
            return limitParams;
        }
    };

    /**
     * The only way to create an instance.
     */
    public static CameraController create(Context context, CameraOptTable cameraConfig) {
        return new CameraController(context, cameraConfig);
    }
    /**
     * Synchronized with setXCamera so the business id and camera are not set halfway against each
     * other; the id is verified, stored, used to decide on the copier and passed on to the effect
     * manager, the camera and the media helper.
     */
    public synchronized void setBusinessId(String cameraId) {
        CameraBizUtil.verifyBusinessId(cameraId);
        sessionState.setCameraId(cameraId);
        updateCopyProcessor();
        if (effectProcessor != null) {
            effectProcessor.setBusinessId(cameraId);
        }
        if (xCamera != null) {
            xCamera.setBusinessId(cameraId);
        }
        mediaUtil.setBusinessId(cameraId);
    }

    public void setCameraPicCallback(FrameCallback callback) {
        // Logs only whether a callback was given, then installs it on the capture helper's
        // processor.
        Logger.i(TAG, "setCameraPicCallback: " + (callback != null));
        if (captureHelper != null) {
            captureHelper.getProcessor().setCameraPicCallback(callback);
        }
    }

    public CameraSessionState getSessionState() {
        return sessionState;
    }

    public IRecorder getRecorder() {
        return recorder;
    }

    /**
     * Starts from the effect manager's values, then adds four light readings only in record or
     * live mode; if any of min, max or average is negative, the light values are left out
     * entirely.
     */
    public Map<String, Float> getFloatReportInfo() {
        final Map<String, Float> prop = new HashMap<>();
        if (effectProcessor != null) {
            Map<String, Float> effectReportInfo = effectProcessor.getFloatLiveReportInfo();
            if (effectReportInfo != null) {
                prop.putAll(effectReportInfo);
            }
        }
        if (sessionState.getCallback() != null) {
            String mode = sessionState.getCallback().getPreviewMode();
            if (mode == "record" || mode == "live") {
                float max = LightUtils.getMaxLux();
                float min = LightUtils.getMinLux();
                float avg = LightUtils.getAverageLux();
                float cur = LightUtils.getLatestLux();
                if (max < 0 || min < 0 || avg < 0) {
                    return prop;
                }
                NullSafeOps.put(prop,"camera_min_lux", min);
                NullSafeOps.put(prop,"camera_max_lux", max);
                NullSafeOps.put(prop,"camera_avg_lux", avg);
                NullSafeOps.put(prop,"camera_cur_lux", cur);
            }
        }
        return prop;
    }

    /**
     * Only the effect manager's string values; empty when there is no effect manager or it returns
     * null.
     */
    public Map<String, String> getStringReportInfo() {
        Map<String, String> prop = new HashMap<>();
        if (effectProcessor != null) {
            Map<String, String> effectReportInfo = effectProcessor.getStringLiveReportInfo();
            if (effectReportInfo != null) {
                prop.putAll(effectReportInfo);
            }
        }

        return prop;
    }

    /**
     * Empty string rather than null when there is no effect manager.
     */
    public String getLastStickerPath(){
        if (effectProcessor != null) {
           return effectProcessor.getLastStickerPath();
        }
        return "";
    }

    /**
     * The dispatcher keeps one listener, so each call replaces the last one and null clears it, as
     * destroy does.
     */
    public void addFrameListener(ActionListener listener) {
        eventDispatcher.setFirstFrameListener(listener);
    }

    /**
     * Capture fps from the reporter, or 0 before a camera is attached; onDrawFrame stores it on
     * each frame as the scale.
     */
    public float getReportValue() {
        return reporter != null ? reporter.getCaptureFps() : 0f;
    }

    public CameraOptTable getConfig() {
        return cameraConfig;
    }

    private RecSession recordEngine;

    public RecSession getRecordEngine() {
        return recordEngine;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public EncoderConfig getVideoEncoder() {
        if(effectProcessor != null){
            return effectProcessor.getEncoderConfig();
        }
        return null;
    }

    public void setAudioCallback(AudioFrameCallback audioCallback) {
        if (effectProcessor != null) {
            effectProcessor.setAudioCallback(audioCallback);
        }
    }

    /**
     * Sets the preview mode to "record" after notifying the effect manager; the session callback
     * is dereferenced without a check, so setXCamera must have run first.
     */
    public void notifyStartRecord(boolean b) {
        Logger.i(TAG, "notifyStartRecordNew");
        if (effectProcessor != null) {
            effectProcessor.notifyStartRecord(b);
        }
        sessionState.getCallback().setPreviewMode("record");
    }

    /**
     * Only a capture-business camera tries to switch to a size matched against 1080x1920; the
     * outcome is reported as code 1 or 2 from the camera's callback, 3 when no size matches or 4
     * for other cameras.
     */
    public void switchToHighResolution(){
        if (xCamera != null && xCamera.getCameraParameters().isCaptureBusiness()) {
            final Size size = xCamera.getMatchedSize(new Size(1080,1920),0.05f,0.2f);
            if(size != null){
                Logger.i(TAG, "setXcameraForRecordStartInner fastChangeSizeTo1080p");
                xCamera.setFaceListener(true, new TorchStateListener() {
                    @Override
                    public void onTorchChanged(boolean success) {
                        if (success) {
                            Logger.i(TAG, "start high resolution record and change size to  " + size.getWidth() + "x" + size.getHeight());
                            reportRecordStartType(1);
                        } else {
                            Logger.i(TAG, "start high resolution record fail ");
                            reportRecordStartType(2);
                        }
                    }
                });
            }else{
                Logger.i(TAG, "start high resolution record unsupported");
                reportRecordStartType(3);
            }
        }else{
            Logger.i(TAG, "start normal resolution record");
            reportRecordStartType(4);
        }
    }

    /**
     * Clears the codec through a GL-thread post, then returns the preview mode to "preview"; like
     * notifyStartRecord, it needs the session callback to exist.
     */
    public void notifyStopRecord() {
        Logger.i(TAG, "notifyStopRecordNew");
        setVideoCodec(null);
        if (effectProcessor != null) {
            effectProcessor.notifyStopRecord();
        }
        sessionState.getCallback().setPreviewMode("preview");
    }

    public int getEglVersion(){
        return eglVersion;
    }

    /**
     * Synchronized with setBusinessId. Pulls the reporter and session from the camera and wires
     * them into the detectors and capture helper, then registers every listener and this object as
     * the frame source.
     */
    public synchronized void setXCamera(BaseXCamera xCamera) {
        Logger.i(TAG, "setXCamera: " + (xCamera != null));
        this.xCamera = xCamera;
        if (xCamera != null) {
            // The reporter calls back into reportListener for its parameters and receives the
            // session's frame stats.
            reporter = xCamera.getReportHelper();
            reporter.setListener(reportListener);
            reporter.setExtraStats(sessionState.getFrameStats());
            session = xCamera.getCameraParameters();
            faceDetector.setStatsSink(session);
            if (this.effectBridge != null) {
                this.effectBridge.setMonitor(session);
            }
            if (this.captureHelper != null) {
                captureHelper.sendFrame(session);
            }
        }
        // A null camera stops here; the steps below apply only to a real camera.
        if (xCamera == null) {
            return;
        }
        sessionState.setCallback(xCamera.getCameraParameters());
        xCamera.setBusinessId(sessionState.getCameraId());
        updateCopyProcessor();
        xCamera.setCameraSession(sessionState);
        xCamera.setSettingsUpdatedListener(settingsListener);
        xCamera.setErrorListener(cameraStateListener);
        // cameraOpen mirrors the camera's closing state at attach time, so frames from a camera
        // already closing are ignored.
        cameraOpen.set(!xCamera.getCameraParameters().isClosing());
        // For a camera that is already open, frames stamped before this call are discarded in
        // onDrawFrame.
        if (xCamera.getCameraParameters().isOpened()) {
            updateOpenStopTime();
        }
        xCamera.setStateListener(this);
        xCamera.setPreviewListener(cleanupAction);
        // The snapshot handler reads from the newly attached camera.
        snapshotHandler.setRenderer(xCamera);
    }

    public View getView() {
        return renderView;
    }

    /**
     * Bridges the recording engine to this controller through a weak reference, so the engine does
     * not keep the controller alive; every method does nothing, or returns empty values, once it
     * has been collected.
     */
    public static class RecordCallbackAdapter implements VideoCaptureController {

        private WeakReference<CameraController> controllerRef;

        public RecordCallbackAdapter(CameraController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        public boolean isReady() {
            // Ready means only that the controller is still reachable.
            return controllerRef.get() != null;
        }

        @Override
        public Map<String, String> getStringStats() {
            Map<String, String> param = new HashMap<>();
            CameraController controller = controllerRef.get();
            if (controller != null && controller.getSessionState().getCallback() != null) {
                NullSafeOps.put(param,"session_id", controller.getSessionState().getCallback().getOutputPath());
                NullSafeOps.put(param,"business_id", controller.getSessionState().getCallback().getBusinessId());
                NullSafeOps.put(param,"soc_name", controller.getSessionState().getCallback().getDeviceInfo());
                Size raw = controller.getSessionState().getCallback().getRawSize();
                if (raw != null) {
                    NullSafeOps.put(param,"capture_set_size", raw.getWidth() + "x" + raw.getHeight());
                } else {
                    NullSafeOps.put(param,"capture_set_size", "default");
                }
                // 贴纸
                NullSafeOps.put(param,"sticker_name", controller.getLastStickerPath());
            }
            return param;
        }

        @Override
        public Map<String, Float> getFloatStats() {
            final Map<String, Float> prop = new HashMap<>();
            CameraController controller = controllerRef.get();
            if (controller != null && controller.getSessionState().getCallback() != null) {
                NullSafeOps.put(prop,"camera_type", (float) controller.getSessionState().getCallback().getCameraType());
                NullSafeOps.put(prop,"capture_set_fps", (float) controller.getSessionState().getCallback().getPreviewWidth());
                NullSafeOps.put(prop,"is_auto_fps", controller.getSessionState().getCallback().isAutoFocus() ? 1f : 0f);
                NullSafeOps.put(prop,"camera_front", (float) controller.getSessionState().getCallback().getFrontState());
                NullSafeOps.put(prop,"edit_version", (float) controller.editVersion);
                NullSafeOps.put(prop,"camera_iso", (float) controller.getSessionState().getCallback().getFacing());
                //黑屏相关
                NullSafeOps.put(prop,"is_black_pic", controller.getSessionState().getCallback().isBlackPicture() ? 1f : 0f);
                NullSafeOps.put(prop,"flash_mode", (float) controller.getSessionState().getCallback().getFlashMode());
                prop.putAll(controller.getSessionState().getCallback().getPicStats());
            }
            return prop;
        }

        @Override
        public void setEncodeOption(EncodeParamResolver.ResolverInput option) {
            CameraController controller = controllerRef.get();
            if (controller != null && controller.getSessionState().getCallback() != null) {
                CameraOptionConfig optionConfig = controller.getSessionState().getCallback().getCameraConfig();
                option.onlinePsnr = optionConfig.getIntOption("opt_open_psnr", 0);
                option.onlineHevc = optionConfig.getIntOption("opt_open_hevc", 0);
                option.online1080p = optionConfig.getIntOption("opt_open_1080", 0);
                option.support1080 = controller.getSessionState().getCallback().isPictureCapture();
                option.source = controller.getSessionState().getCameraId();
                option.filter = controller.frameCopier;
            }
        }

        @Override
        public void prepare(Map<String, String> option, Map<String, Float> floatOption) {
            CameraController controller = controllerRef.get();
            if (controller != null) {
                if(floatOption != null && floatOption.containsKey("switch_1080_record") && UnboxGuard.unboxFloat((Float) NullSafeOps.getMapValue(floatOption,"switch_1080_record")) > 0 ){
                    if(controller.sessionState.getCallback().forceRefresh){
                        Logger.w(TAG, "startRecord: singlePreview NO SWITCH resolution");
                    }else{
                        controller.switchToHighResolution();
                    }
                }
                boolean isFirstStart = (floatOption == null || !floatOption.containsKey("is_first_start")
                    || UnboxGuard.unboxFloat((Float) NullSafeOps.getMapValue(floatOption,"is_first_start")) > 0);
                controller.notifyStartRecord(isFirstStart);
            }
        }

        @Override
        public void release() {
            CameraController controller = controllerRef.get();
            if (controller != null) {
                controller.notifyStopRecord();
            }
        }

        @Override
        public void setFrameListener(VideoFrameListener listener) {
            CameraController controller = controllerRef.get();
            if (controller != null) {
                recordSink = listener;
                if (controller.glPipeline != null) {
                    controller.glPipeline.setSkipOutput(listener != null && controller.frameCopier != null);
                }
                controller.setVideoCodec(encoderCallback);
            }
        }

        /**
         * Volatile because it is written from the engine's thread and read on the GL thread inside
         * encoderCallback.
         */
        private volatile VideoFrameListener recordSink;

        private FrameInfoCallback encoderCallback = new FrameInfoCallback() {
            @Override
            public boolean handleFrameInfo(FrameInfo data) {
                VideoFrameListener listener = recordSink;
                return (listener != null) && listener.onVideoFrame(data.textureId, data.width, data.height, data.timestamp);
            }

            @Override
            public void onTimestamp(long timestamp) {
                VideoFrameListener listener = recordSink;
                if (listener != null) {
                    listener.onTimestamp(timestamp);
                }
            }
        };
    }

    /**
     * Posted so the swap happens on the GL thread between draws; calls made before the GL thread
     * is bound wait on whatever glThread.post does with them.
     */
    public void setVideoCodec(FrameInfoCallback callBack) {
        Logger.i(TAG, "setVideoCodec: " + (callBack != null));
        glThread.post(() -> setVideoCodecInGl(callBack));
    }

    /**
     * For the "comment" business, resume only lets rendering continue and does not resume the
     * view; other businesses resume the view and report the resume.
     */
    public void resume() {
        Logger.i(TAG, "resume");
        if (NullSafeOps.isEqual("comment", sessionState.getCameraId())) {
            leftPage = false;
            Logger.i(TAG, "leavedPage false");
        } else {
            renderView.onResume();
            if (reporter != null) {
                reporter.reportPaphosResume(getSessionState().getCameraId());
            }
        }
    }

    public void pause() {
        Logger.i(TAG, "pause");
        renderView.onPause();
    }

    /**
     * Marks the page as left, tells the effect manager it is hidden when optimisation is on, and
     * posts the GL-side stop; only the "comment" business stops drawing because of leftPage.
     */
    public void stop() {
        Logger.i(TAG, "stop");
        stopped = false;
        if (optimizeGlTasks && effectProcessor != null){
            effectProcessor.notifyVisibility(false);
        }
        leftPage = true;
        Logger.i(TAG, "leave Page");
        Logger.i(TAG, "stop");
        glThread.post(this::onStopInGl);
    }

    /**
     * Sends the one-time init report if a reporter exists, then tears down in order: first-frame
     * listener, pipeline, copier, capture helper, both handler loopers, camera preview and
     * dispatcher. The loopers cannot be restarted, so the controller is not reusable afterwards.
     */
    public void destroy() {
        Logger.i(TAG, "destroy");
        if (!destroyed && reporter != null) {
            destroyed = true;
            CameraReporter.EventData eventData = new CameraReporter.EventData();
            NullSafeOps.put(eventData.floatData,"paphos_init_time", (float) initCostMs);
            NullSafeOps.put(eventData.floatData,"paphos_init_effectGlProcessor_time", (float) effectInitCostMs);
            NullSafeOps.put(eventData.floatData,"paphos_fst_init", sFirstInit ? 1f : 0f);
            CameraReporter.NodeEvent event = new CameraReporter.NodeEvent("paphosInit", eventData);
            reporter.reportNodeEvent(event);
        }
        sFirstInit = false;
        addFrameListener(null);
        glPipeline.destroy();
        if (frameCopier != null) {
            frameCopier.destroy();
        }
        if (captureHelper != null) {
            captureHelper.stop();
        }
        glHandler.removeCallbacksAndMessages(null);
        glHandler.getLooper().quit();
        if (decodeHandler != null) {
            decodeHandler.removeCallbacksAndMessages(null);
            decodeHandler.getLooper().quit();
        }
        if (xCamera != null) {
            xCamera.stopPreview();
        }
        eventDispatcher.release();
    }
    @Override
    public void onFrame(BaseFrame baseFrame) {
        if (!cameraOpen.get()) {
            return;
        }

        if (baseFrame.getFrameType() == 0) {
            final VideoFrame frame = (VideoFrame) baseFrame;
            frame.putMark("open_face_detect",  sessionState.getFlags().isOpenFaceDetect()  ? 1L : 0L);
            switch (frame.getFormat()) {
                case 0:
                    requestRender();
                    break;
                case 1:
                case 2:
                    CameraStatsTracker s = session;
                    if (s != null) {
                        s.getPreviewFormat().getEncodeStats().setCaptureTime(frame.getTimestampNanos());
                    }
                    FrameInfoCallback encoder = videoEncoder;
                    if (encoder != null) {
                        encoder.onTimestamp(frame.getTimestampNanos());
                    }
                    if (captureHelper != null) {
                        captureHelper.getProcessor().onFrame(frame);
                    }
                    break;
                case 4:
                    byte[] arr = new byte[frame.getBuffer().capacity()];
                    frame.getBuffer().get(arr);
                    cameraState.frameQueue.addFirst(arr);
                    break;
            }
        }
    }

    /**
     * Runs only when the frame carries detect output and detection is not disabled. It records the
     * face count, dispatches the result and, when frame stats ask for it, focuses on the centre of
     * the first face rectangle scaled to the surface. Example: left 0.4, right 0.6, top 0.3,
     * bottom 0.5 on a 1080x1920 surface gives a point at 540, 768.
     */
    private void detectFace(VideoFrame videoFrame) {
        final DetectOutput output = videoFrame.getDetectOutput();
        if (output != null && !sessionState.getFlags().isFaceDetectDisabled()) {
            int processable = output.getFaceCount();
            CameraStatsTracker s = session;
            if (s != null) {
                s.getChannelFront().recordFrame(processable);
            }
            videoFrame.putMark("detect_start", 0L);
            videoFrame.putMark("detect_stop", processable);
            faceDetector.dispatchResult(output, videoFrame, (long) processable);
            if (sessionState.getFrameStats().shouldFocusFace(videoFrame.getFaceRects(), videoFrame.getFaceConfidences(), videoFrame.getFaceAngles())) {
                RectF bounds = videoFrame.getFaceRects().isEmpty() ? null : NullSafeOps.getListItem(videoFrame.getFaceRects(), 0);
                if (xCamera != null && bounds != null) {
                    Logger.i(TAG, "focus on face according to algo");
                    int h = cameraState.cameraHeight;
                    int w = cameraState.cameraWidth;
                    BaseXCamera camera = xCamera;
                    camera.setAfAeRect((bounds.left + bounds.right) / 2f * w, (bounds.bottom + bounds.top) / 2f * h, w, h);
                }
            }
        }
    }

    /**
     * Acts only while a capture is in progress: without an effect manager it always signals, and
     * with one it signals only when the background video id equals the default id.
     */
    private void dealTakePic() {
        if (!snapshotHandler.isCapturing()) {
            return;
        }
        EffectManager effect = effectProcessor;
        if (effect == null) {
            Logger.i(TAG, "dealTakePic: no effect");
            snapshotHandler.onFrameAvailable(new Size(cameraState.cameraWidth, cameraState.cameraHeight));
        } else if (effect.getBackgroundVideoId() == effectProcessor.getDefaultBackgroundVideoId()) {
            Logger.i(TAG, "dealTakePic: has enable background video " + effectProcessor.getBackgroundVideoId());
            snapshotHandler.onFrameAvailable(new Size(cameraState.cameraWidth, cameraState.cameraHeight));
        }
    }

    /**
     * Three jobs per drawn frame. The first frame after the session stops being busy reports
     * first-frame timings, with -1 for each when no pending open time exists, notifies the
     * first-frame listener on the main thread and marks the session busy. It also records the
     * capture interval. Finally it sends the frame to the codec or, when none is set and the
     * recorder is recording, to the recorder's observers.
     */
    private void reportFrameAndEncode(VideoFrame processedFrame) {
        if (sessionState.getCallback() != null && !sessionState.getCallback().isBusy()) {
            CameraReporter currentReporter = reporter;
            if (currentReporter != null) {
                Map<String, Long> costMap = processedFrame.getCostMap();
                if (costMap == null) {
                    costMap = new HashMap<>();
                }
                long pendingTime = sessionState.getCallback().takePendingTime();
                NullSafeOps.put(costMap,"first_frame_diff", (pendingTime > 0
                    ? processedFrame.getTimestampNanos() / 1000000L - sessionState.getCallback().getPreviewTime() : -1L));
                NullSafeOps.put(costMap,"from_open_to_opened", (pendingTime > 0
                    ? sessionState.getCallback().getSwitchTime() - pendingTime : -1L));
                NullSafeOps.put(costMap,"from_opened_to_frame", (pendingTime > 0
                    ? sessionState.getCallback().getPreviewTime() - sessionState.getCallback().getSwitchTime()
                    : -1L));
                NullSafeOps.put(costMap,"from_open_to_frame", (pendingTime > 0
                    ? sessionState.getCallback().getPreviewTime() - pendingTime : -1L));
                NullSafeOps.put(costMap,"from_open_to_detect_end", (pendingTime > 0
                    ? sessionState.getCallback().getFirstStageTime() - pendingTime : -1L));
                NullSafeOps.put(costMap,"from_open_to_draw_start", (pendingTime > 0
                    ? sessionState.getCallback().getSecondStageTime() - pendingTime : -1L));
                NullSafeOps.put(costMap,"from_open_to_render_start", (pendingTime > 0
                    ? sessionState.getCallback().getFourthStageTime() - pendingTime : -1L));
                NullSafeOps.put(costMap,"fst_frame_cost", (pendingTime > 0
                    ? SystemClock.elapsedRealtime() - pendingTime : -1L));
                NullSafeOps.put(costMap,"from_surface_create_to_fst_frame", pendingTime > 0
                    ? sessionState.getCallback().getPreviewTime() - sessionState.getCallback().getLastTime() : -1L);
                currentReporter.reportFstFrameEvent(costMap);
            }
            // The listener is notified through the main handler, not here on the GL thread.
            if (eventDispatcher.firstFrameListener != null) {
                mainHandler.post("Paphos#dealVideoEncode", new Runnable() {
                    @Override
                    public void run() {
                        eventDispatcher.notifyFirstFrame();
                    }
                });
            }
            sessionState.getCallback().setBusy(true);
        }
        long captureDiff = -1;
        // The capture interval is the difference in milliseconds between this frame's timestamp
        // and the previous one. Example: previous 1000 and current 1033 records 33; the first
        // frame, with no previous time, records nothing.
        if (sessionState.getCallback() != null) {
            long lastCaptureTime = sessionState.getCallback().getFrameCaptureTime();
            long currentTime = processedFrame.getTimestampNanos() / 1000000L;
            CameraStatsTracker s = session;
            if (lastCaptureTime > 0 && s != null) {
                s.getChannelTop().recordFrame((int) (captureDiff = currentTime - lastCaptureTime));
            }
            sessionState.getCallback().setFrameCaptureTime(currentTime);
        }

        long diff = -1;
        // Taken on the GL thread, the only thread that changes videoEncoder through
        // setVideoCodecInGl; frame_interval is the wall-clock gap between encoded frames, or -1 on
        // the first one.
        synchronized (this) {
            if (videoEncoder != null) {
                FrameInfo frameInfo = new FrameInfo();
                frameInfo.textureId = processedFrame.getTextureId();
                frameInfo.timestamp = processedFrame.getTimestampNanos();
                frameInfo.faceRects = processedFrame.getFaceRects();
                frameInfo.timings = new HashMap<>();
                frameInfo.width = processedFrame.getWidth();
                frameInfo.height = processedFrame.getHeight();
                Map<String, Long> costMap = processedFrame.getCostMap();
                if (costMap != null) {
                    frameInfo.timings.putAll(costMap);
                }
                if (sessionState.getCallback() != null) {
                    long last = sessionState.getCallback().getFrameSyncTime();
                    long now = SystemClock.elapsedRealtime();
                    diff = last > 0 ? now - last : -1;
                    sessionState.getCallback().setFrameSyncTime(now);
                }
                NullSafeOps.put(frameInfo.timings,"frame_interval", diff);
                videoEncoder.handleFrameInfo(frameInfo);
                // Switch tracking ends when a frame matches the picture size in either
                // orientation, for example a 1920x1080 frame against a 1080x1920 picture, and then
                // reports the misses; it also ends without a report when no record switch or
                // picture size applies.
                if (switchRecordPending) {
                    if (sessionState.getCallback() != null && sessionState.getCallback().isRecordSwitched() && sessionState.getCallback().getPictureSize() != null) {
                        if ((processedFrame.getWidth() == sessionState.getCallback().getPictureSize().getWidth() && processedFrame.getHeight() == sessionState.getCallback().getPictureSize().getHeight())
                            || (processedFrame.getHeight() == sessionState.getCallback().getPictureSize().getWidth() && processedFrame.getWidth() == sessionState.getCallback().getPictureSize().getHeight())) {
                            CameraReporter currentReporter = reporter;
                            if(currentReporter != null){
                                Map<String, Float> map = new HashMap<>();
                                NullSafeOps.put(map,"miss_record_frame_count", (float)missedRecordFrames);
                                NullSafeOps.put(map,"switch_record_frame_interval", (float)diff);
                                NullSafeOps.put(map,"switch_capture_frame_interval", (float)captureDiff);
                                currentReporter.reportOptimizeRecord(map);
                            }

                            missedRecordFrames = 0;
                            switchRecordPending = false;
                        } else {
                            missedRecordFrames++;
                        }
                    } else {
                        switchRecordPending = false;
                    }
                }
            } else {
                IRecorder currentRecorder = recorder;
                if (currentRecorder != null && currentRecorder.isRecording()) {
                    if (captureHelper != null) {
                        captureHelper.getFrameDispatcher().notifyObservers(processedFrame);
                    }
                }
            }
        }
        // Uses the surface size rather than the frame size, under the camera state's lock.
        synchronized (cameraState.lock) {
            eventDispatcher.encodeFrame(processedFrame.getTextureId(), cameraState.cameraWidth, cameraState.cameraHeight);
        }
    }

    /**
     * Every render request goes through the view, which schedules onDrawFrame on its GL thread.
     */
    private void requestRender() {
        renderView.requestRender();
    }
}
