package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.AtomicOperationTool;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

/**
 * Queues close operations on the controller and handles the close callbacks from the camera
 * implementation.
 */
public class CameraCloser extends CameraContext {

    public CameraCloser(SessionState state) {
        this.state = state;
    }

    /**
     * The reason "auto" marks a close started through autoCloseCamera.
     */
    private void autoCloseCameraInWork(String sessionId) {
        state.deviceState.busy.set(false);
        state.controller.getSettings().setReason("auto");
        // If no camera thread accepts the task, the operation is finished as failed here, because
        // no close callback will ever arrive.
        if (!state.cameraImpl.postCloseTask(sessionId)) {
            Logger.e(state.tag, "autoCloseCamera fail no thread");
            state.controller.finishOperation(sessionId, false, 0, true);
        }
        // The flags are reset even when posting failed.
        state.deviceState.released.set(false);
        state.deviceState.switchToken.set(0);
    }

    private void runAutoClose(String sessionId) {
        autoCloseCameraInWork(sessionId);
    }

    private void runCloseCamera(String sessionId) {
        closeCameraInWork(sessionId);
    }


    public void closeCamera() {
        if (!state.controller.isCameraThreadAlive()) {
            Logger.e(state.tag, "closeCamera fail no thread");
            return;
        }
        String operationId = state.controller.getSettings().newOperationId("close");
        Runnable runnable = () -> {
            runCloseCamera(operationId);
        };
        AtomicOperationTool.Operation closeOperation = new AtomicOperationTool.Operation(runnable, operationId, "close");
        state.controller.addOperation(closeOperation);
    }

    /**
     * Without a camera thread the listener is still called, so callers waiting for a close are not
     * left hanging.
     */
    public void autoCloseCamera(final CameraClosedListener cameraCloseListener) {
        if (!state.controller.isCameraThreadAlive()) {
            Logger.e(state.tag, "autoCloseCamera fail no thread");
            if (cameraCloseListener != null) {
                cameraCloseListener.onCameraClosed();
            }
            return;
        }
        Logger.i(state.tag, "autoCloseCamera cameraCloseListener = " + cameraCloseListener);
        String operationId = state.controller.getSettings().newOperationId("close");
        Runnable runnable = () -> {
            runAutoClose(operationId);
        };
        AtomicOperationTool.Operation closeOperation = new AtomicOperationTool.Operation(runnable, operationId, "close");
        closeOperation.closeListener = cameraCloseListener;
        // The flag is set on this operation only; plain closeCamera does not set it.
        closeOperation.runImmediately = true;
        state.controller.addOperation(closeOperation);
    }


    public void closeCameraInWork(String sessionId) {
        state.deviceState.busy.set(false);
        // A close from the "monitor" caller keeps the reason already set; every other caller is
        // tagged "outter".
        if (!NullSafeOps.safeStringEquals("monitor", state.controller.getSettings().getCallerTag())) {
            state.controller.getSettings().setReason("outter");
        }
        if (!state.cameraImpl.postCloseTask(sessionId)) {
            Logger.e(state.tag, "closeCamera fail no thread");
            state.controller.finishOperation(sessionId, false, 0, true);
        }
        state.deviceState.released.set(false);
        state.deviceState.switchToken.set(0);
    }

    public void onStartClose() {
        Logger.i(state.tag, "onStartClose");
        state.controller.notifyCloseStart();
    }

    /**
     * Ends the operation as not successful at the closing stage; the final result comes from
     * onCloseFinish.
     */
    public void onClosing(String sessionId) {
        Logger.i(state.tag, "onClosing");
        state.controller.finishOperation(sessionId, false, 0, false);
    }

    /**
     * errorMode 0 means success; either way the device state is reset and listener event 11 is
     * sent afterwards.
     */
    public void onCloseFinish(int errorMode, int subErrorMode, long firstCost, long secondCost, long thirdCost, String sessionId) {
        if (errorMode == 0) {
            Logger.i(state.tag, "onCloseFinish success");
            state.controller.recordCloseStats((int) firstCost, (int) secondCost, (int) thirdCost, sessionId);
            state.controller.finishOperation(sessionId, true, 0, false);
            state.listenerManager.notifyPreviewFps(4, 0);
        } else {
            Logger.i(state.tag, "onCloseFinish fail errorCode:" + errorMode + " errorSubCode:" + subErrorMode);
            state.controller.recordError(errorMode, subErrorMode);
            state.controller.finishOperation(sessionId, false, 0, false);
        }
        state.deviceState.reset();
        state.listenerManager.dispatchListener(11, true, 0, false);
    }
}
