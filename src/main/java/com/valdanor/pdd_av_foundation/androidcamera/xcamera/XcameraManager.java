/*
 * Keeps weak references to registered camera instances and, while any remain, runs a
 * self-rescheduling scan under one lock. Each scan drops references whose camera was collected or
 * reports not open, and reports from the camera's record when its release looks abnormal. It also
 * sorts the open cameras by how recently they delivered a frame and reports abnormal multi-camera
 * combinations. Records are keyed by the weak reference's hash and hold close, dispose, state and
 * open-stage values that callers set with the hash addXCameraRef returns. In the background every
 * third scan can report unreleased cameras, and closeUnusedCamera blocks until the other cameras'
 * closed callbacks arrive or a timeout passes.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.melvetor.android.common.lifecycle.AppLifecycleListener;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Single instance obtained through getInstance; the camera list, the record map and the scan
 * bookkeeping are read and changed while holding managerLock.
 */
public class XcameraManager {
    private static final String TAG = "XcameraManager";
    /**
     * Guards cameraList, registerMap and the running flag. Because it is reentrant, closeAllCamera
     * can lock again when the scan, which already holds it, calls it through the background check.
     */
    private ReentrantLock managerLock;

    // 相机的弱引用列表
    private List<WeakReference<BaseXCamera>> cameraList;
    // 用 weakRef 的 xcameraHash 来标识
    private Map<Integer, CameraRecord> registerMap;
    /**
     * True from the moment a scan is scheduled until a scan ends the chain or throws. It stops
     * addXCameraRef and restartCheckIfNeed from starting a second chain.
     */
    private boolean isRunningTask;

    /**
     * Written by the lifecycle listener; while true, every scan advances the background counter.
     */
    private boolean isBackground;

    /**
     * Delay given to delayTask for the first scan after registration or restart; later scans are
     * re-posted with a fixed 3000.
     */
    private int checkInterval;
    private int intervalThresh; // 一个点火流多久被判断为不在使用了，即：如果点火了图像流，但 X 毫秒内一直没有取到图，就判定为未被使用
    /**
     * Compared with the time since the camera's open time: an idle camera younger than this is
     * marked unknown instead of abnormal.
     */
    private int openedDurThresh; // 相机打开时长阈值
    /**
     * Upper bound in milliseconds for the wait in closeUnusedCamera.
     */
    private int closeTimeOut;

    /**
     * A background report needs this to be true from the previous scan, so a candidate must be
     * found on two scans in a row before it is reported.
     */
    private boolean lastCheckAbnormalInBg; // 上一次检查是否存在相机未释放
    /**
     * Reset to 0 on every foreground or background switch. The scan chain stops once it passes 11,
     * so at most twelve scans run during one background stay, and reports can fall on counts 3, 6,
     * 9 and 12.
     */
    private int checkIndexInBg; // 在后台的检查 index

    /**
     * Set by the first closeUnusedCamera call with a non-null camera and never cleared; sent as
     * use_safe_open.
     */
    private boolean useSafeOpen; // 是否使用了新模型开相机

    /**
     * Sequence number of consecutive multi-camera reports. It goes back to 0 when a scan finds
     * nothing abnormal or a new scan chain starts.
     */
    private int abnormalStreamIndex;

    /**
     * This flag and the next are read once from AB switches in the constructor.
     */
    private boolean closeCamerasInback; // 退到后台时候，是否关闭所有相机
    private boolean closeCameraIfInvisible; //如果预览不可见，是否关闭相机

    // 预览连续不可见的检查次数阈值，达到后上报，并可关闭相机
    private int previewInvisibleThresh;

    /**
     * 相机取图状态
     */
    public static class CaptureState {
        // 相机未使用
        public static int stateNone = 0;
        // 相机正在使用中
        public static int stateCapturing = 1;
        // 相机状态未知（刚打开时是这个状态）
        public static int stateUnknown = -1;
    }

    /**
     * 相机状态统计
     */
    public class CameraStats {
        // 打开的相机数
        public int openedCount;
        // 相机正在使用中次数
        public int capturingCount;
        // 异常相机次数
        public int abnormalCount;
    }

    /**
     * 相机信息
     */
    public class CameraInfo implements Comparable {
        // 业务名
        public String bizName;
        // 相机哈希值
        public long cameraHash;
        // 相机打开时长
        public int openedDuration;
        // 相机使用状态
        public int captureState;

        /**
         * Natural order is ascending opened duration, so after sorting, entry 0 is the most
         * recently opened camera; for example durations 8000 and 500 sort as 500, 8000. Comparing
         * with a non-CameraInfo throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            CameraInfo another = (CameraInfo) o;
            return compareByOpenedDuration(another);
        }

        // 相机打开时长比较
        public int compareByOpenedDuration(CameraInfo another) {
            // 按打开时长升序
            return Integer.valueOf(this.openedDuration).compareTo(another.openedDuration);
        }
    }

    /**
     * 异常类型
     */
    public static class AbnormalType {
        /**
         * Values sent as abnormal_type; typeNone suppresses the report.
         */
        public static int typeNone = 0;
        /**
         * Exactly one open camera, and it is abnormal.
         */
        public static int typeSingleAbnormal = 1;
        /**
         * Several open cameras, all abnormal.
         */
        public static int typeAllAbnormal = 2;
        /**
         * Several open cameras with more than one capturing.
         */
        public static int typeMultiCapturing = 3;
        /**
         * Exactly one capturing camera, and it is not the most recently opened one.
         */
        public static int typeSingleNotCapturing = 4;
        /**
         * Exactly one capturing camera, and it is the most recently opened one.
         */
        public static int typeSingleCapturing = 5;
        /**
         * Several open cameras, none capturing, and not all abnormal, so at least one is still
         * unknown.
         */
        public static int typeMixed = 6;
    }

    /**
     * 相机状态记录
     */
    public class CameraRecord {
        // 业务名
        public String businessId;
        // 预览连续不可见的检查次数
        public int invisibleIndex;
        // 相机几个关闭状态
        public boolean closeCalled;
        public boolean disposeCalled;
        /**
         * -1 until setDisposeResult is called, then 1 for true and 0 for false. The leak levels
         * test for 1.
         */
        public int disposeResult;
        public int closeResult;
        /**
         * Value 0 selects the first branch of both leak-level checks; any other value selects the
         * second.
         */
        public int cameraState;
        /**
         * Only 0 or 1, together with a cameraState of 1 or 3, leads to level 5.
         */
        public int openStage;

        /**
         * The -1 results let reports tell "never set" apart from a false result (0).
         */
        public CameraRecord() {
            businessId = "defaultBiz";
            disposeResult = -1;
            closeResult = -1;
            cameraState = 0;
            openStage = 0;
        }
    }

    /**
     * Volatile so that the double-checked read in getInstance sees a fully constructed instance.
     */
    private static volatile XcameraManager sInstance;

    // 是否允许复用相机
    public static boolean getEnableReuseCamera() {
        // Constant false; nothing in this class changes it.
        return false;
    }

    /**
     * 获取XcameraManager实例
     */
    public static XcameraManager getInstance() {
        // The outer check skips the monitor once the instance exists. The inner check stops two
        // threads that both passed the first check from each creating an instance.
        if (sInstance == null) {
            synchronized (XcameraManager.class) {
                if (sInstance == null) {
                    sInstance = new XcameraManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Reads the AB switches and dynamic config once and registers the lifecycle listener, so the
     * singleton only changes its thresholds when a new process builds it.
     */
    private XcameraManager() {
        managerLock = new ReentrantLock(false);
        // 保存着 Xcamera 的 ref，判断是否在使用，如没用到就 close
        cameraList = new ArrayList<>();
        // 保存着相机状态
        registerMap = new HashMap<>();

        isRunningTask = false;
        closeCamerasInback = AbTest.isTrue("close_cameras_in_back_754", false);
        closeCameraIfInvisible = AbTest.isTrue("close_camera_if_invisible_755", false);
        // The AB string is parsed with 3 as the default; for example "5" gives 5.
        previewInvisibleThresh = NumberUtils2.parseInt(AbTest.getStringValue("preview_invisible_thresh_755", "3"), 3);
        CameraInnerConfig config = CameraDynamicConfigManager.getInstance().getCameraInnerConfig();
        checkInterval = config.getMultiCameraCheckInterval();
        // Compared with milliseconds from SystemClock.elapsedRealtime, as is the next value.
        intervalThresh = config.getNoCaptureIntervalThresh();
        openedDurThresh = config.getNoCaptureOpenedDurThresh();
        closeTimeOut = config.getWaitCloseCameraTimeout();

        Logger.i(TAG, "newLifecycleCallback AppStatusManager.addCallback");
        // Both callbacks reset the background counter and the last-abnormal flag, so each stay
        // starts a fresh count of twelve scans and again needs two scans in a row before it
        // reports.
        AppStatusManager.addListener(new AppLifecycleListener() {
            @Override
            public void onEnterBackground() {
                Logger.i(TAG, "onAppBackground");
                checkIndexInBg = 0;
                isBackground = true;
                lastCheckAbnormalInBg = false;
            }

            @Override
            public void onEnterForeground() {
                Logger.i(TAG, "onAppFront");
                checkIndexInBg = 0;
                isBackground = false;
                lastCheckAbnormalInBg = false;
                // The chain may have stopped after twelve background scans; without this, no scan
                // would run again until a new camera registers.
                restartCheckIfNeed();
            }
        });

        // CameraWatchdog is only touched on API 21 and above, here and in setBusinessId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraWatchdog.getInstance().onDispose();
        }
    }

    /**
     * One scan per run. It re-posts itself while cameras remain. Because it runs under
     * managerLock, the setters and addXCameraRef wait while a scan is in progress.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            managerLock.lock();
            try {

            // 检查是否存在过度点火
            checkMutilCamera();

            // 无相机或在后台检查次数超过阈值时停止检查
            if( cameraList.isEmpty() || (isBackground && checkIndexInBg > 11) ) {
                Logger.i(TAG, "run: camera count: %d, in back: %b, index: %d",
                        NullSafeOps.safeListSize(cameraList),
                        isBackground,
                        checkIndexInBg);
                // Ending the chain clears the flag so the next addXCameraRef or restartCheckIfNeed
                // schedules a new one. In the background this happens after the twelfth scan, when
                // the counter is 12.
                isRunningTask = false;
                abnormalStreamIndex = 0;
            } else {
                ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", runnable, 3000L);
            }
            } catch (RuntimeException e) {
                // Without this, the flag would stay true with nothing scheduled, and registration
                // could never restart the scans.
                isRunningTask = false;
                throw e;
            } finally {
                managerLock.unlock();
            }
        }
    };

    /**
     * 检查多相机
     */
    private void checkMutilCamera() {
        // Collects the weak-reference hashes of cameras still alive and in the list;
        // checkIfInBackground reports on them.
        List<CameraInfo> cameraInfoList = new ArrayList<>();
        List<Integer> disposedCameraHash = new ArrayList<>();
        CameraStats cameraStats = new CameraStats();
        // Removal goes through the iterator so the list can shrink during the loop.
        Iterator<WeakReference<BaseXCamera>> iterator = NullSafeOps.safeListIterator(cameraList);
        while (iterator.hasNext()) {
            WeakReference<BaseXCamera> weakXCamera = (WeakReference<BaseXCamera>) iterator.next();
            BaseXCamera xCamera = weakXCamera.get();
            // A collected camera, or an XCameraController whose isCameraOpened2 is false, counts
            // as released. Its reference is dropped, and its record is judged and removed.
            if (xCamera == null || (xCamera instanceof XCameraController && !((XCameraController) xCamera).isCameraOpened2())) {
                // 相机已回收
                iterator.remove();
                Logger.w(TAG, "checkMutilCamera: disposed");
                // camera has been disposed
                int weakXcameraHash = NullSafeOps.safeObjectHashCode(weakXCamera);
                checkAndReportAfterDispose(weakXcameraHash);
                continue;
            } else {
                // Only cameras whose parameters report opened go into the multi-camera statistics.
                if (xCamera.getCameraParameters().isCameraOpened()) {
                    // 统计信息和信息列表
                    addCameraInfoToList(xCamera, cameraStats, cameraInfoList);
                }
                boolean disposeCalled = false;
                boolean closeCalled = false;
                // The flags are read only for a registered camera that is not closed; otherwise
                // both stay false for the candidate test below.
                if(registerMap.containsKey(NullSafeOps.safeObjectHashCode(weakXCamera)) && !xCamera.getCameraParameters().isClosed()) {
                    CameraRecord cameraRecord = NullSafeOps.safeMapGet(registerMap, NullSafeOps.safeObjectHashCode(weakXCamera));
                    closeCalled = cameraRecord.closeCalled;
                    disposeCalled = cameraRecord.disposeCalled;

                    // Counts consecutive invisible scans; one visible scan resets the count.
                    if(xCamera.getCameraParameters().isPreviewInvisible()) {
                        cameraRecord.invisibleIndex++;
                        Logger.i(TAG, "checkMultiCamera: invisible Index %d", cameraRecord.invisibleIndex);
                    } else
                        cameraRecord.invisibleIndex = 0;

                    // Equality makes this fire once per invisible run. With a threshold of 3,
                    // counts of 1, 2 and 3 report on the third scan, and counts of 4 or more never
                    // report.
                    if(cameraRecord.invisibleIndex == previewInvisibleThresh) {
                        if((!closeCalled && !disposeCalled) || !xCamera.getCameraParameters().isClosed()) { //未关闭相机时上报
                            // The call also removes the record, so later scans skip this branch
                            // for this camera and setters for its hash are ignored.
                            checkAndReportAfterDispose(NullSafeOps.safeObjectHashCode(weakXCamera));
                            if(closeCameraIfInvisible) {
                                // The listener removes the reference when the camera reports it
                                // closed. It takes the lock because it runs outside the scan.
                                xCamera.setCallbackListener(() -> {
                                    Logger.i(TAG, "checkMultiCamera, closeCameraIfInvisible");
                                    managerLock.lock();
                                    try {
                                        cameraList.remove(weakXCamera);
                                    } finally {
                                        managerLock.unlock();
                                    }
                                });
                            }
                        }
                    }
                }
                // Since the flags stay false whenever the record branch was skipped, every
                // reference still alive here is added; the background check then decides from each
                // record.
                if(!xCamera.getCameraParameters().isClosed() || !(closeCalled || disposeCalled))
                    disposedCameraHash.add(NullSafeOps.safeObjectHashCode(weakXCamera));
            }
        }
        // Multi-camera reporting runs after the whole pass, so it sees counts for every open
        // camera.
        reportMutilCameraIfNeed(cameraStats, cameraInfoList);
        checkIfInBackground(disposedCameraHash);
    }

    /**
     * dispose 后判定是否泄露
     */
    private void checkAndReportAfterDispose(int weakXcameraHash) {
        CameraRecord cameraRecord;
        int level;
        // Unknown hashes do nothing. The record is removed at the end whatever the level, so each
        // record is judged at most once.
        if(registerMap.containsKey(weakXcameraHash)) {
            cameraRecord = NullSafeOps.safeMapGet(registerMap, weakXcameraHash);
            // With state 0, level 0 needs close and dispose both recorded and a dispose result of
            // 1. For example, close recorded without dispose gives 4, and both recorded with
            // result -1 gives 3.
            if(cameraRecord.cameraState == 0) {
                if (!cameraRecord.closeCalled || !cameraRecord.disposeCalled) {
                    //4.close未执行
                    level = 4;
                } else if (cameraRecord.disposeResult != 1) {
                    //3.dispose执行后未回收
                    level = 3;
                } else {
                    level = 0;
                }
            } else {
                // With a non-zero state: neither call gives 2. At least one call with state 1 or 3
                // and stage 0 or 1 gives 5. Anything else gives 1; for example state 2 with close
                // recorded gives 1.
                if(!cameraRecord.closeCalled && !cameraRecord.disposeCalled) {
                    level = 2;
                } else if(!((cameraRecord.cameraState == 1 || cameraRecord.cameraState == 3) && (cameraRecord.openStage == 0 || cameraRecord.openStage == 1))) {
                    //1.close与dispose执行后未回收
                    level = 1;
                } else {
                    //5.未知异常
                    level = 5;
                }
            }
            Logger.i(TAG, "checkAndReportAfterDispose: level %d", level);
            // Level 0 sends nothing, but the record is still removed below.
            if(level != 0) {
                Map<String, String> distribution = new HashMap<>();
                // Business id and report time go into both the distribution and the dimension
                // maps.
                NullSafeOps.safeMapPut(distribution, "business_id", cameraRecord.businessId != null? cameraRecord.businessId: "defaultBiz");
                NullSafeOps.safeMapPut(distribution, "report_time", "after_dispose");
                Map<String, String> dimension = new HashMap<>();
                NullSafeOps.safeMapPut(dimension, "business_id", cameraRecord.businessId != null? cameraRecord.businessId: "defaultBiz");
                NullSafeOps.safeMapPut(dimension, "report_time", "after_dispose");
                Map<String, Float> data = new HashMap<>();
                NullSafeOps.safeMapPut(data, "camera_state", (float)cameraRecord.cameraState);
                NullSafeOps.safeMapPut(data, "open_stage", (float)cameraRecord.openStage);
                NullSafeOps.safeMapPut(data, "close_called", cameraRecord.closeCalled ? 1.0f: 0.0f);
                NullSafeOps.safeMapPut(data, "dispose_called", cameraRecord.disposeCalled ? 1.0f: 0.0f);
                NullSafeOps.safeMapPut(data, "dispose_result", (float)cameraRecord.disposeResult);
                NullSafeOps.safeMapPut(data, "close_result", (float)cameraRecord.closeResult);
                NullSafeOps.safeMapPut(data, "close_abnormal_level", (float)level);
                NullSafeOps.safeMapPut(dimension, "close_abnormal_level", String.valueOf(level));
                // Only levels 1 and 2 carry an error code, and these codes differ from the ones
                // the background check sends.
                if(level == 1)
                    NullSafeOps.safeMapPut(data, "camera_error_code", -10003.0f);
                else if(level == 2)
                    NullSafeOps.safeMapPut(data, "camera_error_code", -10002.0f);
                CameraReporter.reportCloseMonitorEvents(dimension, distribution, data);
            }
            registerMap.remove(weakXcameraHash);
        }
    }

    /**
     * 存在 camera 未释放
     */
    private void checkAndReportInBackground(int weakXcameraHash, int index) {
        // Unlike the after-dispose check, this keeps the record, so the same camera can report on
        // counts 3, 6, 9 and 12.
        CameraRecord cameraRecord;
        int level;
        if(registerMap.containsKey(weakXcameraHash)) {
            cameraRecord = NullSafeOps.safeMapGet(registerMap, weakXcameraHash);
            if(cameraRecord == null)
                return;
            if(cameraRecord.cameraState == 0) {
                // Here level 4 needs neither call recorded, and level 3 needs dispose recorded
                // with a result other than 1.
                if (!cameraRecord.closeCalled && !cameraRecord.disposeCalled) {
                    //4.close未执行
                    level = 4;
                } else if (cameraRecord.disposeCalled && cameraRecord.disposeResult != 1) {
                    //3.dispose执行后未回收
                    level = 3;
                } else {
                    level = 0;
                }
            } else {
                if(!cameraRecord.closeCalled && !cameraRecord.disposeCalled) {
                    level = 2;
                    // On the first background report (count 3), a record with neither call
                    // recorded triggers closeAllCamera when the switch is on. This runs while the
                    // scan still holds the lock.
                    if(index == 3 && closeCamerasInback)
                        closeAllCamera();
                } else if(!((cameraRecord.cameraState == 1 || cameraRecord.cameraState == 3) && (cameraRecord.openStage == 0 || cameraRecord.openStage == 1))) {
                    //1.close与dispose执行后未回收
                    level = 1;
                } else {
                    //5.未知异常
                    level = 5;
                }
            }
            Logger.i(TAG, "checkAndReportInBackground: level: %d, index: %d", level, index);
            if(level != 0) {
                Map<String, String> distribution = new HashMap<>();
                NullSafeOps.safeMapPut(distribution, "business_id", cameraRecord.businessId != null? cameraRecord.businessId: "defaultBiz");
                NullSafeOps.safeMapPut(distribution, "report_time", "in_background");
                Map<String, String> dimension = new HashMap<>();
                NullSafeOps.safeMapPut(dimension, "business_id", cameraRecord.businessId != null? cameraRecord.businessId: "defaultBiz");
                NullSafeOps.safeMapPut(dimension, "report_time", "in_background");
                Map<String, Float> data = new HashMap<>();
                NullSafeOps.safeMapPut(data, "camera_state", (float)cameraRecord.cameraState);
                NullSafeOps.safeMapPut(data, "open_stage", (float)cameraRecord.openStage);
                NullSafeOps.safeMapPut(data, "close_called", cameraRecord.closeCalled ? 1.0f: 0.0f);
                NullSafeOps.safeMapPut(data, "dispose_called", cameraRecord.disposeCalled ? 1.0f: 0.0f);
                NullSafeOps.safeMapPut(data, "dispose_result", (float)cameraRecord.disposeResult);
                NullSafeOps.safeMapPut(data, "close_result", (float)cameraRecord.closeResult);
                NullSafeOps.safeMapPut(data, "close_abnormal_level", (float)level);
                NullSafeOps.safeMapPut(dimension, "close_abnormal_level", String.valueOf(level));
                // Sent as count divided by 3: count 3 gives 1.0 and count 12 gives 4.0.
                NullSafeOps.safeMapPut(data, "check_index_in_bg", (float)index / 3);
                // Counts that reach here are multiples of 3, so only the last background report,
                // at 12, carries an error code.
                if(index / 3 == 4) { // index == 12
                    if (level == 1)
                        NullSafeOps.safeMapPut(data, "camera_error_code", -10001.0f);
                    else if (level == 2)
                        NullSafeOps.safeMapPut(data, "camera_error_code", -10000.0f);
                }
                CameraReporter.reportCloseMonitorEvents(dimension, distribution, data);
            }
        }
    }

    /**
     * Runs once per scan. Example: with candidates on every scan, the flag becomes true at count 1
     * and reports fire at 3, 6, 9 and 12. If count 2 found none, count 3 only sets the flag and
     * the next report comes at 6.
     */
    private void checkIfInBackground(List<Integer> disposedCameraHash) {
        if(isBackground) {
            checkIndexInBg ++;
            int weakCameraHash = 0;
            // An empty candidate list clears the flag, so the next multiple of three cannot
            // report.
            if(disposedCameraHash.isEmpty()) {
                lastCheckAbnormalInBg = false;
            } else {
                if(checkIndexInBg % 3 == 0 && lastCheckAbnormalInBg) {
                    for(int i=0; i < NullSafeOps.safeListSize(disposedCameraHash); ++i) {
                        weakCameraHash = UnboxGuard.unboxInteger(
                                NullSafeOps.safeListGet(disposedCameraHash, i));
                        checkAndReportInBackground(weakCameraHash, checkIndexInBg);
                    }
                }
                // Set after the check so this scan counts as the "previous" one for the next scan.
                lastCheckAbnormalInBg = true;
            }
        }
    }

    /**
     * 多相机点火异常上报
     */
    private void reportMutilCameraIfNeed(CameraStats cameraStats, List<CameraInfo> cameraInfoList) {
        Map<String,String> dimension = new HashMap<>();
        Map<String,Float> data = new HashMap<>();
        int abnormalType = AbnormalType.typeNone;
        // One open camera is reported only when it is abnormal; zero open cameras give typeNone.
        if (cameraStats.openedCount == 1) {
            if (cameraStats.abnormalCount == 1) {
                abnormalType = AbnormalType.typeSingleAbnormal;
            }
        } else {
            if (cameraStats.openedCount > 1) {
                // Sorting happens only with several cameras. It puts the newest camera at entry 0
                // for the single-capturing test and orders the report strings by open duration.
                Collections.sort(cameraInfoList);
                if (cameraStats.abnormalCount == cameraStats.openedCount) {
                    abnormalType = AbnormalType.typeAllAbnormal;
                } else {
                    if (cameraStats.capturingCount == 1) {
                        if (NullSafeOps.safeListGet(cameraInfoList, 0).captureState != CaptureState.stateCapturing)
                            abnormalType = AbnormalType.typeSingleNotCapturing;
                        else
                            abnormalType = AbnormalType.typeSingleCapturing;
                    } else {
                        if (cameraStats.capturingCount > 1) {
                            abnormalType = AbnormalType.typeMultiCapturing;
                        } else {
                            abnormalType = AbnormalType.typeMixed;
                        }
                    }
                }
            }
        }

        // Resets the sequence so the next abnormal run starts counting from 0.
        if (abnormalType == AbnormalType.typeNone){
            abnormalStreamIndex = 0;
            return;
        }

        // The lists are built in sorted order with a trailing bar; for two cameras the states read
        // like "1|0|".
        StringBuilder bizListStr = new StringBuilder();
        StringBuilder captureStateStr = new StringBuilder();
        StringBuilder cameraListStr = new StringBuilder();
        Iterator<CameraInfo> infoIterator = NullSafeOps.safeListIterator(cameraInfoList);
        while (infoIterator.hasNext()) {
            CameraInfo info = (CameraInfo) infoIterator.next();
            bizListStr.append(info.bizName + "|");
            captureStateStr.append(info.captureState + "|");
            cameraListStr.append(info.cameraHash + "|");
        }

        NullSafeOps.safeMapPut(dimension, "abnormal_biz_list", bizListStr.toString());
        NullSafeOps.safeMapPut(dimension, "abnormal_capturing_list", captureStateStr.toString());
        NullSafeOps.safeMapPut(data, "opened_count", (float) cameraStats.openedCount);
        NullSafeOps.safeMapPut(data, "capturing_count",(float) cameraStats.capturingCount);
        NullSafeOps.safeMapPut(data, "abnormal_type", (float)abnormalType);
        // Post-increment: the first report of a run sends 0, the next 1.
        NullSafeOps.safeMapPut(data, "abnormal_stream_index", (float)abnormalStreamIndex++);
        NullSafeOps.safeMapPut(data, "use_safe_open", useSafeOpen ? 1.0f: 0.0f);

        // The camera hash list appears only in this log line, not in the report.
        String cameraList = "{"
                + bizListStr.toString()
                + "}{"
                + cameraListStr.toString()
                + "}{"
                + captureStateStr.toString()
                + "}";
        Logger.i(TAG, "checkMutilCamera:" + cameraList);

        CameraReporter.reportAbnormalCaptureEvent(dimension, data);
    }

    /**
     * 添加相机信息到列表
     */
    private void addCameraInfoToList(BaseXCamera xCamera, CameraStats cameraStats, List<CameraInfo> cameraInfoList) {
        long now = SystemClock.elapsedRealtime();
        cameraStats.openedCount ++;
        CameraInfo cameraInfo = new CameraInfo();
        // Milliseconds since the camera's open time, narrowed to int.
        cameraInfo.openedDuration = (int) (now - xCamera.getCameraParameters().getOpenTime());
        cameraInfo.bizName = xCamera.getCameraParameters().getBusinessId();
        // This is the camera object's own hash, not the registry key, which hashes the weak
        // reference.
        cameraInfo.cameraHash = NullSafeOps.safeObjectHashCode(xCamera);

        // Example with intervalThresh 2000 and openedDurThresh 3000: a frame 1500 ms ago means
        // capturing. No frame for 5000 ms means unknown if the camera has been open 1000 ms, and
        // abnormal if it has been open 10000 ms.
        if (now - xCamera.getCameraParameters().getLastFrameTime() < intervalThresh) {
            cameraStats.capturingCount ++;
            cameraInfo.captureState = CaptureState.stateCapturing;
        } else {
            if (cameraInfo.openedDuration < openedDurThresh) {
                cameraInfo.captureState = CaptureState.stateUnknown;
            } else {
                cameraStats.abnormalCount++;
                cameraInfo.captureState = CaptureState.stateNone;
            }
        }

        cameraInfoList.add(cameraInfo);
    }

    /**
     * Returns the key that callers must pass to the setters. Each call wraps the camera in a new
     * reference, so registering one camera twice creates two entries with two keys.
     */
    public int addXCameraRef(BaseXCamera xCamera) {
        managerLock.lock();
        WeakReference<BaseXCamera> XWeakRef = new WeakReference<>(xCamera);
        int weakXcameraHash = NullSafeOps.safeObjectHashCode(XWeakRef);
        Logger.i(TAG, "innerAddXcameraRef:" + xCamera + ", weakXcameraHash:" + weakXcameraHash);
        CameraRecord cameraRecord = new CameraRecord();
        // The record starts with the constructor defaults until the setters fill it in.
        NullSafeOps.safeMapPut(registerMap, weakXcameraHash, cameraRecord);
        cameraList.add(XWeakRef);
        // 只要有点火，就启动 run
        if (!isRunningTask) {
            Logger.i(TAG, "addXCameraRef: postDelayed");
            // Setting the flag before posting, still under the lock, keeps a concurrent
            // registration from posting a second chain.
            isRunningTask = true;
            abnormalStreamIndex = 0;

            ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", runnable, checkInterval);
        }

        managerLock.unlock();
        return weakXcameraHash;
    }

    /**
     * 关闭所有相机
     */
    private void closeAllCamera() {
        // First snapshots, under the lock, the cameras that are alive and not closed, then
        // attaches closed listeners outside the lock; collected references are dropped along the
        // way.
        Logger.i(TAG, "closeAllCamera %d", NullSafeOps.safeListSize(cameraList));
        List<WeakReference<BaseXCamera>> tempCameraList = new ArrayList<>();
        managerLock.lock();
        Iterator<WeakReference<BaseXCamera>> iterator = NullSafeOps.safeListIterator(cameraList);
        while(iterator.hasNext()) {
            WeakReference<BaseXCamera> weakXCamera = (WeakReference<BaseXCamera>) iterator.next();
            BaseXCamera xCamera = weakXCamera.get();
            if(xCamera == null)
                iterator.remove();
            else if(!xCamera.getCameraParameters().isClosed())
                tempCameraList.add(weakXCamera);
        }
        managerLock.unlock();
        if (!tempCameraList.isEmpty()) {
            Logger.e(TAG, "closeUnusedCamera count:" + NullSafeOps.safeListSize(tempCameraList));
            Iterator tempIterator = NullSafeOps.safeListIterator(tempCameraList);
            while (tempIterator.hasNext()) {
                WeakReference<BaseXCamera> weakXCamera = (WeakReference<BaseXCamera>) tempIterator.next();
                BaseXCamera xCamera = weakXCamera.get();
                // The listener removes the reference only when the camera reports closed;
                // references of cameras that never report stay in the list.
                if(xCamera != null)
                xCamera.setCallbackListener(() -> {
                    managerLock.lock();
                    try {
                        cameraList.remove(weakXCamera);
                    } finally {
                        managerLock.unlock();
                    }
                    Logger.i(TAG, "closeAllCamera, onCameraClosed");
                });
            }
        }
    }

    /**
     * Blocks the caller for up to closeTimeOut and returns how many other unclosed cameras it
     * found, whether or not they closed in time. A null camera returns 0 and changes nothing.
     */
    public int closeUnusedCamera(BaseXCamera currentCamera) {
        if (currentCamera == null) {
            return 0;
        }
        useSafeOpen = true;
        final long startTime = SystemClock.elapsedRealtime();

        List<WeakReference<BaseXCamera>> tempCameraList = new ArrayList<>();
        managerLock.lock();
        Logger.i(TAG, "camera count: %d", NullSafeOps.safeListSize(cameraList));
        Iterator<WeakReference<BaseXCamera>> iterator = NullSafeOps.safeListIterator(cameraList);
        while(iterator.hasNext()) {
            WeakReference<BaseXCamera> weakXCamera = (WeakReference<BaseXCamera>) iterator.next();
            BaseXCamera xCamera = weakXCamera.get();

            // Collected references are dropped and judged here just as a scan would.
            if(xCamera == null) {
                // Camera 已经被释放
                iterator.remove();
                Logger.w(TAG, "closeUnusedCamera: disposed");
                int weakXcameraHash = NullSafeOps.safeObjectHashCode(weakXCamera);
                checkAndReportAfterDispose(weakXcameraHash);
                continue;
            }

            // Identity comparison: only the exact instance passed in is spared.
            if(xCamera != currentCamera && !xCamera.getCameraParameters().isClosed()){
                // 排除当前相机和已关闭的相机
                tempCameraList.add(weakXCamera);
            }
        }
        // Counted before waiting, so cameras collected before their listener is attached are still
        // included.
        final int notUseCameraNum = NullSafeOps.safeListSize(tempCameraList);

        // Released before waiting so that scans and setters are not held up for the whole timeout.
        managerLock.unlock();
        if (!tempCameraList.isEmpty()) {
            // 最长等待 closeTimeOut 毫秒，超时继续
            final CountDownLatch latch = new CountDownLatch(NullSafeOps.safeListSize(tempCameraList));
            Logger.e(TAG, "closeUnusedCamera count:" + NullSafeOps.safeListSize(tempCameraList));
            Iterator tempIterator = NullSafeOps.safeListIterator(tempCameraList);
            while (tempIterator.hasNext()) {
                WeakReference<BaseXCamera> weakXCamera = (WeakReference<BaseXCamera>) tempIterator.next();
                final BaseXCamera xCamera = weakXCamera.get();
                // A camera collected since the snapshot counts down at once, so the latch can
                // still reach zero.
                if(xCamera == null) {
                    // 相机已经回收
                    latch.countDown();
                    continue;
                }
                // Each closed callback counts down once. With two cameras that both close, the
                // await returns before the timeout.
                xCamera.setCallbackListener(new CameraClosedListener() {
                    @Override
                    public void onCameraClosed() {
                        Logger.e(TAG, "closeCamera cost:" + (SystemClock.elapsedRealtime() - startTime));
                        latch.countDown();
                    }
                });
            }
            try {
                // A timeout is only logged; the return value is the same either way.
                if(!latch.await(closeTimeOut/*ms*/, TimeUnit.MILLISECONDS)) {
                    Logger.e(TAG, "closeUnusedCamera wait timeout %d", closeTimeOut);
                }
            } catch (InterruptedException e) {
                // Interruption ends the wait early, and the method still returns the count.
                Logger.i(TAG, "closeUnusedCamera InterruptedException" + Log.getStackTraceString(e));
            }
        }
        Logger.i(TAG, "closeUnusedCamera cost = " + (SystemClock.elapsedRealtime() - startTime));
        return notUseCameraNum;
    }

    /**
     * 检查相机是否在使用中
     * @return true 在使用中
     * @return false 未使用
     */
    public boolean isCameraInUse() {
        // True as soon as any live camera's own parameters report a non-zero state; the records'
        // cameraState is not consulted.
        boolean use = false;
        managerLock.lock();
        Iterator<WeakReference<BaseXCamera>> iterator = NullSafeOps.safeListIterator(cameraList);
        while (iterator.hasNext()) {
            WeakReference<BaseXCamera> weakXCamera = (WeakReference<BaseXCamera>) iterator.next();
            BaseXCamera xCamera = weakXCamera.get();
            if (xCamera != null && xCamera.getCameraParameters().getCameraState() != 0) {
                use = true;
                break;
            }
        }
        managerLock.unlock();
        return use;
    }

    /**
     * 再开启定时检查
     */
    public void restartCheckIfNeed() {
        managerLock.lock();
        // 只要有点火，就启动 run
        if (!isRunningTask && !cameraList.isEmpty()) {
            Logger.i(TAG, "restartCheckIfNeed postDelayed");
            isRunningTask = true;
            abnormalStreamIndex = 0;
            ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", runnable, checkInterval);
        }
        managerLock.unlock();
    }

    /**
     * 设置业务名ID
     */
    public void setBusinessId(int hash, String businessId) {
        // A null id is ignored entirely. A non-null id reaches the watchdog even when the hash has
        // no record.
        if(businessId == null)
            return;
        Logger.i(TAG, "setBusinessId:" + hash + "|" + businessId);
        managerLock.lock();
        if(registerMap.containsKey(hash)) {
            CameraRecord cameraRecord = NullSafeOps.safeMapGet(registerMap, hash);
            if(cameraRecord != null)
                cameraRecord.businessId = businessId;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraWatchdog.getInstance().setBusinessId(businessId);
        }
        managerLock.unlock();
    }

    /**
     * 设置是否调用了 close
     */
    public void setCloseCalled(int hash, boolean closeCalled) {
        // This and the following setters silently ignore hashes without a record, for example
        // after an after-dispose report removed it.
        managerLock.lock();
        if(registerMap.containsKey(hash)) {
            CameraRecord cameraRecord = NullSafeOps.safeMapGet(registerMap, hash);
            if(cameraRecord != null)
                cameraRecord.closeCalled = closeCalled;
        }
        managerLock.unlock();
    }

    /**
     * 设置是否调用了 dispose
     */
    public void setDisposeCalled(int hash, boolean disposeCalled) {
        managerLock.lock();
        if(registerMap.containsKey(hash)) {
            CameraRecord cameraRecord = NullSafeOps.safeMapGet(registerMap, hash);
            if(cameraRecord != null)
                cameraRecord.disposeCalled = disposeCalled;
        }
        managerLock.unlock();
    }

    /**
     * 设置 dispose 结果
     */
    public void setDisposeResult(int hash, boolean disposeResult) {
        // Stored as 1 or 0, leaving -1 to mean never reported.
        managerLock.lock();
        if(registerMap.containsKey(hash)) {
            CameraRecord cameraRecord = NullSafeOps.safeMapGet(registerMap, hash);
            if(cameraRecord != null)
                cameraRecord.disposeResult = disposeResult ? 1 : 0;
        }
        managerLock.unlock();
    }

    /**
     * 设置 close 结果
     */
    public void setCloseResult(int hash, boolean closeResult) {
        // Same mapping as the dispose result; the close result is only copied into reports and
        // does not affect any level.
        managerLock.lock();
        if(registerMap.containsKey(hash)) {
            CameraRecord cameraRecord = NullSafeOps.safeMapGet(registerMap, hash);
            if(cameraRecord != null)
                cameraRecord.closeResult = closeResult ? 1 : 0;
        }
        managerLock.unlock();
    }

    /**
     * 设置相机状态
     */
    public void setCameraState(int hash, int cameraState) {
        // The stored value chooses the branch of both leak-level checks.
        managerLock.lock();
        if(registerMap.containsKey(hash)) {
            CameraRecord cameraRecord = NullSafeOps.safeMapGet(registerMap, hash);
            if(cameraRecord != null)
                cameraRecord.cameraState = cameraState;
        }
        managerLock.unlock();
    }

    /**
     * 设置 open 的阶段
     */
    public void setOpenStage(int hash, int openStage) {
        // Only affects the choice between levels 1 and 5.
        managerLock.lock();
        if(registerMap.containsKey(hash)) {
            CameraRecord cameraRecord = NullSafeOps.safeMapGet(registerMap, hash);
            if(cameraRecord != null)
                cameraRecord.openStage = openStage;
        }
        managerLock.unlock();
    }
}
