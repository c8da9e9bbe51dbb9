/*
 * Holds one camera's working environment: a dedicated camera handler thread, a main-thread
 * handler, a lazily created detection executor, the config objects and a CameraStatsTracker that
 * the lifecycle hooks update. Camera work is queued through AtomicOperationTool, built in the
 * constructor from the main handler, the camera handler and the tracker. The open, close and
 * preload hooks turn each step into a CameraReporter node event plus a state mark on the tracker.
 * The inClosing flag links the two paths: queuing an operation the queue flags as unimportant sets
 * it, a close result clears it, and meanwhile openStop reports are dropped when noOpenCbIfClose is
 * on.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.monitor.DeviceMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.config.XCameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.gl.SurfaceTextureHelper;
import com.valdanor.pdd_av_foundation.androidcamera.stats.AutoFpsStats;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraController;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsTracker;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.util.FpsCalculator;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XcameraManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.MediaConfig;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * 相机GL环境Context
 *
 */
public class CameraContext {
    private String tag = "CameraContext";
    private Context appContext;
    private SurfaceTextureHelper cameraThread;
    private SmartExecutor detectExecutor;
    private Object surfaceTarget;
    private PddHandler cameraHandler;
    private PddHandler mainHandler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();
    private DeviceMonitor eventListener;
    private XCameraConfig cameraParams;
    private CameraInnerConfig innerConfig;
    private int screenWidth, screenHeight;
    private CameraStatsTracker cameraStats;
    private AutoFpsStats statsCollector;
    private CameraReporter reporter;
    private AtomicOperationTool operationQueue;
    private CameraController previewListener;
    //视频帧率计算对象
    private FpsCalculator frameStats;
    private final ReentrantLock lock = new ReentrantLock(true);

    private final Condition lockCondition = lock.newCondition();

    // 不在close的时候callback
    private boolean noOpenCbIfClose = AbTest.isTrue("no_open_cb_if_close_744", false);
    /**
     * Set only by addOperation and cleared only by onCloseSuccess or onCloseFailed; openStop
     * reports are skipped while this and noOpenCbIfClose (read once from an AB switch, default
     * false) are both true.
     */
    private boolean inClosing = false;

    public CameraContext(String type, Context context, MediaConfig.CameraOptions cameraOptions, DeviceMonitor deviceMonitor, XCameraConfig cameraParams, CameraInnerConfig innerConfig) {
        this.frameStats = new FpsCalculator();

        // The caller's type prefixes every later log tag, so type "A" logs as "A#CameraContext";
        // the constructor's first log still uses the bare name.
        tag = type + "#" + tag;
        Logger.i("CameraContext", "new CameraContext");

        appContext = context;
        cameraThread = SurfaceTextureHelper.create("CameraContextThread", cameraOptions);
        // If fetching the handler throws, cameraHandler stays null: runOnCameraThread then refuses
        // all work and the operation queue is built with a null camera handler.
        try {
            cameraHandler = cameraThread.getHandler();
        } catch (Exception e) {
            Logger.e(tag, e);
        }
        eventListener = deviceMonitor;
        this.cameraParams = cameraParams;
        this.innerConfig = innerConfig;
        this.screenWidth = CameraUtils.getDisplayWidth(context);
        this.screenHeight = CameraUtils.getDisplayHeight(context);
        this.cameraStats = new CameraStatsTracker(innerConfig);
        this.cameraStats.setRawSize(cameraParams.getPreviewSize());
        this.cameraStats.setRotation(cameraParams.getPictureFormat());
        this.statsCollector = new AutoFpsStats();
        this.reporter = new CameraReporter(cameraStats, statsCollector);
        this.operationQueue = new AtomicOperationTool(mainHandler, cameraHandler, cameraStats);
    }

    public void setCameraId(int cameraId) {
        Logger.i(tag, "setCameraId: " + cameraId);

        cameraStats.setCameraId(cameraId);
        // Every id is recorded in the stats, but only the two facing constants (back 0, front 1)
        // change the configured facing; any other id leaves the previous facing in place.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraParams.setCameraFacing(cameraId);
        }
    }

    public void setPreviewListener(CameraController view) {
        this.previewListener = view;
    }

    /**
     * Runs on the caller's thread. A latch returned by the queue goes to waitForLatch, which
     * returns at once, so this call never blocks until the operation finishes.
     */
    public void addOperation(AtomicOperationTool.Operation operation) {
        // 在队列中加入这个operation
        if (operationQueue.isUnImportantOperation(operation.type)) {
            Logger.i(tag, "addAnOperation: %s, wait to close", operation.type);
            // 拦截close操作
            inClosing = true;
        }
        CountDownLatch mLatch = operationQueue.addAnOperation2(operation);
        if (mLatch != null) {
            waitForLatch(mLatch);
        }
    }

    /**
     * For locations starting with "finalDispose" it first reports disposeStop with the time since
     * that call started, e.g. a start at elapsed 1000 ms and now 1250 ms gives 250; a start of 0
     * or less skips the report. The call is then ended in the tracker and matching work is removed
     * from the queue.
     */
    public void disposeCamera(String codeLocation, boolean shouldRelease, int count, boolean resetFlags) {

        if (!TextUtils.isEmpty(codeLocation) && codeLocation.startsWith("finalDispose")) {
            long startTime = getCameraParams().getCallStartTime(codeLocation);
            int seq = getCameraParams().getCallSequence(codeLocation);
            if (startTime > 0) {
                int cost = (int) (SystemClock.elapsedRealtime() - startTime);
                reporter.reportNodeEvent(new CameraReporter.NodeEvent("disposeStop", "outter", -1, cost, -1, -1, seq));
            }
        }

        getCameraParams().endCall(codeLocation);

        operationQueue.removeAnOperation(codeLocation, shouldRelease, count, resetFlags);
    }

    public void waitForLatch(CountDownLatch mLatch) {
        // 不等待latch
    }

    public CameraStatsTracker getCameraParams() {
        return cameraStats;
    }

    public AutoFpsStats getStatsCollector() {
        return statsCollector;
    }

    public CameraReporter getReporter() {
        return reporter;
    }

    public boolean isCameraOpened() {
        return cameraStats.isCameraOpened();
    }

    /**
     * Only the first success of an open (isOpenFinished false) restarts the frame reporter and
     * check thread and reports openStop; markOpenSuccess runs on every call. cost is time since
     * the scene's call started, or -1 when no positive start was recorded; cost2 is time since the
     * tracker's open time.
     */
    public void onOpenSuccess(int type, String scene) {
        Logger.i(tag, "onOpenSuccess noOpenCbIfClose: %b, inClosing: %b", noOpenCbIfClose, inClosing);

        if (!cameraStats.isOpenFinished()) {
            cameraStats.getFrameReporter().reset();
            cameraStats.getFrameReporter().start();

            // open成功，重启检查线程
            XcameraManager.getInstance().restartCheckIfNeed();

            long startTime = cameraStats.getCallStartTime(scene);
            int seq = cameraStats.getCallSequence(scene);

            int cost = (int) ((startTime > 0) ? (SystemClock.elapsedRealtime() - startTime) : -1);

            int cost2 = (int) (SystemClock.elapsedRealtime() - cameraStats.getOpenTime());

            // 上报首帧帧率
            int fpsFirst = cameraStats.getFirstFrameFps();

            cameraStats.recordOpenStartTime(startTime);

            // Dropped only when noOpenCbIfClose and inClosing are both true; the state mark below
            // still runs.
            if (!noOpenCbIfClose || !inClosing) {
                reporter.reportNodeEvent(new CameraReporter.NodeEvent("openStop", cameraStats.getDisplaySource(), cost2, cost, type, fpsFirst, (float) seq));
            }
        }

        cameraStats.markOpenSuccess();
    }

    /**
     * The boolean named seq decides whether an openStop event is sent at all, and seq2 (the
     * first-frame fps) fills the event's last field. markOpenFailed records cameraOpenErr whether
     * or not the report was sent.
     */
    public void onOpenFailed(int cameraOpenErr, int errorCode, int errorMsg, int type, boolean seq) {
        Logger.i(tag, "onOpenFailed errorCode:%d errorSubCode:%d, noOpenCbIfClose: %b, inClosing: %b", errorCode, errorMsg, noOpenCbIfClose, inClosing);

        int seq2 = cameraStats.getFirstFrameFps();

        if (seq) {
            if (!noOpenCbIfClose || !inClosing) {
                reporter.reportNodeEvent(new CameraReporter.NodeEvent("openStop", cameraStats.getDisplaySource(), errorCode, errorMsg, -1, type, seq2));
            }
        }

        cameraStats.markOpenFailed(cameraOpenErr);
    }

    public void onCloseSuccess(int errorCode, int errorMsg, int type, String scene) {
        Logger.i(tag, "onCloseSuccess");

        // Cleared first, so open reports after this close are no longer suppressed.
        inClosing = false;

        // closeStop is sent only if the tracker saw a close start; cost2 is time since the
        // tracker's close time.
        if (cameraStats.isCloseStarted()) {
            String subCaptureFailedReason = cameraStats.getDisplaySource();

            int cost = -1;
            int seq = -1;

            // Only a display source equal to "outter" takes the scene timing path; otherwise cost
            // and seq stay -1.
            if ("outter".equals(subCaptureFailedReason)) {
                long startTime = cameraStats.getCallStartTime(scene);
                seq = cameraStats.getCallSequence(scene);

                cost = (int) ((startTime > 0) ? (SystemClock.elapsedRealtime() - startTime) : -1);
            }

            int cost2 = (int) (SystemClock.elapsedRealtime() - cameraStats.getCloseTime());
            reporter.reportNodeEvent(new CameraReporter.NodeEvent("closeStop", cameraStats.getDisplaySource(), cost2, cost, 0, 0, (float) seq));
        }

        // Both close outcomes end in markCloseFinished and an auto-fps reset, so the next open
        // starts from empty stats.
        cameraStats.markCloseFinished();
        statsCollector.reset();
    }

    /**
     * Leaves the same end state as onCloseSuccess, but always reports closeStop, passing errorCode
     * and errorMsg where the success path passes its costs.
     */
    public void onCloseFailed(int errorCode, int errorMsg) {
        inClosing = false;

        Logger.i(tag, "onCloseFailed errorCode:%d errorSubCode:%d", errorCode, errorMsg);
        reporter.reportNodeEvent(new CameraReporter.NodeEvent("closeStop", cameraStats.getDisplaySource(), errorCode, errorMsg, -1, 0, 0));
        cameraStats.markCloseFinished();
        statsCollector.reset();
    }

    public void onStartOpen(boolean shouldNotify) {
        Logger.i(tag, "onStartOpen");

        // shouldNotify gates only the openStart report; onOpenStart on the tracker always runs.
        if (shouldNotify) {
            reporter.reportNodeEvent(new CameraReporter.NodeEvent("openStart", cameraStats.getDisplaySource()));
        }

        cameraStats.onOpenStart();
    }

    public void onStartClose() {
        Logger.i(tag, "onStartClose");

        // How long the camera stayed open: elapsed time since getOpenedTime when the open
        // finished, otherwise -1, e.g. opened at 5000 ms and closing at 8000 ms gives 3000.
        int cost = cameraStats.isOpenFinished() ? (int) (SystemClock.elapsedRealtime() - cameraStats.getOpenedTime()) : -1;

        reporter.reportNodeEvent(new CameraReporter.NodeEvent("closeStart", cameraStats.getDisplaySource(), cost));

        cameraStats.onCloseStart();
    }

    public void onStartPreload() {
        Logger.i(tag, "onStartPreload");

        cameraStats.markPreloadStart();
    }

    public void onPreloadSuccess() {
        Logger.i(tag, "onPreloadSuccess");

        cameraStats.markPreloadSuccess();

        // 上报预加载结果
        CameraReporter.reportPreload(true, cameraStats.getPreloadScene());
    }

    public void onPreloadFailed() {
        Logger.i(tag, "onPreloadFailed");

        cameraStats.markPreloadFailed();

        // 上报预加载结果
        CameraReporter.reportPreload(false, cameraStats.getPreloadScene());
    }


    public PddHandler getCameraHandler() {
        return cameraHandler;
    }

    /**
     * Returns false and logs, without running the runnable, when the handler is null or the thread
     * is no longer valid; true only means the post was made, not that it ran.
     */
    public boolean runOnCameraThread(Runnable runnable) {
        if (this.cameraHandler != null && cameraThread.isValid()) {
            cameraHandler.post("CameraContext#runOnCameraThread", runnable);
        } else {
            Logger.e(tag, "runOnCameraThreadHandler fail");
            return false;
        }
        return true;
    }

    public boolean isCameraThreadReady() {
        return cameraThread != null && cameraThread.isValid();
    }

    public PddHandler getMainHandler() {
        return mainHandler;
    }

    /**
     * synchronized so concurrent first calls create a single executor from the
     * ImageQualityDetector pool; every call returns true.
     */
    public synchronized boolean runOnDetectThread(Runnable runnable) {
        if (detectExecutor == null) {
            detectExecutor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.ImageQualityDetector);
        }
        detectExecutor.execute("CameraContext#runOnDetectThread", runnable);
        return true;
    }

    public SurfaceTextureHelper getCameraThread() {
        return cameraThread;
    }

    public FpsCalculator getFrameStats() {
        return frameStats;
    }

    public XCameraConfig getConfigHolder() {
        return cameraParams;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public Object getSurfaceTarget() {
        return surfaceTarget;
    }

    public void setSurfaceTarget(Object surfaceTarget) {
        this.surfaceTarget = surfaceTarget;

        // 记录需要置黑处理
        if (surfaceTarget != null && (surfaceTarget instanceof SurfaceHolder || surfaceTarget instanceof SurfaceTexture)) {
            this.cameraStats.setNeedBlackFrame(false);
        }
    }

    public Context getAppContext() {
        return appContext;
    }
}
