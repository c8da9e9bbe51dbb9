/*
 * Closes camera devices still held by this process while the app is in background. Opened Camera
 * and camera2 CameraDevice objects are recorded as weakly held handles by the onCamera*Opened
 * calls and removed by the matching closed calls. A CameraManager availability callback on a
 * worker thread tracks whether the back or front camera is in use. When a camera becomes
 * unavailable in background and handles remain, the worker thread closes each live handle and
 * sends one tracking report per handle. WatchdogTask repeats that check on the main handler a
 * limited number of times. After its last check it reports a blocked close if a camera is still in
 * use.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pdd_av_foundation.monitor.AppLifecycle;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraWatchdog implements AppLifecycle.AppLifecycleListener {

    /**
     * Both limits come from configuration, with 5000 ms and 3 as defaults.
     */
    private static final int WATCHDOG_CHECK_INTERVAL = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.watchdog_check_interval", "5000"), 5000);
    private static final int MAX_RETRY_COUNT = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.watchdog_max_retry_cnt", "3"), 3);

    /**
     * A CopyOnWriteArrayList, whose iterators work on a snapshot, so removing entries inside the
     * loops below does not disturb the iteration.
     */
    private final List<CameraHandle> cameraHandles = new CopyOnWriteArrayList<>();
    private final CameraAvailabilityListener availabilityListener = new CameraAvailabilityListener();
    private final WatchdogTask watchdogTask = new WatchdogTask();
    private HandlerThread workThread;
    private PddHandler workHandler;
    private PddHandler mainHandler;
    /**
     * Written by the availability callback on the worker thread and read by WatchdogTask on the
     * main thread, hence volatile.
     */
    private volatile boolean cameraInUse;
    private int retryCount = 0;
    private String businessId = "";

    /**
     * The holder class delays creating the instance, and so running init(), until getInstance is
     * first called. The JVM initializes the holder only once.
     */
    private static class SingletonHolder {
        private static final CameraWatchdog INSTANCE = new CameraWatchdog();
    }

    private CameraWatchdog() {
        init();
    }

    /**
     * Without a context it returns before building the handlers or registering for lifecycle
     * events. Registration with CameraManager is posted to the worker handler, so callbacks arrive
     * on the worker thread.
     */
    private void init() {
        Context context = AVCommonShell.getInstance().getContext();
        if (context == null) {
            Logger.e("CameraWatchdog", "context is null");
            return;
        }
        CameraManager cameraManager = (CameraManager) NullSafeOps.safeGetSystemService(context, Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                workThread = ThreadUtils2.createSubBizThread(SubThreadBiz.AVCpu);
                workHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, workThread.getLooper()).build();
                workHandler.post("CameraWatchdog#realInit", () -> registerAvailability(cameraManager));
            } catch (Exception e) {
                Logger.e("CameraWatchdog", e);
            }
        } else {
            Logger.e("CameraWatchdog", "cameraManager is null");
        }
        mainHandler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();
        AppLifecycle.addListener(this);
    }

    public static CameraWatchdog getInstance() {
        return SingletonHolder.INSTANCE;
    }


    public void onDispose() {

    }

    public void setBusinessId(String id) {
        businessId = id;
    }

    private class CameraAvailabilityListener extends CameraManager.AvailabilityCallback {

        boolean backCameraInUse = false;
        boolean frontCameraInUse = false;

        /**
         * @return true if either camera is in use
         */
        public boolean updateUsage(String cameraId, boolean isUsing) {
            // Any other id leaves both flags unchanged but still returns their combined state.
            // Example: "0" becomes unavailable, so back is true and it returns true. Then "1"
            // becomes available, so front is false, and it still returns true.
            if (TextUtils.equals("0", cameraId)) { // 0 back 1 front
                backCameraInUse = isUsing;
            } else if (TextUtils.equals("1", cameraId)) {
                frontCameraInUse = isUsing;
            }
            Logger.i("CameraWatchdog", "cameraId: %s, isUsing: %s", cameraId, isUsing);
            return backCameraInUse || frontCameraInUse;
        }

        @Override
        public void onCameraAvailable(String cameraId) {
            super.onCameraAvailable(cameraId);
            Logger.e("CameraWatchdog", "onCameraAvailable " + cameraId);
            cameraInUse = updateUsage(cameraId, false);
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            super.onCameraUnavailable(cameraId);
            Logger.e("CameraWatchdog", "onCameraUnavailable " + cameraId);
            // Any camera becoming unavailable, whichever client opened it, triggers the background
            // check.
            cameraInUse = updateUsage(cameraId, true);
            checkUnClosedCamera(cameraId);
        }
    }

    /**
     * Does nothing in foreground or while neither tracked camera id is in use. Otherwise, if
     * handles were recorded, closing is posted to the worker thread.
     */
    private void checkUnClosedCamera(String cameraId) {
        if (AppStatusManager.isAppForeground()) {
            return;
        }
        if (!cameraInUse) {
            Logger.i("CameraWatchdog", "no camera use");
            return;
        }
        Logger.i("CameraWatchdog", "checkUnClosedCamera list size: " + NullSafeOps.safeListSize(cameraHandles));

        if (!cameraHandles.isEmpty()) {
            scheduleClose();
        }
    }

    private void scheduleClose() {
        workHandler.post("CameraWatchdog#closeOnWorkThread", this::closeOnWorkThread);
    }

    private void reportCloseBlocked(Thread thread) {
        Map<String, String> stringTags = new HashMap<>();
        NullSafeOps.safeMapPut(stringTags, "event_type", "close_camera_blocked");
        // For the blocked report this is the worker thread that runs the closes.
        NullSafeOps.safeMapPut(stringTags, "stack_trace", ThreadUtils2.getTopFrame(thread, true));
        NullSafeOps.safeMapPut(stringTags, "business_id", businessId);
        reportTrack(stringTags, new HashMap<>());
    }

    private void reportCloseFinish(long cost, int cameraType) {
        Map<String, String> stringTags = new HashMap<>();
        NullSafeOps.safeMapPut(stringTags, "event_type", "close_camera_finish");
        NullSafeOps.safeMapPut(stringTags, "business_id", businessId);
        Map<String, Float> values = new HashMap<>();
        NullSafeOps.safeMapPut(values, "cost", (float) cost);
        NullSafeOps.safeMapPut(values, "camera_type", (float) cameraType);
        reportTrack(stringTags, values);
    }

    private void reportCloseNoRef(int cameraType) {
        Map<String, String> stringTags = new HashMap<>();
        NullSafeOps.safeMapPut(stringTags, "event_type", "close_camera_no_ref");
        NullSafeOps.safeMapPut(stringTags, "business_id", businessId);
        Map<String, Float> values = new HashMap<>();
        NullSafeOps.safeMapPut(values, "camera_type", (float) cameraType);
        reportTrack(stringTags, values);
    }

    /**
     * Sends tags as extras and values as float fields under one fixed report id. Any Throwable is
     * only logged, so reporting cannot break the close path.
     */
    private void reportTrack(Map<String, String> tags, Map<String, Float> values) {
        try {
            CustomReport pmmReport = new CustomReport.CustomReportBuilder()
                    .setReportId(90469L)
                    .setExtras(tags)
                    .setFloatFields(values)
                    .build();
            ITracker.PMMReport().report(pmmReport);
        } catch (Throwable e) {
            Logger.e("CameraWatchdog", e);
        }
    }

    /**
     * Re-checks foreground because the app may have returned between the post and this run. Every
     * handle is removed whether or not it was closed. A live one is closed and its cost reported,
     * and a collected one is reported as having no reference.
     */
    private void closeOnWorkThread() {
        if (AppStatusManager.isAppForeground()) {
            return;
        }
        Logger.i("CameraWatchdog", "close in work thread");

        Iterator iterator = NullSafeOps.safeListIterator(cameraHandles);
        while (iterator.hasNext()) {
            CameraHandle cameraHandle = (CameraHandle) iterator.next();
            int cameraType = cameraHandle.cameraType;
            if (cameraHandle.isAlive()) {
                // The timing wraps the blocking close call, so the cost is how long release() or
                // close() took on this thread.
                long start = System.currentTimeMillis();
                Logger.i("CameraWatchdog", "close device start:" + NullSafeOps.safeObjectHashCode(cameraHandle));
                cameraHandle.close();
                long cost = (System.currentTimeMillis() - start);
                Logger.i("CameraWatchdog", "close device finish, cost " + cost);
                reportCloseFinish(cost, cameraType);
            } else {
                reportCloseNoRef(cameraType);
            }
            cameraHandles.remove(cameraHandle);
        }
    }

    private void registerAvailability(CameraManager cameraManager) {
        // CameraManager delivers the callbacks on the worker's underlying Handler.
        cameraManager.registerAvailabilityCallback(availabilityListener, workHandler.getOriginHandler());
    }

    public void onCamera2Opened(CameraDevice cameraDevice) {
        cameraHandles.add(new CameraHandle(cameraDevice));
        Logger.i("CameraWatchdog", "onCamera2Opened list size: " + NullSafeOps.safeListSize(cameraHandles));
    }

    /**
     * Matches by identity and removes every handle for this device. A handle whose weak reference
     * was cleared returns null and never matches a non-null device.
     */
    public void onCamera2Closed(CameraDevice cameraDevice) {
        Iterator iterator = NullSafeOps.safeListIterator(cameraHandles);
        while (iterator.hasNext()) {
            CameraHandle handle = (CameraHandle) iterator.next();
            if (handle.getCameraDevice() == cameraDevice) {
                cameraHandles.remove(handle);
            }
        }
        Logger.i("CameraWatchdog", "onCamera2Closed list size: " + NullSafeOps.safeListSize(cameraHandles));
    }

    public void onCamera1Opened(Camera camera, String cameraId) {
        cameraHandles.add(new CameraHandle(camera, cameraId));
        Logger.i("CameraWatchdog", "onCamera1Opened list size: " + NullSafeOps.safeListSize(cameraHandles));
    }

    public void onCamera1Closed(Camera camera) {
        Iterator iterator = NullSafeOps.safeListIterator(cameraHandles);
        while (iterator.hasNext()) {
            CameraHandle handle = (CameraHandle) iterator.next();
            if (handle.getCamera() == camera) {
                cameraHandles.remove(handle);
            }
        }
        Logger.i("CameraWatchdog", "onCamera1Closed list size: " + NullSafeOps.safeListSize(cameraHandles));
    }


    /**
     * Wraps one Camera or one CameraDevice in a weak reference, so tracking does not keep the
     * device object from being collected. cameraType is 1 for a Camera and 2 for a CameraDevice.
     */
    private static class CameraHandle {

        WeakReference<Camera> camera1Ref;
        String cameraId;
        WeakReference<CameraDevice> camera2Ref;

        int cameraType;

        public CameraHandle(Camera camera, String cameraId) {
            this.camera1Ref = new WeakReference<>(camera);
            this.cameraId = cameraId;
            this.cameraType = 1;
        }

        public CameraHandle(CameraDevice camera2) {
            this.camera2Ref = new WeakReference<>(camera2);
            this.cameraType = 2;
        }

        /**
         * Exceptions are caught and logged, so one failing handle does not stop the loop in
         * closeOnWorkThread.
         */
        public void close() {
            if (camera1Ref != null) {
                Camera camera = camera1Ref.get();
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e) {
                        Logger.e("CameraWatchdog", "close: camera.release() ", e);
                    }
                }
            } else if (camera2Ref != null) {
                CameraDevice cameraDevice = camera2Ref.get();
                if (cameraDevice != null) {
                    try {
                        cameraDevice.close();
                    } catch (Exception e) {
                        Logger.e("CameraWatchdog", "close: device.close() ", e);
                    }
                }
            }
        }

        /**
         * False once the device object has been collected. closeOnWorkThread then reports the
         * handle as having no reference instead of closing it.
         */
        public boolean isAlive() {
            if (camera1Ref != null) {
                return camera1Ref.get() != null;
            } else {
                return camera2Ref.get() != null;
            }
        }

        public Camera getCamera() {
            return camera1Ref != null ? camera1Ref.get() : null;
        }

        public CameraDevice getCameraDevice() {
            return camera2Ref != null ? camera2Ref.get() : null;
        }
    }


    /**
     * Each run reposts itself before checking. With MAX_RETRY_COUNT of 3, runs 1 to 3 check at
     * WATCHDOG_CHECK_INTERVAL spacing. Run 4 reposts nothing and reports a blocked close if a
     * camera is still in use with handles left.
     */
    public class WatchdogTask implements Runnable {
        @Override
        public void run() {
            retryCount++;
            if (retryCount <= MAX_RETRY_COUNT) {
                mainHandler.postDelayed("CameraWatchdog#run", this, WATCHDOG_CHECK_INTERVAL);
                checkUnClosedCamera(null);
            } else if (retryCount == MAX_RETRY_COUNT + 1) {
                if (cameraInUse && !cameraHandles.isEmpty()) {
                    reportCloseBlocked(workThread);
                }
            }
        }
    }
}
