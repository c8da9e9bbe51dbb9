/*
 * Routes camera events, preview frames and image-quality checks to the listeners registered for
 * one camera session. Frames enter through onFrame, which updates frame statistics in the
 * controller's camera params and hands the frame to the frame listener under a fair lock. It then
 * queues abnormal-picture and dark-light detection on the controller's detect thread, whose
 * results go back to listeners through the main handler. dispatchListener delivers completion
 * events, mostly to one-shot listeners that are cleared as they fire, either on the calling thread
 * or posted to the main handler.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraEventListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraPreviewListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSettingsUpdatedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraStateListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ExposureListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FocusStatusListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.IndexListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ZoomChangeListener;
import com.valdanor.pdd_av_foundation.androidcamera.stats.AutoFpsStats;
import com.valdanor.pdd_av_foundation.androidcamera.util.FeatureFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.LightUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.BlackFrameDetector;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ImageQualityDetectManager;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class CameraListenerManager {
    private String tag;
    private com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.CameraContext controller;
    private CameraState deviceState;

    private CameraOpenListener openListener;
    private CameraClosedListener closeListener;
    private CameraClosedListener silentCloseListener;
    private CameraSwitchListener switchListener;
    private ZoomChangeListener changePreviewSizeListener;
    private CameraStateListener restartListener;
    private FrameListener frameListener;
    private FocusStatusListener focusStatusListener;
    private CameraSettingsUpdatedListener settingsUpdatedListener;
    private CameraEventListener stateChangeListener;
    private CameraPreviewListener previewListener;
    private IndexListener pictureDetectListener;
    private ExposureListener darkLightListener;

    /**
     * Read once per instance. When true, dark-light detection runs even without record mode or
     * 1080p preview, and the value is passed to the detector as its black-picture switch.
     */
    private boolean detectBlackPic = FeatureFlags.isNotifyLiveEnabled("ab_detect_black_pic_6710");
    /**
     * Fair lock guarding only frameListener, so a setter or clearListeners cannot swap that
     * listener while onFrame is calling it. The other listener fields are plain reads and writes.
     */
    private ReentrantLock listenerLock = new ReentrantLock(true);
    /**
     * Set once a detection pass finds a positive dominant category, after which detectAbnormalPic
     * returns early. Only clearListeners sets it back to false.
     */
    private AtomicBoolean abnormalPicReported = new AtomicBoolean(false);

    private BlackFrameDetector lightDetector = new BlackFrameDetector();

    public CameraListenerManager(String tag, com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.CameraContext controller, CameraState deviceState) {
        this.tag = tag;
        this.controller = controller;
        this.deviceState = deviceState;
    }

    /**
     * Does nothing when no picture listener is set, a result was already reported, or the camera
     * is closed. The quality pass runs on the detect thread, and results 3, 4 and 5 are recorded
     * in camera params. pickDominantCategory then reduces the recorded history to one category,
     * and only categories 4 and 5 reach the listener, on the main handler. Any positive category
     * stops further detection, even one that triggers no callback.
     */
    private void detectAbnormalPic(BaseFrame frame) {
        if (pictureDetectListener == null
                || abnormalPicReported.get()
                || !controller.isCameraOpened()) {
            return;
        }
        controller.runOnDetectThread(new Runnable() {
            @Override
            public void run() {
                VideoFrame img_yuv = (VideoFrame) frame;
                // Single-slot out-array that the detector fills; its first entry is recorded
                // alongside the result.
                int[] stageStatics = {0};
                int result = ImageQualityDetectManager.getInstance().detectImageQuality(img_yuv,stageStatics,NullSafeOps.safeObjectHashCode(controller));
                if( result ==5 || result == 4 || result == 3){
                    controller.getCameraParams().recordPicDetect(result,NullSafeOps.safeIntArrayGet(stageStatics,0));
                }
                Logger.i(tag, "doPicQualityDetect result" + result);
                int abnormalType = controller.getCameraParams().pickDominantCategory();

                if(abnormalType > 0){
                    abnormalPicReported.set(true);
                }

                // The listener is copied to a local so that the posted callback keeps the listener
                // read here, even if the field is nulled before the post runs.
                IndexListener listenerTmp = pictureDetectListener;
                if (listenerTmp != null && (abnormalType == 5 || abnormalType == 4)) {
                    controller.getMainHandler().post("CameraListenerManager#onDetectAbnormalPic", () -> {
                        Logger.i(tag, "pictureDetectListener.onDetectAbnormal:" + abnormalType);
                        listenerTmp.onIndexChanged(abnormalType);
                    });
                }
            }
        });
    }

    /**
     * Skipped unless the black-picture flag is on, the preview mode equals "record", or 1080p
     * preview is in use. The last two together form the detector's second switch.
     */
    private void detectDarkLight(BaseFrame frame) {
        boolean recordEnabled = NullSafeOps.safeStringEquals("record", controller.getCameraParams().getPreviewMode());
        boolean preview1080p = controller.getCameraParams().isUse1080p();
        if (!detectBlackPic
                && !recordEnabled
                && !preview1080p) {
            return;
        }
        controller.runOnDetectThread(new Runnable() {
            @Override
            public void run() {
                // Out-array that the detector fills. A nonzero first entry reports a light state,
                // with 2 passed on as true and the second entry as its companion value. The third
                // entry stays -1 unless the detector writes a value, which is then recorded with
                // the fourth entry.
                int[] stegeInfo = {0, 0, -1, 0};
                lightDetector.detect((VideoFrame) frame, detectBlackPic, recordEnabled || preview1080p, stegeInfo);
                if (stegeInfo[0] != 0) {
                    controller.getCameraParams().setLightEnvState(stegeInfo[0] == 2, stegeInfo[1]);
                }
                // 0xFFFFFFFF is the int -1 the slot was seeded with, so this branch runs only
                // after the detector replaced it. detectLightEnv then classifies that value, and
                // only types 1 and 2 are posted to the exposure listener.
                if (stegeInfo[2] != 0xFFFFFFFF) {
                    controller.getCameraParams().recordPicY(stegeInfo[2], stegeInfo[3]);
                    int darkLightType = controller.getCameraParams().detectLightEnv(stegeInfo[2]);
                    if (darkLightType == 1 || darkLightType == 2) {
                        final ExposureListener listenerTmp = darkLightListener;
                        if (null != listenerTmp) {
                            controller.getMainHandler().post("CameraListenerManager#onDetectDarkLightEnv", () -> listenerTmp.onExposureChanged(darkLightType));
                        }
                    }
                }

            }
        });
    }

    // region notify
    private void notifyOpen(boolean success, final CameraOpenListener listener, int err) {
        // Receives the listener already captured by dispatchListener, so it runs even if the field
        // was cleared meanwhile. On failure the int argument is passed through as the error code.
        if (success) {
            Logger.i(tag, "mExternOpenListener.onCameraOpened()");
            listener.onCameraOpened();
        } else {
            Logger.i(tag, "mExternOpenListener.onCameraOpenError()");
            listener.onCameraOpenError(err);
        }
    }

    private void notifyClosed(final CameraClosedListener listener) {
        Logger.i(tag, "mExternCloseListener.onCameraClosed()");
        listener.onCameraClosed();
    }

    /**
     * cameraId is the int argument of dispatchListener, passed to both the success callback and
     * the error callback.
     */
    private void notifySwitch(boolean success, final CameraSwitchListener listener, int cameraId) {
        if (success) {
            Logger.i(tag, "mExternSwitchListener.onCameraSwitched()");
            listener.onCameraSwitched(cameraId);
        } else {
            Logger.i(tag, "mExternSwitchListener.onCameraSwitchError()");
            listener.onCameraSwitchError(cameraId);
        }
    }

    private void notifyPreviewSizeChanged(boolean success, final ZoomChangeListener listener, int flag) {
        if (success) {
            Logger.i(tag, "mExternalChangePreviewSizeListener.onPreviewSizeChanged()");
            listener.onSwitchChanged(flag);
        } else {
            Logger.i(tag, "mExternalChangePreviewSizeListener.onPreviewSizeChangeError()");
            listener.onSwitchChanged(flag);
        }
    }

    /**
     * On failure the int argument is reported through onProgress. On success onStart is called
     * with no argument.
     */
    private void notifyRestart(boolean success, final CameraStateListener listener, int flag) {
        if (success) {
            Logger.i(tag, "mExternalRestartListener.onCameraRestarted()");
            listener.onStart();
        } else {
            Logger.i(tag, "mExternalRestartListener.onCameraRestartError()");
            listener.onProgress(flag);
        }
    }

    private static void notifyPreviewStopped(final CameraPreviewListener listener) {
        listener.onStopPreview();
    }
    // endregion

    // region setter
    public void setFrameListener(FrameListener listener) {
        Logger.i(tag, "setMediaFrameListener:" + listener);
        // Takes the same lock that onFrame holds while calling the listener, so the swap waits for
        // any delivery in progress.
        listenerLock.lock();
        frameListener = listener;
        listenerLock.unlock();
    }

    /**
     * Unlike the frame listener, this and the following setters assign without the lock. Their
     * readers copy the field to a local before use.
     */
    public void setFocusStatusListener(FocusStatusListener focusStatusListener) {
        Logger.i(tag, "setFocusStatusListener: " + (focusStatusListener != null));
        this.focusStatusListener = focusStatusListener;
    }

    public void setSettingsUpdatedListener(CameraSettingsUpdatedListener listener) {
        Logger.i(tag, "setCameraSettingsUpdatedListener:" + listener);
        settingsUpdatedListener = listener;
    }

    public void setStateChangeListener(CameraEventListener listener) {
        Logger.i(tag, "setCameraStateChangeListener:" + listener);
        stateChangeListener = listener;
    }

    public void setPreviewListener(CameraPreviewListener listener) {
        Logger.i(tag, "setCameraPreviewListener:" + listener);
        previewListener = listener;
    }
    // endregion

    public void dispatchListener(int event, boolean success, int i, boolean sync) {
        // Event codes select the listener: 1 open, 2 close, 3 silent close, 4 switch, 5
        // preview-size change, 6 restart, 8 focus status, 11 preview stop, and any other code does
        // nothing. The listeners for codes 1 to 6 are read and nulled before delivery, so each
        // registration fires at most once. For example, event 1 with success false and i = 7 ends
        // in onCameraOpenError(7).
        Runnable task = null;
        String taskName = "CameraListenerManager#";
        switch (event){
            case 1:
                final CameraOpenListener openListenerTmp = openListener;
                openListener = null;
                if (null != openListenerTmp) {
                    taskName += "onOpenFinish";
                    task = () -> notifyOpen(success, openListenerTmp, i);
                }
                break;
            case 2:

                final CameraClosedListener closeListenerTmp = closeListener;
                closeListener = null;
                if (null != closeListenerTmp) {
                    taskName += "onCloseFinish";
                    task = () -> {
                        notifyClosed(closeListenerTmp);
                    };
                }

                break;
            case 4:
                final CameraSwitchListener switchListenerTmp = switchListener;
                switchListener = null;
                if (null != switchListenerTmp) {
                    taskName += "onSwitchFinish";
                    task = () -> notifySwitch(success, switchListenerTmp, i);
                }

                break;
            case 6:
                final CameraStateListener restartListenerTmp = restartListener;
                restartListener = null;
                if (null != restartListenerTmp) {
                    taskName += "onRestartFinish";
                    task = () -> notifyRestart(success, restartListenerTmp, i);
                }

                break;
            case 3:
                final CameraClosedListener silentCloseListenerTmp = silentCloseListener;
                silentCloseListener = null;
                if (null != silentCloseListenerTmp) {
                    // Silent close is called directly on the current thread whatever sync says,
                    // with no log line.
                    silentCloseListenerTmp.onCameraClosed();
                }
                break;
            case 5:
                final ZoomChangeListener changePreviewSizeListenerTmp = changePreviewSizeListener;
                changePreviewSizeListener = null;
                if (null != changePreviewSizeListenerTmp) {
                    taskName += "onChangeSizeFinish";
                    task = () -> notifyPreviewSizeChanged(success, changePreviewSizeListenerTmp, i);
                }
                break;
            case 8:
                FocusStatusListener callback = focusStatusListener;
                if (callback != null) {
                    // Focus status goes straight to the callback on the calling thread with i as
                    // the status. The listener is kept for later events.
                    callback.onFocusStatus(i);
                }
                break;
            case 11:
                // The preview listener is not cleared here, so it receives every stop-preview
                // event until it is replaced or cleared.
                CameraPreviewListener previewListenerTmp = previewListener;
                if (null != previewListenerTmp) {
                    taskName += "onStopPreview";
                    task = () -> notifyPreviewStopped(previewListenerTmp);
                }
                break;
            default:
                break;
        }

        if (null != task) {
            // When sync is true the task runs on the caller's thread. Otherwise it is posted to
            // the main handler under taskName, such as "CameraListenerManager#onOpenFinish".
            if (sync) {
                task.run();
            } else {
                controller.getMainHandler().post(taskName, task);
            }
        }
    }

    public void onFrame(BaseFrame frame) {
        AutoFpsStats autoFpsStats = controller.getStatsCollector();
        // Expects a VideoFrame; the cast throws ClassCastException for any other BaseFrame.
        VideoFrame video_frame = (VideoFrame) frame;
        // Timestamps are converted from nanoseconds to milliseconds. When recordFrame returns
        // true, the frame's pooled buffer is released by its hash and the frame goes no further,
        // so no listener or detector sees it.
        if(autoFpsStats.recordFrame(video_frame.getTimestampNanos()/1000000)){
            ByteBufferPool.getInstance().releaseBuffer(video_frame.getHash());
            return;
        }
        if (controller.getCameraParams().isLightSensorEnabled()) {
            video_frame.setBrightness(LightUtils.getLatestLux());
        }
        long currentTime = video_frame.getTimestampNanos() / 1000000;
        // Records the gap since the previous frame in milliseconds, narrowed to int. For example,
        // a last time of 1000 and a frame at 1033 records 33. The new time is then stored and the
        // frame index increased by one.
        controller.getCameraParams().getChannelBack().recordFrame((int) (currentTime - controller.getCameraParams().getLastFrameTime()));
        controller.getCameraParams().setLastFrameTime(currentTime);
        controller.getCameraParams().setFrameIndex(controller.getCameraParams().getFrameIndex() + 1);
        // Tags the frame with the current camera id before any consumer sees it.
        video_frame.putMark("camera_id", controller.getCameraParams().getCameraId());
        if (null != frameListener) {
            // re-read under the lock, the listener may be replaced meanwhile
            listenerLock.lock();
            try {
                if (frameListener != null) {
                    frameListener.onFrame((BaseFrame) video_frame);
                }
            } finally {
                listenerLock.unlock();
            }
        }

        // Both detectors run after the frame listener returns and only enqueue work on the detect
        // thread, so onFrame does not wait for them.
        detectAbnormalPic(video_frame);

        detectDarkLight(video_frame);

        // Ends and then begins again on the bottom channel, so each call marks the boundary
        // between this frame and the next.
        controller.getCameraParams().getChannelBottom().endFrame();
        controller.getCameraParams().getChannelBottom().beginFrame();
    }

    /**
     * Maps state event codes to callbacks: 4 preview started, 5 error, 6 capture done, 8 focus
     * locked, and 2 zoom changed with errorCode passed as its argument. Other codes are ignored,
     * and every event is ignored when no listener is set.
     */
    public void onStateChanged(int event, int errorCode) {
        final CameraEventListener listener = stateChangeListener;
        if (null != listener) {
            switch (event) {
                case 4:
                    listener.onPreviewStarted();
                    break;
                case 5:
                    listener.onError();
                    break;
                case 6:
                    listener.onCaptureDone();
                    break;
                case 8:
                    listener.onFocusLocked();
                    break;
                case 2:
                    listener.onZoomChanged(errorCode);
                    break;
            }
        }
    }

    public void notifyPreviewFps(int fps) {
        final CameraSettingsUpdatedListener listener = settingsUpdatedListener;
        if (null != listener) {
            Logger.i(tag, "onPreviewFpsUpdated: " + fps);
            listener.onPreviewFpsUpdated(fps);
        }
    }

    public void notifyPreviewSize(int previewWidth, int previewHeight, int previewOrientation) {
        // The size is logged even when no listener is registered.
        Logger.i(tag, "onPreviewSizeUpdated width:%d height:%d orientation:%d", previewWidth, previewHeight, previewOrientation);
        final CameraSettingsUpdatedListener listener = settingsUpdatedListener;
        if (null != listener) {
            listener.onPreviewSizeUpdated(previewWidth, previewHeight, previewOrientation);
        }
    }

    /**
     * Every listener is nulled, the frame listener under the lock so that a delivery in progress
     * finishes first. Abnormal-picture reporting is re-armed so a later pass can report again.
     */
    public void clearListeners() {
        openListener = null;
        closeListener = null;
        silentCloseListener = null;
        switchListener = null;
        changePreviewSizeListener = null;
        restartListener = null;
        listenerLock.lock();
        frameListener = null;
        listenerLock.unlock();
        focusStatusListener = null;
        settingsUpdatedListener = null;
        stateChangeListener = null;
        previewListener = null;
        pictureDetectListener = null;
        abnormalPicReported.set(false);
    }
}
