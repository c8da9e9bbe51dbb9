/*
 * Opens the camera, with or without a caller-supplied surface. It first checks synchronously that
 * the app is in foreground and the camera thread is ready, reporting error 6 or 8 to the listener
 * if not. It then queues an "open" operation whose runnable calls cameraImpl.openCamera. The
 * callbacks defer an open until preload ends and retry or switch camera API on failure. They also
 * close and reopen after device errors. Progress is tracked in session.deviceState, which
 * CameraPreloader and CameraCloser also read and reset.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.AtomicOperationTool;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;

public class CameraOpener extends CameraApiSelector {

    /**
     * Both flags are read once per instance from AB tests and default to false. The first skips
     * retries and API switches after a failed open in background. The second suppresses the error
     * callback for an open requested in background.
     */
    private boolean noRetryAndSwitchInBackground = AbTest.isTrue("no_retry_and_switch_in_back_748", false);
    private boolean noOpenErrorCbInBackground = AbTest.isTrue("no_open_error_cb_in_back_751", false);

    public CameraOpener(SessionState state) {
        super(state);
    }

    /**
     * started is cleared before each attempt. A false return from openCamera means no thread to
     * run it, so the operation is ended as failed with code 8.
     */
    private void openCameraInWork(String sessionId) {
        session.deviceState.started.set(false);
        session.controller.getCameraParams().setDisplaySource("outter");
        if (!session.cameraImpl.openCamera(null, sessionId, session.previewHolder.get())) {
            Logger.e(session.tag, "openCamera fail no thread");
            session.controller.disposeCamera(sessionId, false, 8, true);
        }
    }

    private void openWithSurfaceInWork(Object surface, String sessionId) {
        session.deviceState.started.set(false);
        session.controller.getCameraParams().setDisplaySource("outter");
        if (!session.cameraImpl.openCamera(surface, sessionId, session.previewHolder.get())) {
            Logger.e(session.tag, "openCamera fail no thread");
            session.controller.disposeCamera(sessionId, false, 8, true);
        }
    }

    private void runOpenWithSurface(Object paramSurface, String sessionId) {
        openWithSurfaceInWork(paramSurface, sessionId);
    }

    private void runOpen(String sessionId) {
        openCameraInWork(sessionId);
    }

    /**
     * Fails fast before queueing. In background it reports 6 unless noOpenErrorCbInBackground is
     * set, and without a ready camera thread it reports 8. Otherwise an "open" operation carrying
     * the listener is queued under a fresh operation id.
     */
    public void open(final CameraOpenListener cameraListener) {
        if (!AppStatusManager.isAppForeground()) {
            Logger.e(session.tag, "openCamera fail in background, ab: %b", noOpenErrorCbInBackground);
            if (cameraListener != null && !noOpenErrorCbInBackground) {
                cameraListener.onCameraOpenError(6);
            }
            return;
        }

        if (!session.controller.isCameraThreadReady()) {
            Logger.e(session.tag, "openCamera fail no thread");
            if (cameraListener != null) {
                cameraListener.onCameraOpenError(8);
            }
            return;
        }

        Logger.i(session.tag, "openCamera cameraOpenListener = " + cameraListener);

        String operationId = session.controller.getCameraParams().startCall("open");

        Runnable runnable = () -> {
            runOpen(operationId);
        };

        AtomicOperationTool.Operation openOperation = new AtomicOperationTool.Operation(runnable, operationId, "open");
        openOperation.openListener = cameraListener;
        session.controller.addOperation(openOperation);
    }

    /**
     * Same checks and queueing as open, except the surface is captured by the runnable and handed
     * to cameraImpl.openCamera instead of null.
     */
    public void openWithSurface(final Object paramSurface, final CameraOpenListener cameraListener) {
        if (!AppStatusManager.isAppForeground()) {
            Logger.e(session.tag, "openCamera fail in background, ab: %b", noOpenErrorCbInBackground);
            if (cameraListener != null && !noOpenErrorCbInBackground) {
                cameraListener.onCameraOpenError(6);
            }
            return;
        }

        if (!session.controller.isCameraThreadReady()) {
            Logger.e(session.tag, "openCamera fail no thread");
            if (cameraListener != null) {
                cameraListener.onCameraOpenError(8);
            }
            return;
        }

        Logger.i(session.tag, "openCamera surface = " + paramSurface + " cameraOpenListener = " + cameraListener);

        String operationId = session.controller.getCameraParams().startCall("open");

        Runnable openRunnable = () -> {
            runOpenWithSurface(paramSurface, operationId);
        };

        AtomicOperationTool.Operation openOperation = new AtomicOperationTool.Operation(openRunnable, operationId, "open");
        openOperation.openListener = cameraListener;
        session.controller.addOperation(openOperation);
    }


    public void initCameraImpl() {
        Logger.i(session.tag, "onStartOpen");
        // Passes true only while switchToken is zero, that is, when no retry or API switch has
        // been counted for this open.
        session.controller.onStartOpen(session.deviceState.switchToken.get() == 0);
    }


    /**
     * Defers the open until preload ends. busy and the stored surface and operation id are
     * consumed by CameraPreloader.onPreloadFinish, which opens with them and then clears both
     * fields.
     */
    public void onOpenWaitPreload(Object surface, String sessionId) {
        Logger.i(session.tag, "onOpenWaitPreload surface:" + surface + " operationId:" + sessionId);
        session.deviceState.busy.set(true);
        session.deviceState.sessionId = sessionId;
        session.deviceState.surface = surface;
    }

    /**
     * On success, the count left in switchToken after deviceState.reset is handed to onOpenSuccess
     * and zeroed. stopped is also cleared, so a later failure gets its own same-API retry. Every
     * failure is first reported as non-final with -1, then it either retries or is reported as
     * final with the retry count.
     */
    public void onOpenFinish(int errorMode, int errorCode, int errorSubCode, String sessionId) {
        if (errorMode == 0) {
            session.deviceState.reset();
            Logger.i(session.tag, "onOpenFinish success");
            session.controller.onOpenSuccess(session.deviceState.switchToken.getAndSet(0), sessionId);
            session.controller.disposeCamera(sessionId, true, 0, false);
            session.deviceState.stopped.set(false);
        } else {
            Logger.i(session.tag, "onOpenFinish error: " + errorMode
                    + " reportErrorCode:" + errorCode
                    + " reportErrorSubCode:" + errorSubCode
            );
            session.controller.onOpenFailed(errorMode, errorCode, errorSubCode, -1, false);
            // In background with the AB flag on, the final failure is reported at once with the
            // current count, skipping the retry ladder below.
            if (noRetryAndSwitchInBackground && !AppStatusManager.isAppForeground()) {
                Logger.i(session.tag, "in background no retry and switch");
                // only report final error
                session.controller.onOpenFailed(errorMode, errorCode, errorSubCode, session.deviceState.switchToken.getAndSet(0), true);
                session.controller.disposeCamera(sessionId, false, errorMode, false);
                return;
            }
            // stopped.getAndSet(true) lets only the first failure since stopped was cleared reopen
            // with the same API, and later failures try switchToCamera1, then switchToCamera2.
            // Example: the open fails, stopped is false, so the token goes to 1 and it reopens. It
            // fails again, switchToCamera1 returns true, so the token goes to 2. It fails a third
            // time with both switches false, so onOpenFailed gets 2 as final.
            if (session.controller.getCameraParams().isOpening() && !session.deviceState.stopped.getAndSet(true)) {
                session.deviceState.switchToken.getAndIncrement();
                Logger.i(session.tag, "onOpenFinish error now reopen camera");
                // The reopen calls cameraImpl directly, without the operation queue, using the
                // controller's surface target, the same operation id and no preview holder.
                session.cameraImpl.openCamera(session.controller.getSurfaceTarget(), sessionId, null);
            } else if (session.controller.getCameraParams().isOpening() && switchToCamera1()) {
                session.deviceState.switchToken.getAndIncrement();
                session.cameraImpl.openCamera(session.controller.getSurfaceTarget(), sessionId, null);
            } else if (session.controller.getCameraParams().isOpening() && switchToCamera2()) {
                session.deviceState.switchToken.getAndIncrement();
                session.cameraImpl.openCamera(session.controller.getSurfaceTarget(), sessionId, null);
            } else {
                Logger.i(session.tag, "can not switch camera");
                // report final error.
                session.controller.onOpenFailed(errorMode, errorCode, errorSubCode, session.deviceState.switchToken.getAndSet(0), true);
                session.controller.disposeCamera(sessionId, false, errorMode, false);
            }

        }
    }


    public void onOpening(String sessionId) {
        Logger.i(session.tag, "onOpening");
    }


    /**
     * Acts only when config opt_camera2_error_retry is 1, the API level is 4 or 2, and cameraHash
     * equals the hash of the current cameraImpl, so errors tagged with another instance are
     * ignored. It may close the device, and it reopens with no operation id only in foreground
     * while params still report opening.
     */
    public void onCameraError(int cameraType, int error, int extra, boolean needCloseCamera, boolean needReOpenCamera, int cameraHash) {
        Logger.w(session.tag,
                "onCameraError"
                        + " cameraHash:" + cameraHash
                        + " cameraType:" + cameraType
                        + " errorCode:" + error
                        + " errorSubCode:" + extra
                        + " needCloseCamera:" + needCloseCamera
                        + " needReOpenCamera:" + needReOpenCamera
        );

        if (session.controller.getCameraParams().getConfigInt("opt_camera2_error_retry", 1) == 1
                && (session.controller.getCameraParams().getCameraApiLevel() == 4 || session.controller.getCameraParams().getCameraApiLevel() == 2)
                && NullSafeOps.safeObjectHashCode(session.cameraImpl) == cameraHash) {
            if (needCloseCamera) {
                Logger.i(session.tag, "onCameraError now close camera");
                session.controller.getCameraParams().setDisplaySource("error");
                session.cameraImpl.closeCameraWhenError();
            }
            if (needReOpenCamera && AppStatusManager.isAppForeground() && session.controller.getCameraParams().isOpening()) {
                Logger.i(session.tag, "onCameraError now reopen camera");
                session.controller.getCameraParams().setDisplaySource("retry");
                session.cameraImpl.openCamera(session.controller.getSurfaceTarget(), null, null);
            }
        }
    }

}
