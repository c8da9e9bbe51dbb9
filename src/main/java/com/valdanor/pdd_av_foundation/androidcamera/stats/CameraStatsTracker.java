/*
 * Keeps the per-camera session state for the camera module, so that open, close, switch, preview
 * and capture code can share one record. It has four parts: call bookkeeping, lifecycle hooks,
 * image-quality sampling and light-environment sampling. startCall and endCall pair up through
 * string tags held in a locked map. When the last pending call ends, the current camera state is
 * checked against the call named last, and a failure is reported if they don't match. The
 * lifecycle hooks (onOpenStart, onCloseStart, onSwitchStart and the rest) stamp times, reset
 * per-session counters and send every state change through setCameraState2 to XcameraManager under
 * xcameraId. Image-quality and light-environment sampling gather frame results and hand summaries
 * to CameraReporter or to callers.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

import android.graphics.Rect;
import android.os.SystemClock;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.FrameAnalyzerSet;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.FrameRateAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.RunningErrorAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraOptTable;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XcameraManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.LightUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 调查统计模块
 */
public class CameraStatsTracker {
    private static final String TAG = "XCameraStats";

    // 相机状态值
    private static final int CAMERA_IDLE = 0;
    private static final int CAMERA_PREVIEW = 1;
    private static final int CAMERA_RECORD = 2;
    private static final int CAMERA_OPENING = 3;
    private static final int CAMERA_SWITCHING = 4;
    /**
     * State codes held in cameraState and mirrored to XcameraManager; isCameraOpened treats
     * CAMERA_OPENING and CAMERA_CLOSE_START as not open, and endCall compares against CAMERA_IDLE,
     * CAMERA_RECORD and CAMERA_SWITCHING.
     */
    private static final int CAMERA_CLOSE_START = 5;

    /**
     * These sampling limits are static but each constructor overwrites them from its own config,
     * so every tracker uses the values of the most recently constructed one.
     */
    private static int picMaxDetectNumber = 5;
    private static int picDetectInterval = 1;
    private static int picMinPassNumber = 60;
    /**
     * Read once when the class loads; a missing or unparsable setting falls back to the literal
     * default (5, 80, 110) passed to ConfigParser.parseInt.
     */
    private static int LIGHT_ENV_LUX_THRESH = ConfigParser.parseInt(Configuration.getInstance()
            .getConfiguration("camera.light_env_lux_thresh", "5"), 5);
    private static int LIGHT_ENV_Y_LA_THRESH = ConfigParser.parseInt(Configuration.getInstance()
            .getConfiguration("camera.light_env_y_la_thresh", "80"), 80);
    private static int LIGHT_ENV_Y_LB_THRESH = ConfigParser.parseInt(Configuration.getInstance()
            .getConfiguration("camera.light_env_y_lb_thresh", "110"), 110);

    /**
     * Key under which state, close and dispose flags, business id and open stage are pushed to
     * XcameraManager; it is 0 until setXcameraId is called, so set it before any lifecycle hook
     * runs.
     */
    private int xcameraId;

    private CameraInnerConfig innerConfig;

    private String businessId;
    /**
     * Per-instance option table behind getConfigInt; setCameraType and setBusinessId2 write the
     * request type and camera key into it, so option lookups can change after those calls.
     */
    private CameraOptTable cameraConfig = new CameraOptTable();
    // 相机状态
    private int cameraState = 0;
    // open 各阶段的耗时
    private long firstStageTime;
    /**
     * Stage durations are kept only from the first write after onOpenStart zeroes them, because
     * each setter ignores a new value while the field is non-zero.
     */
    private long secondStageTime;
    private long thirdStageTime;
    private long fourthStageTime;

    //运行时帧率统计
    private FrameRateAnalyzer channelCenter;
    //运行时帧率统计
    private FrameRateAnalyzer channelFront;
    //运行时帧率统计
    private FrameRateAnalyzer channelBack;
    //运行时帧率统计
    private FrameRateAnalyzer channelTop;
    //运行时帧率统计
    private FrameRateAnalyzer channelBottom;
    //运行时帧率统计
    private FrameRateAnalyzer channelSide;
    //运行时格式统计
    private FrameAnalyzerSet previewFormat;
    //运行时错误帧检测
    private RunningErrorAnalyzer frameReporter;
    // 预览宽高
    private int previewWidth;
    private int previewHeight;

    /**
     * Copies the three sampling limits into the shared statics, then builds six frame-rate
     * analyzers, each given its own channel number and the same inner config, plus the format and
     * error analyzers.
     */
    public CameraStatsTracker(CameraInnerConfig innerConfig) {
        this.innerConfig = innerConfig;
        picDetectInterval = innerConfig.getPicDetectInterval();
        picMaxDetectNumber = this.innerConfig.getPicMaxDetectNumber();
        picMinPassNumber = this.innerConfig.getPicMinPassNumber();
        channelCenter = new FrameRateAnalyzer(2, this.innerConfig);
        channelFront = new FrameRateAnalyzer(1, this.innerConfig);
        channelBack = new FrameRateAnalyzer(0, this.innerConfig);
        channelTop = new FrameRateAnalyzer(4, this.innerConfig);
        channelBottom = new FrameRateAnalyzer(3, this.innerConfig);
        channelSide = new FrameRateAnalyzer(5, this.innerConfig);
        previewFormat = new FrameAnalyzerSet();
        frameReporter = new RunningErrorAnalyzer();
        // The feature-switch snapshot is taken once here, and getDeviceInfo returns this same
        // string for the tracker's whole life.
        deviceInfoValue = FeatureSwitchShell.getInstance().getSnapshot();
    }

    /**
     * Runs under callLock so the map insert, lastCallName and the dispose flag change together;
     * once a finalDispose call has been seen, later calls no longer touch XcameraManager's close
     * or dispose flags.
     */
    private void recordCallStart(String callTag, long startTime, String callName) {
        synchronized (callLock) {
            this.lastCallName = callName;
            Entry entry = new Entry();
            entry.startTime = startTime;
            // Sequence is the number of calls already pending when this one started, e.g. 0 for a
            // call made while nothing else is pending, and 2 if two earlier calls are still
            // waiting.
            entry.sequence = pendingCalls.size();
            NullSafeOps.safeHashMapPut(pendingCalls, callTag, entry);
            // A "close" call sets the manager's close flag; any other call name except
            // finalDispose clears it, so the flag reflects only the most recent call.
            if (!disposed) {
                if (NullSafeOps.safeStringEquals("finalDispose", callName)) {
                    XcameraManager.getInstance().setDisposeCalled(xcameraId, true);
                    disposed = true;
                } else if (NullSafeOps.safeStringEquals("close", callName)) {
                    XcameraManager.getInstance().setCloseCalled(xcameraId, true);
                } else {
                    XcameraManager.getInstance().setCloseCalled(xcameraId, false);
                }
            }
        }
    }

    // 上报尚未上报的图像质量检测结果，并重置检测计数
    private void flushImgQualityStats() {
        // Nothing was collected if detection is configured off and was never activated, so there
        // is nothing to flush.
        if (getConfigInt("opt_img_quality_detect", 0) == 0 && !detectActive.get()) {
            return;
        }
        synchronized (detectLock) {
            int total = category3Count + category4Count + category5Count;
            // The total > 0 check keeps the average from dividing by zero. resultReported stops a
            // second report after recordPicDetect already sent one. For example, counts 2/1/0 with
            // totalLuma 300 report an average of 100.
            if (!resultReported && total > 0) {
                CameraReporter.reportImageQualityEvents(category3Count, category5Count, category4Count, totalLuma / total);
            }
            // Resetting every counter and both flags starts a fresh cycle, so shouldRunPicDetect
            // again waits for picMinPassNumber frames before it samples.
            picDetectCount = 0;
            picSkipCount = 0;
            category5Count = 0;
            category3Count = 0;
            category4Count = 0;
            totalLuma = 0;
            resultReported = false;
            thresholdReached = false;
        }
    }

    /**
     * for imageQuality detect
     * -----------------------------------------------------------------------------------------------------------------
     */

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewWidth(final int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setPreviewHeight(final int previewHeight) {
        this.previewHeight = previewHeight;
    }

    // 预览模式
    private String previewMode = "preview";

    public String getPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(String previewMode) {
        this.previewMode = previewMode;
        // Entering record mode wipes the picY statistics, so getPicStats describes only the
        // current recording.
        if (NullSafeOps.safeStringEquals("record", previewMode)) {
            // 如果是录制模式，重置统计信息
            minPicY = -1;
            maxPicY = -1;
            picSampleCount = 0;
            sumPicY = 0;
            sumPicCost = 0;
        }
    }

    /**
     * Marks that detection ran at least once while enabled, so switching the option off later
     * still flushes the pending counts.
     */
    private AtomicBoolean detectActive = new AtomicBoolean(false);
    private Object detectLock = new Object();
    private int picDetectCount = 0;
    private int picSkipCount = 0;
    private int category3Count = 0;
    private int category5Count = 0;
    private int category4Count = 0;
    private int totalLuma = 0;
    /**
     * thresholdReached ends the warm-up; resultReported allows at most one quality report per
     * cycle until flushImgQualityStats clears it.
     */
    private boolean thresholdReached = false;
    private boolean resultReported = false;

    /**
     * Trace with the defaults (min pass 60, interval 1, max 5): calls 1–59 return false; call 60
     * ends warm-up and returns true; calls 61–64 return true; from call 65 on, picDetectCount
     * exceeds 5 and it returns false until a flush.
     */
    public boolean shouldRunPicDetect() {
        if (getConfigInt("opt_img_quality_detect", 0) == 0) {
            // When the option is switched off mid-session, the collected counts are reported and
            // cleared once; detectActive then stays false, so later calls skip the flush.
            if (detectActive.get()) {
                flushImgQualityStats();
                detectActive.set(false);
            }
            return false;
        }
        detectActive.set(true);
        synchronized (detectLock) {
            picSkipCount++;
            if (!thresholdReached) {
                if (picSkipCount < picMinPassNumber) {
                    return false;
                }
                thresholdReached = true;
            }
            // After warm-up, picSkipCount counts frames since the last sample, so an interval of 3
            // samples every third frame.
            if (picSkipCount < picDetectInterval) {
                return false;
            }
            picSkipCount = 0;
            picDetectCount++;
            if (picDetectCount > picMaxDetectNumber) {
                return false;
            }
            return true;
        }
    }

    /**
     * Counts one detection result; categories 3, 4 and 5 each have a counter, and a result of any
     * other category adds its luma to totalLuma without raising the total.
     */
    public void recordPicDetect(int category, int luma) {
        if (getConfigInt("opt_img_quality_detect", 0) == 0) {
            return;
        }
        if (resultReported) {
            return;
        }
        synchronized (detectLock) {
            if (category == 3) {
                category3Count++;
            } else if (category == 4) {
                category4Count++;
            } else if (category == 5) {
                category5Count++;
            }

            totalLuma += luma;
            int total = category3Count + category5Count + category4Count;
            // The report fires on the result that brings the total to picMaxDetectNumber, e.g. the
            // fifth counted result with the default 5; resultReported then blocks both later
            // counting and flushImgQualityStats from reporting again.
            if (!resultReported && total >= picMaxDetectNumber && total > 0) {
                int avgLuma = totalLuma / total;
                CameraReporter.reportImageQualityEvents(category3Count, category5Count, category4Count, avgLuma);
                resultReported = true;
            }
        }
    }

    /**
     * Returns -1 while detection is off or fewer than picMaxDetectNumber results are counted.
     * Otherwise the category with the largest count wins, and ties go to 3 first, then 5. Counts
     * 3:2, 5:2, 4:1 give 3; counts 3:0, 5:2, 4:2 give 5.
     */
    public int pickDominantCategory() {
        if (getConfigInt("opt_img_quality_detect", 0) == 0) {
            return -1;
        }
        synchronized (detectLock) {
            int total = category3Count + category5Count + category4Count;
            if (total < picMaxDetectNumber || total <= 0) {
                return -1;
            }
            int bestCategory = -1;
            int bestCount = 0;
            if (category3Count > 0) {
                bestCategory = 3;
                bestCount = category3Count;
            }
            if (category5Count > bestCount) {
                bestCategory = 5;
                bestCount = category5Count;
            }
            if (category4Count > bestCount) {
                bestCategory = 4;
                bestCount = category4Count;
            }
            return bestCategory;
        }
    }

    /**
     * ------------------------------------------------------------------------------------------------------
     */
    // 输出文件路径
    private String outputPath = "";
    private int cameraType;
    public int getCameraType() {
        return cameraType;
    }
    /**
     * Logged and also written into cameraConfig, which can change the values getConfigInt returns
     * afterwards.
     */
    public void setCameraType(int cameraType) {
        Logger.i(TAG, "setCameraType: " + cameraType);
        this.cameraType = cameraType;
        this.cameraConfig.setRequestType(cameraType);
    }
    public String getOutputPath() {
        return outputPath;
    }

    public String getDisplaySource() {
        return displaySource;
    }
    public void setDisplaySource(String displaySource) {
        this.displaySource = displaySource;
    }
    private String displaySource = "outter";
    private int rotation;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    // 预览尺寸
    private Size previewSize;

    private Size pictureSize;
    private Size outputSize;

    public Size getPreviewSize() {
        return previewSize;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    /**
     * With altPreview set, the picture size stands in for the preview size; callers get null if
     * the chosen size was never set.
     */
    public Size getEffectiveSize() {
        return altPreview ? pictureSize : previewSize;
    }

    public boolean isAltPreview() {
        return altPreview;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
    }

    public void setPictureSize(Size pictureSize) {
        this.pictureSize = pictureSize;
    }

    public void setAltPreview(boolean altPreview) {
        this.altPreview = altPreview;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public Size getRawSize() {
        return rawSize;
    }

    public void setRawSize(Size rawSize) {
        this.rawSize = rawSize;
    }

    public Size getOutputSize() {
        return outputSize;
    }

    private boolean altPreview;
    private boolean mirrored;
    private Size cropSize;
    private float cropScaleX;
    private float cropWidth;
    private int displayRotation;

    // 是否开启自动对焦
    private boolean autoFocus = true;

    // 摄像头位置
    private int facing = -1;

    private boolean picDetectOn = false;
    public boolean forceRefresh = false;
    public boolean skipDetect = false;
    public boolean detectDisabled = false;

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setPicDetectOn(boolean picDetectOn) {
        this.picDetectOn = picDetectOn;
    }

    public boolean isPicDetectOn() {
        return picDetectOn;
    }

    /**
     * These checks read cameraState, which only setCameraState2 changes, so they follow the most
     * recent lifecycle hook.
     */
    public boolean isSwitching() {
        return cameraState == CAMERA_SWITCHING;
    }

    public boolean isIdle() {
        return cameraState == CAMERA_IDLE;
    }

    public boolean isCloseStarted() {
        return cameraState == CAMERA_CLOSE_START;
    }

    private FlashFpsTracker fpsStats = new FlashFpsTracker();

    // 曝光模式
    private int exposureMode = 0;
    public int getExposureMode() {
        return exposureMode;
    }

    public void setExposureMode(int exposureMode) {
        // The exposure mode is passed to the fps tracker before it is stored; detectLightEnv runs
        // only while this value is 0.
        fpsStats.setFlashMode(exposureMode);
        this.exposureMode = exposureMode;
    }

    // --------------------------------预览放大----------------------------------//
    private volatile float zoomRatio = 1.0f;
    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    // --------------------------------图像数据回调相关----------------------------------//
    private int frameIndex = 0;
    // 回调引擎帧索引
    public int getFrameIndex() {
        return frameIndex;
    }
    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * -------------------------- 开始时间相关 ---------------------------------
     */
    private long openTime;

    public int getDisplayRotation() {
        return displayRotation;
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public Size getCropSize() {
        return cropSize;
    }

    public void setCropSize(Size cropSize) {
        this.cropSize = cropSize;
    }

    public void setPreviewRect(Rect previewRect) {
        this.previewRect = previewRect;
    }

    public float getCropScaleX() {
        return cropScaleX;
    }

    public void setCropScaleX(float cropScaleX) {
        this.cropScaleX = cropScaleX;
    }

    public float getCropWidth() {
        return cropWidth;
    }

    public void setCropWidth(float cropWidth) {
        this.cropWidth = cropWidth;
    }

    /**
     * Returns null until previewRect, cropScaleX and cropWidth are all set and positive. Without
     * mirroring, the stored Rect instance itself is returned.
     */
    public Rect getAdjustedPreviewRect() {
        if (previewRect == null || !(cropScaleX > 0.0F) || !(cropWidth > 0.0F)) {
            return null;
        }
        Rect result;
        if (shouldMirrorPreview()) {
            // Mirrors horizontally within the crop width: with cropWidth 720 and a rect from left
            // 100 to right 300, the result runs from 420 to 620, with top and bottom unchanged.
            result = new Rect(((int) cropWidth) - previewRect.right, previewRect.top, ((int) cropWidth) - previewRect.left, previewRect.bottom);
        } else {
            result = previewRect;
        }
        return result;
    }

    public boolean isDetectDone() {
        return detectDone;
    }

    public int getDetectCount() {
        return detectCount;
    }

    public void setDetectDone(boolean detectDone) {
        this.detectDone = detectDone;
    }

    public void incrementDetectCount() {
        this.detectCount++;
    }

    private Size rawSize;
    private Size screenSize = new Size(0, 0);
    private Rect previewRect = null;
    public int getCameraId() {
        return cameraId;
    }
    private long previewTime; // 第一帧时间

    public void setCameraId(int cameraId) {
        Logger.i(TAG, "setCameraId: " + cameraId);
        this.cameraId = cameraId;
    }

    private boolean mirrorDisabled;

    /*
     * 用于判断前置摄像头是否需要加水平镜像：
     * 1.后置摄像头永远为false
     * 2.默认前置摄像头需要加
     * */
    public boolean shouldMirrorPreview() {
        // Reads only cameraId and the mirrorDisabled flag, and this class offers no setter for
        // mirrorDisabled.
        return cameraId == 1 && !mirrorDisabled;
    }

    public int getFacing() {
        return facing;
    }

    // onSwitchStart / onSwitchFinish 时记录的时间
    private long switchTime;
    // resetState 时记录的时间
    private long stopTime;
    // 开始关闭的时间
    private long closeTime;
    private long pendingTime;
    public void setCameraOrientation(int orientation) {
        this.cameraOrientation = orientation;
    }

    public Size getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(Size screenSize) {
        this.screenSize = screenSize;
    }

    public long getOpenTime() {
        return openTime;
    }

    public long getCloseTime() {
        return closeTime;
    }

    public long getSwitchTime() {
        return switchTime;
    }

    public long getPreviewTime() {
        return previewTime;
    }

    public long getFirstStageTime() {
        return firstStageTime;
    }

    public long getSecondStageTime() {
        return secondStageTime;
    }

    public long getFourthStageTime() {
        return fourthStageTime;
    }

    // ---------------------------------- 各阶段时间，只记录第一次 -----------------------------------//

    public void setFirstStageTime(long firstStageTime) {
        if (this.firstStageTime == 0)
            this.firstStageTime = firstStageTime;
    }

    public void setSecondStageTime(long time) {
        if (this.secondStageTime == 0)
            this.secondStageTime = time;
        // Besides the first-only value, the latest second-stage time is always kept in
        // lastSecondTime, and resetState zeroes it.
        lastSecondTime.set(time);
    }

    public void setThirdStageTime(long thirdStageTime) {
        if (this.thirdStageTime == 0)
            this.thirdStageTime = thirdStageTime;
        lastThirdTime.set(thirdStageTime);
    }

    public void setFourthStageTime(long fourthStageTime) {
        if (this.fourthStageTime == 0)
            this.fourthStageTime = fourthStageTime;
    }

    /**
     * Stamps the open start and puts the state to CAMERA_OPENING. It zeroes first-frame and stage
     * times so that the first-only setters record this open's values, and clears detection
     * progress.
     */
    public void onOpenStart() {
        this.openTime = SystemClock.elapsedRealtime();
        this.detectDone = false;
        this.detectCount = 0;

        setCameraState2(CAMERA_OPENING);
        this.openState = -1;
        this.previewTime = 0L;
        this.firstStageTime = 0L;
        this.secondStageTime = 0L;
        this.thirdStageTime = 0L;
        this.fourthStageTime = 0L;
    }

    /**
     * Besides stamping the close time and moving to CAMERA_CLOSE_START, it flushes any pending
     * image-quality counts so they are reported before the session ends.
     */
    public void onCloseStart() {
        this.closeTime = SystemClock.elapsedRealtime();
        this.detectDone = false;
        this.detectCount = 0;
        setCameraState2(CAMERA_CLOSE_START);
        this.openState = -1;
        flushImgQualityStats();
    }

    public void onSwitchStart() {
        this.openState = 0;
        this.switchTime = SystemClock.elapsedRealtime();
        setCameraState2(CAMERA_SWITCHING);
    }

    /**
     * The switch result code becomes openState, and the frame index restarts at 0 for the new
     * camera.
     */
    public void onSwitchFinish(int con) {
        this.openState = con;
        this.switchTime = SystemClock.elapsedRealtime();
        this.frameIndex = 0;
        setCameraState2(CAMERA_IDLE);
    }

    public void onPreviewStart() {
        setCameraState2(CAMERA_PREVIEW);
    }

    /**
     * type backs getOpenMode: 0 after a record start, 1 after a preview stop, and -1 before either
     * has happened.
     */
    public void onRecordStart() {
        setCameraState2(CAMERA_RECORD);
        this.type = 0;
    }

    public void onPreviewStop() {
        setCameraState2(CAMERA_IDLE);
        this.type = 1;
    }

    /**
     * Returns the tracker to idle between sessions. It clears the busy flag, the frame timing
     * atomics, the last stage times and the exposure mode. The -1 in pendingTime is the same
     * "nothing pending" value that takePendingTime leaves behind.
     */
    public void resetState() {
        this.stopTime = SystemClock.elapsedRealtime();
        setCameraState2(CAMERA_IDLE);
        this.frameIndex = 0;
        this.openState = -1;
        this.exposureMode = 0;
        this.busy.set(false);
        this.frameSyncTime.set(0);
        this.frameCaptureTime.set(0);
        this.frameRenderTime.set(0);
        this.lastSecondTime.set(0);
        this.lastThirdTime.set(0);
        this.pendingTime = -1;
    }

    public void setPreviewTime(long previewTime) {
        this.previewTime = previewTime;
    }


    /**
     * The business id is stored here, set as the cameraConfig key and pushed to XcameraManager, so
     * option lookups and endCall reports use it from then on.
     */
    public void setBusinessId2(String businessId) {
        Logger.i(TAG, "setBusinessId:" + businessId);
        this.businessId = businessId;
        cameraConfig.setCameraKey(businessId);
        XcameraManager.getInstance().setBusinessId(xcameraId, businessId);
    }

    public String getBusinessId() {
        return businessId;
    }

    public CameraOptTable getCameraConfig() {
        return cameraConfig;
    }

    /**
     * True only when the business id is one of the three listed and cameraType is 2; a null
     * business id does not match any of them.
     */
    public boolean isCaptureBusiness() {
        return (NullSafeOps.safeStringEquals("pdd_capture", businessId)
                || NullSafeOps.safeStringEquals("magic_video", businessId)
                || NullSafeOps.safeStringEquals("pdd_live_publish", businessId))
                && cameraType == 2;
    }

    /**
     * Requires isCaptureBusiness, so cameraType must also be 2, and narrows it to the
     * "pdd_capture" id.
     */
    public boolean isPictureCapture() {
        return isCaptureBusiness() && NullSafeOps.safeStringEquals("pdd_capture", businessId);
    }

    private boolean previewing = false;
    public void setPreviewing(boolean value) {
        this.previewing = value;
    }
    public boolean isPreviewing() {
        return previewing;
    }

    private boolean lightEnvActive = false;
    private int lightEnvLevel = 0;
    public void setLightEnvState(boolean active, int level) {
        this.lightEnvActive = active;
        this.lightEnvLevel = level;
    }


    /*
     * 用以环境光检测的picY数据
     * minPicY maxPicY用来计算当前区间内picY的最大最小值
     * sumPicY 用来计算平均值
     * sumPicCost 用来计算平均耗时
     * picSampleCount 用来统计帧数
     * */
    private int minPicY = -1;
    private int maxPicY = -1;
    private int sumPicY = 0;
    private int sumPicCost = 0;
    private int picSampleCount = 0;

    /**
     * Negative picY values are dropped, and samples count only in record mode. A value of -1 in
     * minPicY or maxPicY means no sample yet, so the first valid picY sets both.
     */
    public void recordPicY(int picY, int cost) {
        //当前帧picY非法时不处理
        if (picY < 0) {
            return;
        }
        //只有录制时才进行统计
        if (NullSafeOps.safeStringEquals("record", previewMode)) {
            //当前帧的picY加入统计
            if (minPicY == -1 || minPicY > picY) {
                minPicY = picY;
            }
            if (maxPicY == -1 || maxPicY < picY) {
                maxPicY = picY;
            }
            sumPicY += picY;
            //累计检测耗时
            sumPicCost += cost;
            picSampleCount++;
        }
    }

    /**
     * 检测夜间自拍环境的条件：
     * 1.0 <= 当前lux <= lux阈值
     * 2.Y <= LA阈值（规则1）、或 LA阈值 < Y <= LB阈值（规则2）
     */
    public int detectLightEnv(int picY) {
        // Returns 0 when no check applies, 1 for rule 1 and 2 for rule 2. Frames are skipped while
        // picture detection is off, when cameraId is 1 and when the exposure mode is not 0.
        if (!picDetectOn
                || cameraId == 1
                || exposureMode != 0) {
            //不满足环境光检测条件，不作处理
            return 0;
        }

        //判断条件1：摄像头lux在指定范围
        float currentLux = LightUtils.getCurrentLux();
        // A negative lux reading and a lux above the threshold both end the check. With the
        // default threshold of 5, a lux of 3 passes and a lux of 6 does not.
        if (currentLux < 0 || currentLux > LIGHT_ENV_LUX_THRESH) {
            return 0;
        }

        //判断规则1、规则2
        if (picY <= LIGHT_ENV_Y_LA_THRESH) {
            // 满足规则1：修改光感状态
            lightEnvState = 2;
            // With the defaults LA 80 and LB 110: picY 70 returns 1 and sets the state to 2; picY
            // 95 returns 2; picY 120 returns 0.
            return 1;
        } else if (picY <= LIGHT_ENV_Y_LB_THRESH) {
            // 满足规则2：修改光感状态
            if (lightEnvState == 0) {
                // Rule 2 only raises the state from 0 to 1, so a state of 2 set by rule 1 is never
                // lowered here.
                lightEnvState = 1;
            }
            return 2;
        }

        return 0;
    }

    /**
     * Latest light-environment verdict (0, 1 or 2) set by detectLightEnv and exported by
     * getPicStats; nothing in this class resets it.
     */
    private int lightEnvState = 0;
    private long lastDetectTime = 0L;

    /**
     * Copies the counters into locals first, then builds a map of min, max and average Y, average
     * detection cost and the light state. The map is empty when no valid sample exists.
     */
    public Map<String, Float> getPicStats() {
        Map<String, Float> stats = new HashMap<>();
        int minY = minPicY;
        int maxY = maxPicY;
        int totalY = sumPicY;
        int totalCost = sumPicCost;
        int sampleCount = picSampleCount;

        // A negative sum or a count of 0 also yields the empty map, which guards the divisions
        // below.
        if (minY < 0 || maxY < 0 || totalY < 0 || sampleCount <= 0)
            return stats;
        NullSafeOps.safeMapPut(stats, "pic_min_y", (float) minY);
        NullSafeOps.safeMapPut(stats, "pic_max_y", (float) maxY);
        // The sum and count are ints, so the division is whole before it becomes a float: a sum of
        // 250 over 3 samples gives 83.0.
        float avgY = totalY / sampleCount;
        NullSafeOps.safeMapPut(stats, "pic_avg_y", avgY);
        float avgCost = totalCost / sampleCount;
        NullSafeOps.safeMapPut(stats, "pic_detect_cost", avgCost);
        NullSafeOps.safeMapPut(stats, "light_env_state", (float) lightEnvState);

        return stats;
    }

    public boolean isLightEnvActive() {
        return lightEnvActive;
    }

    public int getLightEnvLevel() {
        return lightEnvLevel;
    }

    public long getLastDetectTime() {
        return lastDetectTime;
    }

    public void setLastDetectTime(long lastDetectTime) {
        this.lastDetectTime = lastDetectTime;
    }

    private long dataStartTime = 0L;

    public long getDataStartTime() {
        return dataStartTime;
    }

    public void setDataStartTime(long dataStartTime) {
        this.dataStartTime = dataStartTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    private long lastTime;

    public void recordLightEnvSample(float currentFps) {
        fpsStats.addFpsSample(currentFps);
    }

    public Map<String, Float> getLightEnvSamples() {
        return fpsStats.pollResult();
    }

    public int getCameraState() {
        return cameraState;
    }

    /**
     * 更新相机运行状态
     *
     * @param state 相机状态
     */
    public void setCameraState2(int state) {
        // The only writer of cameraState. It logs the transition, then mirrors the new state to
        // XcameraManager under the current xcameraId.
        Logger.i(TAG, "setCameraState: %d -> %d", cameraState, state);
        this.cameraState = state;
        XcameraManager.getInstance().setCameraState(xcameraId, state);
    }

    public void setOpenStage2(int stage) {
        XcameraManager.getInstance().setOpenStage(xcameraId, stage);
    }

    public long getFrameSyncTime() {
        return this.frameSyncTime.get();
    }

    public long getFrameCaptureTime() {
        return this.frameCaptureTime.get();
    }

    public long getFrameRenderTime() {
        return this.frameRenderTime.get();
    }

    public void setFrameSyncTime(long time) {
        this.frameSyncTime.set(time);
    }

    public void setFrameCaptureTime(long time) {
        this.frameCaptureTime.set(time);
    }

    public void setFrameRenderTime(long time) {
        this.frameRenderTime.set(time);
    }

    private volatile boolean detectDone;
    private volatile int detectCount;
    private int cameraId = -1;
    private int cameraOrientation;

    private AtomicBoolean busy = new AtomicBoolean(false);

    // 帧同步、捕获、渲染时间
    private AtomicLong frameSyncTime = new AtomicLong(0);
    private AtomicLong frameCaptureTime = new AtomicLong(0);
    private AtomicLong frameRenderTime = new AtomicLong(0);
    private AtomicLong lastSecondTime = new AtomicLong(0);
    private AtomicLong lastThirdTime = new AtomicLong(0);

    public boolean isBusy() {
        return this.busy.get();
    }

    public void setBusy(boolean busy) {
        this.busy.set(busy);
    }

    public int getOpenMode() {
        return type;
    }

    private int type = -1;
    private boolean useByteBufferPool = false;

    public boolean isUseByteBufferPool() {
        return useByteBufferPool;
    }

    public void setUseByteBufferPool(boolean useByteBufferPool) {
        Logger.i(TAG, "setUseByteBufferPool:" + useByteBufferPool);
        this.useByteBufferPool = useByteBufferPool;
    }

    private int byteBufferFreeSize = 1;

    public int getByteBufferFreeSize() {
        return byteBufferFreeSize;
    }

    // 空闲内存帧数量
    public void setByteBufferFreeSize(int freeBufferSize) {
        Logger.i(TAG, "setByteBufferPool freeBufferSize: " + freeBufferSize);
        this.byteBufferFreeSize = freeBufferSize;
    }

    private AtomicInteger droppedFrameCount = new AtomicInteger(0);

    /**
     * Reads and zeroes the count in one atomic step, so each dropped frame is returned by exactly
     * one call.
     */
    public int takeDroppedFrameCount() {
        return droppedFrameCount.getAndSet(0);
    }

    public void setDroppedFrameCount(final int count) {
        droppedFrameCount.set(count);
    }

    /**
     * Starts as true, so isReady holds until setReady(false) is called.
     */
    private AtomicBoolean readyFlag = new AtomicBoolean(true);

    public void setReady(boolean ready) {
        readyFlag.set(ready);
    }

    public boolean isReady() {
        return readyFlag.get();
    }

    public void setXcameraId(int xcameraId) {
        this.xcameraId = xcameraId;
    }

    public int getXcameraId() {
        return this.xcameraId;
    }

    private boolean flipped;
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }
    public boolean isFlipped() {
        return flipped;
    }

    /**
     * All feature checks in this class, such as opt_img_quality_detect, go through here, so they
     * depend on the request type and business key set into cameraConfig.
     */
    public int getConfigInt(String key, int defaultValue) {
        return cameraConfig.getIntOption(key, defaultValue);
    }

    private String deviceInfoValue;
    public String getDeviceInfo() {
        return deviceInfoValue;
    }

    public FrameRateAnalyzer getChannelCenter() {
        return channelCenter;
    }

    public FrameRateAnalyzer getChannelFront() {
        return channelFront;
    }

    public FrameRateAnalyzer getChannelBack() {
        return channelBack;
    }

    public FrameRateAnalyzer getChannelTop() {
        return channelTop;
    }

    public FrameRateAnalyzer getChannelBottom() {
        return channelBottom;
    }

    public FrameRateAnalyzer getChannelSide() {
        return channelSide;
    }

    public FrameAnalyzerSet getPreviewFormat() {
        return previewFormat;
    }

    public RunningErrorAnalyzer getFrameReporter() {
        return frameReporter;
    }

    private int openState = -1;

    public void setPendingTime(long time) {
        this.pendingTime = time;
    }

    /**
     * Returns the stored time once and leaves -1, so a second call without a new setPendingTime
     * yields -1.
     */
    public long takePendingTime() {
        long t = this.pendingTime;
        this.pendingTime = -1;
        return t;
    }

    /**
     * Start record for one pending call: elapsed time at startCall and its position among the
     * calls pending then.
     */
    public class Entry {
        public long startTime;
        public int sequence;
    }

    /**
     * Keyed by the tag startCall returns; guarded by callLock, and emptied only by endCall.
     */
    private HashMap<String, Entry> pendingCalls = new HashMap<>();
    private AtomicInteger callSequence = new AtomicInteger(0);
    private Object callLock = new Object();
    private String lastCallName;
    private boolean disposed;
    private ReentrantLock fairLock = new ReentrantLock(true);

    /**
     * A null name still gets a tag with "default" in it, but lastCallName is set to null. endCall
     * then reports no failure for that call unless a close or dispose is in effect.
     */
    public String startCall(String callName) {
        String serialText = "";
        if (callName != null) {
            serialText = callName;
        } else {
            serialText = "default";
        }
        // The atomic counter keeps tags unique even when two calls start in the same millisecond,
        // e.g. "open_52000_7" and "open_52000_8".
        String callTag = serialText + "_" + (SystemClock.elapsedRealtime()) + "_" + (callSequence.getAndIncrement());
        recordCallStart(callTag, SystemClock.elapsedRealtime(), callName);
        return callTag;
    }

    /**
     * Based on the most recently started call name, not on whether that call is still pending, so
     * it stays true after an open has ended until another call starts.
     */
    public boolean isOpening() {
        return NullSafeOps.safeStringEquals("open", lastCallName)
            || NullSafeOps.safeStringEquals("switch", lastCallName)
            || NullSafeOps.safeStringEquals("changeSize", lastCallName)
            || NullSafeOps.safeStringEquals("restart", lastCallName);
    }

    public boolean isClosing() {
        return NullSafeOps.safeStringEquals("close", lastCallName)
            || NullSafeOps.safeStringEquals("finalDispose", lastCallName);
    }

    public long getCallStartTime(String callTag) {
        if (callTag == null)
            return -1L;
        synchronized (callLock) {
            Entry entry = (Entry) NullSafeOps.safeHashMapGet(pendingCalls, callTag);
            return entry != null ? entry.startTime : -1L;
        }
    }

    public int getCallSequence(String callTag) {
        if (callTag == null)
            return -1;
        synchronized (callLock) {
            Entry entry = (Entry) NullSafeOps.safeHashMapGet(pendingCalls, callTag);
            return entry != null ? entry.sequence : -1;
        }
    }

    /**
     * Always reports the last call as unfinished before the normal end handling, whichever tag is
     * passed.
     */
    public void finishCall(String callTag) {
        CameraReporter.reportOperationUnfinished(businessId, lastCallName, cameraState);
        endCall(callTag);
    }

    /**
     * A null tag, or an empty map, leaves everything unchanged, so ending the same tag twice is
     * harmless.
     */
    public void endCall(String callTag) {
        if (callTag == null)
            return;
        synchronized (callLock) {
            if (pendingCalls.isEmpty()) {
                return;
            }
            pendingCalls.remove(callTag);
            // Any tag that begins with "close" reports whether the camera is now idle as the close
            // result.
            if (callTag.startsWith("close")) {
                XcameraManager.getInstance().setCloseResult(xcameraId, cameraState == CAMERA_IDLE);
            }
            // Checks run only when this was the last pending call and it is not a finalDispose. A
            // close or dispose must end idle, and a preload must end in CAMERA_RECORD. Any other
            // named call is reported unless the state is CAMERA_SWITCHING.
            if (pendingCalls.isEmpty() && !callTag.startsWith("finalDispose")) {
                boolean closing = disposed
                    || NullSafeOps.safeStringEquals("close", lastCallName)
                    || NullSafeOps.safeStringEquals("finalDispose", lastCallName);
                if (closing) {
                    if (cameraState != CAMERA_IDLE) {
                        CameraReporter.reportOperationFail(businessId, lastCallName, cameraState);
                    }
                } else if (NullSafeOps.safeStringEquals("preload", lastCallName)) {
                    if (cameraState != CAMERA_RECORD) {
                        CameraReporter.reportOperationFail(businessId, lastCallName, cameraState);
                    }
                } else if (lastCallName != null && cameraState != CAMERA_SWITCHING) {
                    CameraReporter.reportOperationFail(businessId, lastCallName, cameraState);
                }
            }
        }
    }

    // ---------------- what the camera core (open/close, Camera1/Camera2, listeners) keeps here ----------------

    private int sensorOrientation;
    private boolean usingSecondSurface;
    private boolean memCacheEnabled;
    private int currentCameraApi;
    private int hasSwitchCameraImpl;
    private int targetFps;
    private int currentFps;
    private boolean autoFps;
    private boolean autoFpsRange;
    private float previewFps;
    private int fixedFps;
    private int fixedLiveFps;
    private int firstFrameFps;
    // the second (big) preview of Camera2: both flags must be on for it to be used
    public boolean singlePreview = false;
    public boolean dualPreviewEnabled = false;
    private boolean dualPreview;
    private boolean dualSurface;
    private int closeUnusedCameraResult;
    private boolean use1080p;
    private boolean lightDetectEnabled;
    private boolean lightSensorEnabled;
    private long lastFrameTime;
    private int openCameraId = -1;
    private float viewWidth;
    private float viewHeight;
    private Size userPreviewSize;
    private Size previewSizeOverride;
    private Size supportedPreviewSize;
    private Size maxSize;
    private Size captureSize;
    private int previewFpsOverride;
    private int captureFpsOverride;
    private String businessType = "";
    private String closeReason = "";
    private boolean recordAudio;
    private boolean keepCameraOpen;
    private boolean previewInvisible;
    public boolean closeRequested = false;
    private int flashMode;
    private int captureState;
    private int renderStatus;
    private int frameCount;
    private volatile boolean firstFrameListened;
    private boolean openReportDone;
    private long firstFrameTime;
    private long openedTime;
    private boolean openFinished;
    private boolean closeSuccess = true;
    private int openError;
    private long openStartTime;
    private String preloadScene = "";
    private int preloadResult = -1;
    private boolean needBlackFrame = true;

    public int getSensorOrientation() { return cameraOrientation; }
    public void setUsingSecondSurface(boolean value) { this.usingSecondSurface = value; }
    public boolean isUsingSecondPreview() { return usingSecondSurface; }
    public boolean isMemCacheEnabled() { return memCacheEnabled; }

    /**
     * Records the API in use (1 or 2); a change from one set API to the other counts as a switch
     * of the camera implementation, which CameraApiSelector allows only once.
     */
    public void setCurrentCameraApi(int api) {
        // 0 means no API recorded yet: going 0→1 counts nothing, 1→2 makes the count 1, and a
        // later 2→1 makes it 2.
        if (currentCameraApi != 0 && currentCameraApi != api) {
            hasSwitchCameraImpl++;
        }
        this.currentCameraApi = api;
    }
    public int getHasSwitchCameraImpl() { return hasSwitchCameraImpl; }
    public void setTargetFps(int fps) { this.targetFps = fps; }
    public void setCurrentFps(int fps) { this.currentFps = fps; }
    public void setAutoFps(boolean value) { this.autoFps = value; }
    public void setAutoFpsRange(boolean value) { this.autoFpsRange = value; }
    public void setPreviewFps(float fps) { this.previewFps = fps; }
    public int getFixedFps() { return fixedFps; }
    public int getFixedLiveFps() { return fixedLiveFps; }
    public int getFirstFrameFps() { return firstFrameFps; }
    public boolean isDualPreviewEnabled() { return dualPreview; }
    public boolean isDualSurface() { return dualSurface; }
    public void setCloseUnusedCameraResult(int result) { this.closeUnusedCameraResult = result; }
    public boolean isUse1080p() { return use1080p; }
    public void setUse1080p(boolean value) { this.use1080p = value; }
    public boolean isLightDetectEnabled() { return lightDetectEnabled; }
    public boolean isLightSensorEnabled() { return lightSensorEnabled; }
    public void setLightSensorEnabled(boolean value) { this.lightSensorEnabled = value; }
    public long getLastFrameTime() { return lastFrameTime; }
    public void setLastFrameTime(long time) { this.lastFrameTime = time; }
    public void setOpenCameraId(int id) { this.openCameraId = id; }
    public Rect getPreviewRect() { return previewRect; }
    public float getViewWidth() { return viewWidth; }
    public float getViewHeight() { return viewHeight; }
    public void setViewWidth(float width) { this.viewWidth = width; }
    public void setViewHeight(float height) { this.viewHeight = height; }
    public Size getUserPreviewSize() { return userPreviewSize; }
    public Size getPreviewSizeOverride() { return previewSizeOverride; }
    public void setSupportedPreviewSize(Size size) { this.supportedPreviewSize = size; }
    public void setMaxSize(Size size) { this.maxSize = size; }
    public Size getMaxSize() { return maxSize; }
    public void setCaptureSize(Size size) { this.captureSize = size; }
    public int getPreviewFpsOverride() { return previewFpsOverride; }
    public int getCaptureFpsOverride() { return captureFpsOverride; }
    public String getBusinessType() { return businessType; }
    public String getBizType() { return businessType; }
    public void setCloseReason(String reason) { this.closeReason = reason; }
    public String getCloseReason() { return closeReason; }
    // Camera2 INFO_SUPPORTED_HARDWARE_LEVEL of the open device (0 until known)
    private int cameraApiLevel;
    public int getCameraApiLevel() { return cameraApiLevel; }
    public void setCameraApiLevel(int level) { this.cameraApiLevel = level; }
    public void setRecordAudio(boolean value) { this.recordAudio = value; }
    public boolean shouldKeepCameraOpen() { return keepCameraOpen; }
    public boolean isPreviewInvisible() { return previewInvisible; }
    /**
     * The ratio is truncated toward zero: 1.0 and 1.9 both give 1, 2.5 gives 2.
     */
    public int getZoomIndex() { return (int) zoomRatio; }
    public void setFlashMode(int mode) { this.flashMode = mode; }
    // whether the open device has a flash (Camera1: flash modes listed; Camera2: FLASH_INFO_AVAILABLE)
    private boolean flashSupported;
    public boolean isFlashSupported() { return flashSupported; }
    public void setFlashSupported(boolean value) { this.flashSupported = value; }
    public int getFlashMode() { return flashMode; }
    public void setCaptureState(int state) { this.captureState = state; }
    public int getRenderStatus() { return renderStatus; }
    public void onFrameCounted() { frameCount++; }
    public void setNeedBlackFrame(boolean value) { this.needBlackFrame = value; }
    public boolean isFirstFrameListened() { return firstFrameListened; }
    public void setFirstFrameListened(boolean value) { this.firstFrameListened = value; }
    public boolean isOpenReportDone() { return openReportDone; }
    public void setFirstFrameTime(long time) { this.firstFrameTime = time; }
    public long getFrameTime() { return firstFrameTime; }
    public long getOpenedTime() { return openedTime; }

    /** Open state: an open finished with success and no close has started since. */
    public boolean isCameraOpened() { return openFinished && cameraState != CAMERA_CLOSE_START && cameraState != CAMERA_OPENING; }
    public boolean isClosed() { return !openFinished; }
    public boolean isOpenFinished() { return openFinished; }
    public boolean isCloseSuccess() { return closeSuccess; }
    public void recordOpenStartTime(long time) { this.openStartTime = time; }
    /**
     * Records the time the open finished and sets openFinished, which isCameraOpened and isClosed
     * read. It clears the error and first-frame state so the first frame of this open is detected
     * again.
     */
    public void markOpenSuccess() {
        this.openedTime = SystemClock.elapsedRealtime();
        this.openFinished = true;
        this.openError = 0;
        this.firstFrameListened = false;
        this.frameCount = 0;
    }
    /**
     * Leaves openedTime and the first-frame fields as they were and records only the error code.
     */
    public void markOpenFailed(int error) {
        this.openFinished = false;
        this.openError = error;
    }
    /**
     * closeSuccess must be computed before the state is forced to idle, since it checks whether
     * the close came from CAMERA_CLOSE_START or CAMERA_IDLE.
     */
    public void markCloseFinished() {
        this.closeSuccess = cameraState == CAMERA_CLOSE_START || cameraState == CAMERA_IDLE;
        this.openFinished = false;
        this.firstFrameListened = false;
        setCameraState2(CAMERA_IDLE);
    }
    /**
     * preloadResult values: -1 while pending, 1 on success, 0 on failure.
     */
    public void markPreloadStart() { this.preloadResult = -1; }
    public void markPreloadSuccess() { this.preloadResult = 1; }
    public void markPreloadFailed() { this.preloadResult = 0; }
    public String getPreloadScene() { return preloadScene; }
}
