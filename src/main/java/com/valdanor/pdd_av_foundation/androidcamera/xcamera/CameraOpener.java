package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.AtomicOperationTool;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;

/**
 * Opens the camera through queued operations and on failure retries, then switches between Camera1
 * and Camera2.
 */
public class CameraOpener extends CameraApiSelector {

    private boolean noRetryAndSwitchInBackground = AbTest.isTrue("no_retry_and_switch_in_back_748", false);
    private boolean noOpenErrorCbInBackground = AbTest.isTrue("no_open_error_cb_in_back_751", false);

    public CameraOpener(SessionState state) {
        super(state);
    }

    private void openCameraInWork(String sessionId) {
        state.deviceState.started.set(false);
        state.controller.getSettings().setReason("outter");
        if (!state.cameraImpl.openCamera(null, sessionId, state.previewHolder.get())) {
            Logger.e(state.tag, "openCamera fail no thread");
            state.controller.finishOperation(sessionId, false, 8, true);
        }
    }

    private void openWithSurfaceInWork(Object surface, String sessionId) {
        state.deviceState.started.set(false);
        state.controller.getSettings().setReason("outter");
        if (!state.cameraImpl.openCamera(surface, sessionId, state.previewHolder.get())) {
            Logger.e(state.tag, "openCamera fail no thread");
            state.controller.finishOperation(sessionId, false, 8, true);
        }
    }

    private void runOpenWithSurface(Object paramSurface, String sessionId) {
        openWithSurfaceInWork(paramSurface, sessionId);
    }

    private void runOpen(String sessionId) {
        openCameraInWork(sessionId);
    }

    public void open(final CameraOpenListener cameraListener) {
        // Opening in the background fails with error 6; the A/B flag can suppress that callback.
        if (!AppStatusManager.isAppForeground()) {
            Logger.e(state.tag, "openCamera fail in background, ab: %b", noOpenErrorCbInBackground);
            if (cameraListener != null && !noOpenErrorCbInBackground) {
                cameraListener.onCameraOpenError(6);
            }
            return;
        }

        // Error 8 is used when no camera thread is alive, matching the failure code in
        // openCameraInWork.
        if (!state.controller.isCameraThreadAlive()) {
            Logger.e(state.tag, "openCamera fail no thread");
            if (cameraListener != null) {
                cameraListener.onCameraOpenError(8);
            }
            return;
        }

        Logger.i(state.tag, "openCamera cameraOpenListener = " + cameraListener);

        String operationId = state.controller.getSettings().newOperationId("open");

        Runnable runnable = () -> {
            runOpen(operationId);
        };

        AtomicOperationTool.Operation openOperation = new AtomicOperationTool.Operation(runnable, operationId, "open");
        openOperation.openListener = cameraListener;
        state.controller.addOperation(openOperation);
    }

    public void openWithSurface(final Object paramSurface, final CameraOpenListener cameraListener) {
        if (!AppStatusManager.isAppForeground()) {
            Logger.e(state.tag, "openCamera fail in background, ab: %b", noOpenErrorCbInBackground);
            if (cameraListener != null && !noOpenErrorCbInBackground) {
                cameraListener.onCameraOpenError(6);
            }
            return;
        }

        if (!state.controller.isCameraThreadAlive()) {
            Logger.e(state.tag, "openCamera fail no thread");
            if (cameraListener != null) {
                cameraListener.onCameraOpenError(8);
            }
            return;
        }

        Logger.i(state.tag, "openCamera surface = " + paramSurface + " cameraOpenListener = " + cameraListener);

        String operationId = state.controller.getSettings().newOperationId("open");

        Runnable openRunnable = () -> {
            runOpenWithSurface(paramSurface, operationId);
        };

        AtomicOperationTool.Operation openOperation = new AtomicOperationTool.Operation(openRunnable, operationId, "open");
        openOperation.openListener = cameraListener;
        state.controller.addOperation(openOperation);
    }


    public void initCameraImpl() {
        Logger.i(state.tag, "onStartOpen");
        // Passes true only for a first attempt, when no retry or API switch has been counted yet.
        state.controller.notifyOpenStart(state.deviceState.switchToken.get() == 0);
    }


    /**
     * Stores the request so onPreloadFinish can start the open once the preload is done.
     */
    public void onOpenWaitPreload(Object surface, String sessionId) {
        Logger.i(state.tag, "onOpenWaitPreload surface:" + surface + " operationId:" + sessionId);
        state.deviceState.busy.set(true);
        state.deviceState.sessionId = sessionId;
        state.deviceState.surface = surface;
    }

    /**
     * On failure the order is: one plain reopen (guarded by the stopped flag), then a switch to
     * Camera1, then to Camera2, and each step adds one to switchToken; the final error is reported
     * with the attempt count and the token is reset to 0.
     */
    public void onOpenFinish(int errorMode, int errorCode, int errorSubCode, String sessionId) {
        if (errorMode == 0) {
            state.deviceState.reset();
            Logger.i(state.tag, "onOpenFinish success");
            // The attempt count is read and reset to 0 in one step, so the next open starts
            // counting from zero.
            state.controller.recordOpenSuccess(state.deviceState.switchToken.getAndSet(0), sessionId);
            state.controller.finishOperation(sessionId, true, 0, false);
            state.deviceState.stopped.set(false);
        } else {
            Logger.i(state.tag, "onOpenFinish error: " + errorMode
                    + " reportErrorCode:" + errorCode
                    + " reportErrorSubCode:" + errorSubCode
            );
            state.controller.recordOpenError(errorMode, errorCode, errorSubCode, -1, false);
            if (noRetryAndSwitchInBackground && !AppStatusManager.isAppForeground()) {
                Logger.i(state.tag, "in background no retry and switch");
                // only report final error
                state.controller.recordOpenError(errorMode, errorCode, errorSubCode, state.deviceState.switchToken.getAndSet(0), true);
                state.controller.finishOperation(sessionId, false, errorMode, false);
                return;
            }
            // getAndSet makes the plain reopen happen at most once until a successful open clears
            // stopped.
            if (state.controller.getSettings().canRetryOpen() && !state.deviceState.stopped.getAndSet(true)) {
                state.deviceState.switchToken.getAndIncrement();
                Logger.i(state.tag, "onOpenFinish error now reopen camera");
                state.cameraImpl.openCamera(state.controller.getPendingSurface(), sessionId, null);
            } else if (state.controller.getSettings().canRetryOpen() && switchToCamera1()) {
                state.deviceState.switchToken.getAndIncrement();
                state.cameraImpl.openCamera(state.controller.getPendingSurface(), sessionId, null);
            } else if (state.controller.getSettings().canRetryOpen() && switchToCamera2()) {
                state.deviceState.switchToken.getAndIncrement();
                state.cameraImpl.openCamera(state.controller.getPendingSurface(), sessionId, null);
            } else {
                Logger.i(state.tag, "can not switch camera");
                // report final error.
                state.controller.recordOpenError(errorMode, errorCode, errorSubCode, state.deviceState.switchToken.getAndSet(0), true);
                state.controller.finishOperation(sessionId, false, errorMode, false);
            }

        }
    }


    public void onOpening(String sessionId) {
        Logger.i(state.tag, "onOpening");
    }


    public void onCameraError(int cameraType, int error, int extra, boolean needCloseCamera, boolean needReOpenCamera, int cameraHash) {
        Logger.w(state.tag,
                "onCameraError"
                        + " cameraHash:" + cameraHash
                        + " cameraType:" + cameraType
                        + " errorCode:" + error
                        + " errorSubCode:" + extra
                        + " needCloseCamera:" + needCloseCamera
                        + " needReOpenCamera:" + needReOpenCamera
        );

        // Acts only when enabled, for API levels 2 or 4, and only if the error came from the
        // current camera implementation, so that errors from a stale instance are ignored.
        if (state.controller.getSettings().getIntConfig("opt_camera2_error_retry", 1) == 1
                && (state.controller.getSettings().getCameraApiLevel() == 4 || state.controller.getSettings().getCameraApiLevel() == 2)
                && NullSafeOps.safeObjectHashCode(state.cameraImpl) == cameraHash) {
            if (needCloseCamera) {
                Logger.i(state.tag, "onCameraError now close camera");
                state.controller.getSettings().setReason("error");
                state.cameraImpl.closeCameraNow();
            }
            if (needReOpenCamera && AppStatusManager.isAppForeground() && state.controller.getSettings().canRetryOpen()) {
                Logger.i(state.tag, "onCameraError now reopen camera");
                state.controller.getSettings().setReason("retry");
                // A reopen after an error has no operation id, so no queued operation is finished
                // by it.
                state.cameraImpl.openCamera(state.controller.getPendingSurface(), null, null);
            }
        }
    }

}
