/*
 * Base class for camera back ends: each public entry point hands work to the camera thread, and
 * the matching on-thread method checks the camera state before calling an abstract hook that a
 * subclass implements. Focus, zoom, flash, capture and size changes are posted to the camera
 * handler with message code 100. Preload, open, switch and picture requests go through
 * cameraContext.runOnCameraThread, and close runs on the calling thread. The shared state lives in
 * the CameraContext: the camera params (state number, camera id, 1080p flag, config ints), the
 * camera thread and handler, and the surface target. Results go back through the CameraCallback or
 * through a listener passed with each call.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.listener.BrightnessListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.EnabledListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewDataListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.TorchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.TorchStateListener;
import com.valdanor.pdd_av_foundation.androidcamera.util.LightUtils;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XcameraManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public abstract class BaseCameraImpl {
    /**
     * Set in the constructor from this object's hash code through NullSafeOps.
     */
    protected int instanceId;
    protected String tag = "BaseCameraImpl";
    protected boolean disposed;
    protected String cameraId = "";
    protected CameraContext cameraContext;
    /**
     * Read once when the object is built, from an AB switch that defaults to false; it chooses the
     * order of steps in openCameraOnThread.
     */
    private boolean setCameraStateB4Close = AbTest.isTrue("set_camera_state_b4_close_unused_camera_743", false);
    protected CameraCallback callback;

    public abstract void preLoadCameraImpl(int previewFormat, String cameraId, BrightnessListener brightnessListener);

    public abstract void fastChangeSizeTo1080pImpl(boolean isUseHs, TorchStateListener onTorchStateListener);

    public abstract void openCameraImpl(int currentCameraId, boolean isPreload, CameraOpenListener cameraOpenListener);

    public abstract void releaseCameraImpl();

    protected abstract boolean startCaptureImpl();

    protected abstract void takePictureImpl(PreviewDataListener previewDataListener);

    protected abstract void setFlashModeImpl(int flashMode);

    protected abstract boolean pauseCaptureImpl();

    protected abstract void setAfAeRectImpl(float x, float y, float viewWidth, float overlayViewHeightPx);

    protected abstract void setAutoFocusModeImpl(boolean autoFocus);

    protected abstract void startFocusAt(Rect focusRect, float viewWidth, float overlayViewHeightPx, long delay);

    protected abstract void setZoomImpl(float newZoom);

    protected abstract void manualFocusImpl(Rect focusRect, float viewWidth, float overlayViewHeightPx);

    /**
     * Only stores its arguments and derives instanceId; nothing here touches the camera or the
     * camera thread.
     */
    public BaseCameraImpl(String cameraId, CameraContext cameraContext, CameraCallback callback) {
        this.cameraContext = cameraContext;
        this.callback = callback;
        this.instanceId = NullSafeOps.safeObjectHashCode(this);
        this.cameraId = cameraId;
    }

    public boolean isFrontCamera() {
        // Compares with 1, the value of Camera.CameraInfo.CAMERA_FACING_FRONT that
        // getSwitchCameraId also uses.
        return cameraContext.getCameraParams().getCameraId() == 1;
    }

    public void manualFocus(Rect focusRect, float viewWidth, float overlayViewHeightPx) {
        if (!cameraContext.isCameraThreadReady()) {
            Logger.w(tag, "manualFocus2 fail thread not alive");
            return;
        }
        // Posting with code 100 ties this task to the removeMessages(100) calls in the close and
        // switch paths, so a focus request still queued when the camera closes or switches is
        // dropped.
        ThreadUtils2.postWithWhat(cameraContext.getCameraHandler(), () -> manualFocusOnThread(focusRect, viewWidth, overlayViewHeightPx), 100);
    }

    private void manualFocusOnThread(Rect rect, float surfaceTargetWidth, float overlayViewHeightPx) {
        // The camera can close between posting and running, so the state is checked again here on
        // the camera thread.
        if (!isOpened()) {
            Logger.e(tag, "manualFocus2 fail camera not opened");
            return;
        }

        Logger.i(tag, "manualFocus2 rect:%s viewWidth:%f viewHeight:%f", rect.toString(), surfaceTargetWidth, overlayViewHeightPx);
        manualFocusImpl(rect, surfaceTargetWidth, overlayViewHeightPx);
    }

    public void setAfAeRect(float previewX, float previewY, float viewWidth, float overlayViewHeightPx) {
        if (!cameraContext.isCameraThreadReady()) {
            Logger.w(tag, "setAFAERect fail thread not alive");
            return;
        }
        ThreadUtils2.postWithWhat(cameraContext.getCameraHandler(), () -> setAfAeRectOnThread(previewX, previewY, viewWidth, overlayViewHeightPx), 100);
    }

    private void setAfAeRectOnThread(float previewX, float previewY, float viewWidth, float overlayViewHeightPx) {
        if (!isOpened()) {
            Logger.e(tag, "setAFAERect fail camera not opened");
            return;
        }
        Logger.i(tag, "setAFAERect x = " + previewX + " y = " + previewY + " viewWidth = " + viewWidth + " viewHeight = " + overlayViewHeightPx);
        setAfAeRectImpl(previewX, previewY, viewWidth, overlayViewHeightPx);
    }

    public void setZoom(float newZoom) {
        if (!cameraContext.isCameraThreadReady()) {
            Logger.w(tag, "setZoom fail thread not alive");
            return;
        }

        ThreadUtils2.postWithWhat(cameraContext.getCameraHandler(), () -> setZoomOnThread(newZoom), 100);
    }

    /**
     * There is no isOpened check here or in setAutoFocusModeOnThread, so the hook runs in any
     * camera state.
     */
    private void setZoomOnThread(float newZoom) {
        Logger.i(tag, "setZoom ratio: " + newZoom);
        setZoomImpl(newZoom);
    }

    public void setAutoFocusMode(boolean isAutoFocus) {
        if (!cameraContext.isCameraThreadReady()) {
            Logger.w(tag, "setAutoFocusMode fail thread not alive");
            return;
        }

        ThreadUtils2.postWithWhat(cameraContext.getCameraHandler(), () -> setAutoFocusModeOnThread(isAutoFocus), 100);
    }

    private void setAutoFocusModeOnThread(boolean isAutoFocus) {
        Logger.i(tag, "setAutoFocusMode: " + isAutoFocus);
        setAutoFocusModeImpl(isAutoFocus);
    }

    /**
     * Base default of 0; a subclass that knows the real zoom range returns it instead.
     */
    public float getMaxZoom() {
        return 0f;
    }

    /**
     * Returns a new empty map on each call, so callers may change it freely.
     */
    public Map<String, Float> getCustomParams() {
        return new HashMap<>();
    }

    public void markDisposed() {
        disposed = true;
    }

    public boolean preLoadCamera(String newCameraId, BaseXCamera xCamera) {
        Logger.i(tag, "preLoadCamera");
        // Returns whatever runOnCameraThread reports; the preload result itself arrives later
        // through callback.onPreloadResult.
        return cameraContext.runOnCameraThread(() -> preLoadCameraOnThread(newCameraId, xCamera));
    }

    private void preLoadCameraOnThread(String newCameraId, BaseXCamera xCamera) {
        // Each early exit in this method disposes the new camera id through
        // cameraContext.disposeCamera with the same arguments before returning.
        if (AVCommonShell.getInstance().checkPermissions(cameraContext.getAppContext(), Manifest.permission.CAMERA)) {
            Logger.e(tag, "preLoadCamera fail no permission");
            cameraContext.disposeCamera(newCameraId, false, 0, true);
            return;
        }

        if (callback == null) {
            cameraContext.disposeCamera(newCameraId, false, 0, true);
            Logger.e(tag, "preLoadCamera fail callback is null");
            return;
        }

        // States 1, 2, 3 and 4 all count as work already under way, so no second preload starts.
        // Only state 2 reports a result, with brightness 0; the other three return without any
        // callback.
        if (cameraContext.getCameraParams().getCameraState() == 1 ||
                cameraContext.getCameraParams().getCameraState() == 3 ||
                cameraContext.getCameraParams().getCameraState() == 4 ||
                cameraContext.getCameraParams().getCameraState() == 2) {
            Logger.i(tag, "preLoadCamera success camera has opened or opening: " + cameraContext.getCameraParams().getCameraState());
            if (cameraContext.getCameraParams().getCameraState() == 2) {
                if (callback != null) {
                    callback.onPreloadResult(0, newCameraId);
                }
            }
            return;
        }


        // The config value opt_safe_open defaults to 1, so unused cameras are closed unless the
        // config sets a different value. The result is stored in the camera params.
        if (cameraContext.getCameraParams().getConfigInt("opt_safe_open", 1) == 1) {
            cameraContext.getCameraParams().setCloseUnusedCameraResult(XcameraManager.getInstance().closeUnusedCamera(xCamera));
        }

        if (callback != null) {
            Logger.i(tag, "preLoadCamera start");
            callback.onPreloadStarted();
        }

        // Each brightness value the listener reports is passed to onPreloadResult along with the
        // camera id, so the caller's result arrives asynchronously from the hook.
        preLoadCameraImpl(cameraContext.getConfigHolder().getCameraFacing(), newCameraId, new BrightnessListener() {
            @Override
            public void onBrightnessChanged(int brightness) {
                if (callback != null) {
                    callback.onPreloadResult(brightness, newCameraId);
                }
            }
        });
    }

    /**
     * The listener is called without a null check on every path, so callers must pass a non-null
     * one. It gets false when the thread is not ready or the camera is not open, and true right
     * away when the requested size is already set.
     */
    public void fastChangeSizeTo1080p(boolean isUseHS, TorchStateListener onTorchStateListener) {
        if (!cameraContext.isCameraThreadReady()) {
            Logger.w(tag, "fastChangeSizeTo1080p fail thread not alive");
            onTorchStateListener.onTorchChanged(false);
            return;
        }

        // When the request matches the stored 1080p flag, the method returns before posting
        // anything. For example, calling it with true while isUse1080p() is already true gives
        // true at once and no work on the camera thread.
        if (isUseHS == cameraContext.getCameraParams().isUse1080p()) {
            Logger.i(tag, "fastChangeSizeTo1080p：" + isUseHS + " has already set");
            onTorchStateListener.onTorchChanged(true);
            return;
        }

        Logger.i(tag, "fastChangeSizeTo1080p：" + isUseHS);
        ThreadUtils2.postWithWhat(cameraContext.getCameraHandler(), () -> fastChangeSizeOnThread(onTorchStateListener, isUseHS), 100);
    }

    private void fastChangeSizeOnThread(TorchStateListener onTorchStateListener, boolean isUseHS) {
        if (!isOpened()) {
            Logger.e(tag, "fastChangeSizeTo1080p fail camera not opened");
            onTorchStateListener.onTorchChanged(false);
            return;
        }

        // The flag is stored before the hook is called, so the early check in
        // fastChangeSizeTo1080p compares later calls against the value requested here.
        cameraContext.getCameraParams().setUse1080p(isUseHS);
        fastChangeSizeTo1080pImpl(isUseHS, onTorchStateListener);
    }

    public boolean openCamera(Object newSurfaceTarget, String viewId, BaseXCamera xCamera) {
        Logger.i(tag, "openCamera");
        // The light utility is started before the open task is queued and is stopped again in
        // closeCamera.
        if (cameraContext.getCameraParams().isLightDetectEnabled()) {
            LightUtils.start(cameraContext.getAppContext());
        }
        return cameraContext.runOnCameraThread(() -> openCameraOnThread(viewId, newSurfaceTarget, xCamera));
    }

    private void openCameraOnThread(String viewId, Object newSurfaceTarget, BaseXCamera xCamera) {
        if (callback == null) {
            Logger.e(tag, "openCamera fail callback is null");
            return;
        }

        Logger.i(tag, "openCamera: runOnCameraThread state = %d", cameraContext.getCameraParams().getCameraState());
        // State 4 answers with a success result and state 3 answers with onOpenStarted. In both
        // cases a second open is not started.
        if (cameraContext.getCameraParams().getCameraState() == 4 ||
                cameraContext.getCameraParams().getCameraState() == 3) {
            Logger.i(tag, "openCamera success camera has opened or opening: " + cameraContext.getCameraParams().getCameraState());
            if (cameraContext.getCameraParams().getCameraState() == 4) {
                if (callback != null) {
                    callback.onOpenResult(0, 0, 0, viewId);
                }
            }

            if (cameraContext.getCameraParams().getCameraState() == 3) {
                if (callback != null) {
                    callback.onOpenStarted(viewId);
                }
            }
            return;
        }

        // While in state 1 the surface target and view id are handed to onWaitPreload rather than
        // opening directly.
        if (cameraContext.getCameraParams().getCameraState() == 1) {
            Logger.i("BaseCameraImpl", "openCamera current preloading");
            callback.onWaitPreload(newSurfaceTarget, viewId);
            return;
        }


        Logger.i("BaseCameraImpl", "openCamera, setCameraStateB4CloseUnusedCamera: %b", setCameraStateB4Close);
        boolean willPreLoad = false;
        // willPreLoad is true only in state 2 when no new surface target is given. In this branch
        // it must be read before setCameraState2(3) overwrites the state. In the else branch it is
        // read after closeUnusedCamera, so it sees the state that call leaves behind.
        if (setCameraStateB4Close) {
            willPreLoad = cameraContext.getCameraParams().getCameraState() == 2
                    && newSurfaceTarget == null;
            cameraContext.getCameraParams().setCameraState2(3);
            if (cameraContext.getCameraParams().getConfigInt("opt_safe_open", 1) == 1) {
                cameraContext.getCameraParams().setCloseUnusedCameraResult(XcameraManager.getInstance().closeUnusedCamera(xCamera));
            }
        } else {
            if (cameraContext.getCameraParams().getConfigInt("opt_safe_open", 1) == 1) {
                cameraContext.getCameraParams().setCloseUnusedCameraResult(XcameraManager.getInstance().closeUnusedCamera(xCamera));
            }
            willPreLoad = cameraContext.getCameraParams().getCameraState() == 2
                    && newSurfaceTarget == null;
        }

        if (callback != null) {
            Logger.i(tag, "openCamera start skipLoad:" + willPreLoad);
            // onCameraReady fires before the foreground check, so a caller can see onCameraReady
            // followed by a failed result 6 with phase 1.
            callback.onCameraReady();
        }

        if (!AppStatusManager.isForeground()) {
            Logger.e(tag, "openCamera fail in background");
            if(callback != null) {
                callback.onOpenResult(6, 1, 6, viewId);
            }
            return;
        }

        // The surface target is stored only once the app is known to be in the foreground, just
        // before the hook runs.
        cameraContext.setSurfaceTarget(newSurfaceTarget);
        openCameraInternal(viewId, willPreLoad);
    }

    /**
     * The camera facing from the config holder is passed as the id, and willPreLoad is passed as
     * the isPreload flag. Success reports 0 with phase 0, and errors report phase 2.
     */
    protected void openCameraInternal(String viewId, boolean willPreLoad) {
        Logger.i(tag, "openCameraInternal skipLoad:" + willPreLoad);
        openCameraImpl(cameraContext.getConfigHolder().getCameraFacing(), willPreLoad, new CameraOpenListener() {
            @Override
            public void onCameraOpened() {
                Logger.i(tag, "onCameraOpened");
                if (callback != null) {
                    callback.onOpenResult(0, 0, 0, viewId);
                }
            }

            @Override
            public void onCameraOpenError(int error) {
                Logger.e(tag, "onCameraOpenError " + error);
                // The surface texture is torn down before the error is reported. This happens even
                // when callback is null.
                cameraContext.getCameraThread().destroySurfaceTexture();
                if (callback != null) {
                    // failures while in background are reported with the background error code
                    if (!AppStatusManager.isForeground()) {
                        error = 6;
                    }
                    // The same error value is sent as both the first and the third argument. For
                    // example, error 3 in the foreground gives onOpenResult(3, 2, 3, viewId), and
                    // in the background it gives (6, 2, 6, viewId).
                    callback.onOpenResult(error, 2, error, viewId);
                }
            }
        });
    }


    public boolean closeCamera(String viewId) {
        if (cameraContext.getCameraParams().isLightDetectEnabled()) {
            LightUtils.stop();
        }

        // Returns false only when the camera thread is not ready. Otherwise, pending tasks with
        // code 100 are removed and the close runs synchronously on the caller's thread.
        if (!cameraContext.isCameraThreadReady()) {
            Logger.i(tag, "closeCamera fail thread not alive");
            return false;
        } else {
            Logger.i(tag, "closeCamera start on current thread");
            PddHandler handler = cameraContext.getCameraHandler();
            if (handler != null) {
                handler.removeMessages(100);
            }

        }

        // The latch is null here, and startTime is taken just before the call, so stage1 in the
        // timing log is only the time up to the method's first line.
        return closeCameraOnThread(null, viewId, SystemClock.elapsedRealtime());
    }

    /**
     * Every return path counts down a non-null latch, so a thread waiting on it is not left
     * blocked.
     */
    private boolean closeCameraOnThread(CountDownLatch latch, String viewId, long startTime) {
        long time1 = SystemClock.elapsedRealtime();
        if (callback == null) {
            Logger.e(tag, "closeCamera  callback is null");
            if (latch != null) {
                latch.countDown();
            }
            return false;
        }
        // getCameraHandler() is used here without the null check that closeCamera applies.
        cameraContext.getCameraHandler().removeMessages(100);
        Logger.i(tag, "closeCamera start on camera thread, state: %d",
                cameraContext.getCameraParams().getCameraState());
        // State 0 reports a finished close with -1 for the two later stages, because nothing was
        // released. State 5 reports onCloseRunning, and no second release is started.
        if (cameraContext.getCameraParams().getCameraState() == 0
                || cameraContext.getCameraParams().getCameraState() == 5) {
            Logger.i(tag, "closeCamera success camera has closed or closing" + cameraContext.getCameraParams().getCameraState());
            if (cameraContext.getCameraParams().getCameraState() == 0) {
                if (callback != null) {
                    callback.onCloseResult(0,
                            0,
                            time1 - startTime, -1, -1, viewId);
                }
            } else if (cameraContext.getCameraParams().getCameraState() == 5) {
                if (callback != null) {
                    callback.onCloseRunning(viewId);
                }
            }
            if (latch != null) {
                latch.countDown();
            }
            return true;
        }


        // The callback field is copied into a local so that the null check and the call use the
        // same reference; it is read again after the release.
        CameraCallback tempCallback = callback;
        if (tempCallback != null) {
            tempCallback.onCloseStarted();
        }
        // The surface texture is destroyed before the camera is released, and time2 is taken after
        // both, so stage2 covers onCloseStarted plus this teardown.
        cameraContext.getCameraThread().destroySurfaceTexture();

        long time2 = SystemClock.elapsedRealtime();
        releaseCameraImpl();
        long time3 = SystemClock.elapsedRealtime();
        // The latch is released as soon as releaseCameraImpl returns, before the final callback.
        if (latch != null) {
            latch.countDown();
        }
        Logger.i(tag, "closeCamera cost stage1:" + (time1 - startTime) + " stage2:" + (time2 - time1) + " stage3:" + (time3 - time2));
        Logger.i(tag, "closeCamera end on camera thread");


        tempCallback = callback;
        if (tempCallback != null) {
            // Stage durations come from elapsed realtime. For example, startTime 1000, time1 1002,
            // time2 1010 and time3 1050 report 2, 8 and 40 ms.
            tempCallback.onCloseResult(0,
                    0,
                    time1 - startTime, time2 - time1, time3 - time2, viewId);
        }

        return true;
    }

    /**
     * Runs on the calling thread with no state or thread check. It always tears down and releases,
     * then reports success through cameraContext.onCloseSuccess rather than through the callback's
     * onCloseResult.
     */
    public void closeCameraWhenError() {
        Logger.i(tag, "closeCameraWhenError begin");
        CameraCallback tempCallback = callback;
        if (tempCallback != null) {
            tempCallback.onCloseStarted();
        }
        cameraContext.getCameraThread().destroySurfaceTexture();
        releaseCameraImpl();
        cameraContext.onCloseSuccess(0, 0, 0, null);
        Logger.i(tag, "closeCameraWhenError end");
    }

    /**
     * Returns whatever runOnCameraThread reports; the outcome comes later through onSwitchSuccess
     * or onSwitchFailed.
     */
    public boolean switchCamera(Object newSurfaceTarget, String viewId) {
        Logger.i(tag, "switchCamera");
        return cameraContext.runOnCameraThread(() -> switchCameraOnThread(newSurfaceTarget, viewId));
    }


    private void switchCameraOnThread(Object newSurfaceTarget, String viewId) {
        if (callback == null) {
            Logger.e(tag, "switchCamera  callback is null");
            return;
        }

        // A switch is allowed only from state 4, the state isOpened accepts; any other state gives
        // failure code 1.
        if (cameraContext.getCameraParams().getCameraState() == 4) {
            doSwitchCamera(newSurfaceTarget, viewId);
        } else {
            Logger.e(tag, "switchCamera fail invalid status currentState: " + cameraContext.getCameraParams().getCameraState());
            if (callback != null) {
                callback.onSwitchFailed(1, viewId);
            }
        }
    }


    /**
     * Performs a full release followed by a new open on the camera thread, reporting both halves
     * through the same callback events that a plain close and open would use.
     */
    private void doSwitchCamera(Object newSurfaceTarget, final String viewId) {
        Logger.i(tag, "switchCameraInternal begin");
        // Drops queued focus, zoom, flash and capture tasks meant for the camera being released.
        cameraContext.getCameraHandler().removeMessages(100);
        cameraContext.getCameraParams().setDisplaySource("switch");

        if (callback != null) {
            Logger.i(tag, "switchCameraInternal closeCamera start");
            callback.onCloseStarted();
        }

        releaseCameraImpl();

        if (callback != null) {
            Logger.i(tag, "switchCameraInternal closeCamera end");
            // No timings are measured on this path, so all three stages are -1 and the view id is
            // null.
            callback.onCloseResult(0, 0, -1, -1, -1, null);
        }

        if (callback != null) {
            Logger.i(tag, "switchCameraInternal openCamera start");
            callback.onCameraReady();
        }
        cameraContext.setSurfaceTarget(newSurfaceTarget);
        // The new camera id is stored before openCameraImpl reads it back from the params. If
        // getSwitchCameraId returns -1, that value is stored and opened.
        cameraContext.setCameraId(getSwitchCameraId());

        // Unlike openCameraInternal, this passes the camera id rather than the configured facing,
        // and never marks the open as a preload. An open error gives failure code 2.
        openCameraImpl(cameraContext.getCameraParams().getCameraId(), false, new CameraOpenListener() {
            @Override
            public void onCameraOpened() {
                Logger.i(tag, "switchCameraInternal openCamera success");
                if (callback != null) {
                    callback.onSwitchSuccess(cameraContext.getCameraParams().getCameraId(), viewId);
                }
            }

            @Override
            public void onCameraOpenError(int error) {
                Logger.i(tag, "switchCameraInternal openCamera error:" + error);
                if (callback != null) {
                    callback.onSwitchFailed(2, viewId);
                }
            }
        });
    }

    /**
     * Maps the current id: back (0) becomes front (1), front (1) becomes back (0), and any other
     * id, such as 2, becomes -1.
     */
    protected int getSwitchCameraId() {
        int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (cameraContext.getCameraParams().getCameraId() != Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (cameraContext.getCameraParams().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else {
                cameraId = -1;
            }
        }

        Logger.i(tag, "getSwitchCameraId:" + cameraId);
        return cameraId;
    }


    public boolean isOpened() {
        return cameraContext.getCameraParams().getCameraState() == 4;
    }

    /**
     * Disposes the camera thread and the reporter, then records in XcameraManager whether the last
     * close succeeded.
     */
    public void dispose() {
        Logger.i(tag, "dispose");
        cameraContext.getCameraThread().dispose();
        // disposeSafely is used from API 18 onward, and plain dispose on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cameraContext.getReporter().disposeSafely();
        } else {
            cameraContext.getReporter().dispose();
        }
        // When the close did not succeed, an operation failure is reported with the current state,
        // and the dispose result is recorded as false.
        if (!cameraContext.getCameraParams().isCloseSuccess()) {
            CameraReporter.reportOperationFail(cameraContext.getCameraParams().getBusinessId(),
                    "finalDispose",
                    cameraContext.getCameraParams().getCameraState());
            XcameraManager.getInstance().setDisposeResult(cameraContext.getCameraParams().getXcameraId(), false);
        } else {
            XcameraManager.getInstance().setDisposeResult(cameraContext.getCameraParams().getXcameraId(), true);
        }
    }

    /**
     * The listener may be null. It gets true only when pauseCaptureImpl succeeds on the camera
     * thread with the camera open.
     */
    public void pauseCapture(TorchListener onTorchListener) {
        if (!cameraContext.isCameraThreadReady()) {
            Logger.w(tag, "pauseCapture fail thread not alive");
            if (onTorchListener != null) {
                onTorchListener.onTorchToggled(false);
            }
            return;
        }

        Logger.i(tag, "pauseCapture start in current thread");
        ThreadUtils2.postWithWhat(cameraContext.getCameraHandler(), () -> pauseCaptureOnThread(onTorchListener), 100);
    }

    /**
     * Calls the hook directly on the caller's thread, with no thread or state check and no result
     * reported.
     */
    public void pauseCaptureQuietly() {
        pauseCaptureImpl();
    }

    private void pauseCaptureOnThread(TorchListener onTorchListener) {
        if (!isOpened()) {
            Logger.e(tag, "pauseCapture fail camera not opened");
            if (onTorchListener != null) {
                onTorchListener.onTorchToggled(false);
            }
            return;
        }

        if (pauseCaptureImpl()) {
            Logger.i(tag, "pauseCaptureInternal success ");
            if (onTorchListener != null) {
                onTorchListener.onTorchToggled(true);
            }
        } else {
            Logger.i(tag, "pauseCaptureInternal fail: ");
            if (onTorchListener != null) {
                onTorchListener.onTorchToggled(false);
            }
        }
    }


    /**
     * Mirrors pauseCapture: the listener may be null, and it gets true only when startCaptureImpl
     * returns true while the camera is open.
     */
    public void startCapture(EnabledListener onStartListener) {
        if (!cameraContext.isCameraThreadReady()) {
            Logger.w(tag, "startCapture fail thread not alive");
            if (onStartListener != null) {
                onStartListener.onEnabledChanged(false);
            }
            return;
        }

        Logger.i(tag,"startCapture start in current thread");
        ThreadUtils2.postWithWhat(cameraContext.getCameraHandler(), () -> startCaptureOnThread(onStartListener), 100);
    }

    private void startCaptureOnThread(EnabledListener onStartListener) {
        if (!isOpened()) {
            Logger.e(tag, "startCapture fail camera not opened");
            if (onStartListener != null) {
                onStartListener.onEnabledChanged(false);
            }
            return;
        }


        if (startCaptureImpl()) {
            Logger.i(tag, "startCaptureInternal success ");
            if (onStartListener != null) {
                onStartListener.onEnabledChanged(true);
            }
        } else {
            Logger.i(tag, "startCaptureInternal fail: ");
            if (onStartListener != null) {
                onStartListener.onEnabledChanged(false);
            }
        }
    }

    /**
     * Returns false without queuing anything when the thread is not ready. Otherwise it returns
     * the result of runOnCameraThread, and the picture data arrives later through the listener.
     */
    public boolean takePicture(PreviewDataListener onPreviewDataListener) {
        if (!cameraContext.isCameraThreadReady()) {
            Logger.w(tag, "takePicture fail thread not alive");
            return false;
        }

        Logger.i(tag, "takePicture");
        return cameraContext.runOnCameraThread(() -> takePictureOnThread(onPreviewDataListener));
    }

    private void takePictureOnThread(PreviewDataListener onPreviewDataListener) {
        if (!isOpened()) {
            Logger.e(tag, "takePicture fail not opened");
            // When the camera is not open, the listener is still told its buffer is released, so
            // it is called without a null check and must be non-null.
            onPreviewDataListener.onBufferReleased();
            return;
        }

        takePictureImpl(onPreviewDataListener);
    }

    public int getZoomIndex() {
        return cameraContext.getCameraParams().getZoomIndex();
    }

    /**
     * Without a ready thread the request is logged and dropped, and no result is reported to the
     * caller.
     */
    public void setFlashMode(int flashMode) {
        if (!cameraContext.isCameraThreadReady()) {
            Logger.w(tag, "setFlashMode fail thread not alive");
            return;
        }

        Logger.i(tag, "setFlashMode：" + flashMode);
        ThreadUtils2.postWithWhat(cameraContext.getCameraHandler(), () -> setFlashModeOnThread(flashMode), 100);
    }

    private void setFlashModeOnThread(int flashMode) {
        if (!isOpened()) {
            Logger.e(tag, "setFlashMode fail camera not opened");
            return;
        }

        setFlashModeImpl(flashMode);
    }
}
