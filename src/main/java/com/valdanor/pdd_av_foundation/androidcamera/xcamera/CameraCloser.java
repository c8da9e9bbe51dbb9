/*
 * Closes the camera through the session's operation queue and handles the close callbacks.
 * closeCamera and autoCloseCamera each get an operation id from startCall("close") and queue an
 * operation whose runnable later runs closeCameraInWork or autoCloseCameraInWork with that id. The
 * auto variant carries a close listener and is marked runImmediately. onStartClose, onClosing and
 * onCloseFinish pass close progress on to the controller, and onCloseFinish resets the shared
 * deviceState whether the close succeeded or failed.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.AtomicOperationTool;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class CameraCloser extends CameraContext {

    public CameraCloser(SessionState state) {
        this.session = state;
    }

    /**
     * Clearing busy means a pending open stored by CameraOpener.onOpenWaitPreload is not started
     * when preload ends, because CameraPreloader only opens if it can flip busy from true to
     * false.
     */
    private void autoCloseCameraInWork(String sessionId) {
        session.deviceState.busy.set(false);
        session.controller.getCameraParams().setDisplaySource("auto");
        // A false return is taken as no thread to run the close, so the operation is ended here as
        // failed through disposeCamera instead of waiting for onCloseFinish.
        if (!session.cameraImpl.closeCamera(sessionId)) {
            Logger.e(session.tag, "autoCloseCamera fail no thread");
            session.controller.disposeCamera(sessionId, false, 0, true);
        }
        // Zeroing switchToken drops any open-retry count left by CameraOpener.
        session.deviceState.released.set(false);
        session.deviceState.switchToken.set(0);
    }

    private void runAutoClose(String sessionId) {
        autoCloseCameraInWork(sessionId);
    }

    private void runCloseCamera(String sessionId) {
        closeCameraInWork(sessionId);
    }


    public void closeCamera() {
        if (!session.controller.isCameraThreadReady()) {
            Logger.e(session.tag, "closeCamera fail no thread");
            return;
        }
        String operationId = session.controller.getCameraParams().startCall("close");
        Runnable runnable = () -> {
            runCloseCamera(operationId);
        };
        AtomicOperationTool.Operation closeOperation = new AtomicOperationTool.Operation(runnable, operationId, "close");
        session.controller.addOperation(closeOperation);
    }

    /**
     * Unlike closeCamera, a missing camera thread still calls the listener's onCameraClosed, so a
     * caller waiting on it gets an answer. Otherwise the listener rides on the queued operation.
     */
    public void autoCloseCamera(final CameraClosedListener cameraCloseListener) {
        if (!session.controller.isCameraThreadReady()) {
            Logger.e(session.tag, "autoCloseCamera fail no thread");
            if (cameraCloseListener != null) {
                cameraCloseListener.onCameraClosed();
            }
            return;
        }
        Logger.i(session.tag, "autoCloseCamera cameraCloseListener = " + cameraCloseListener);
        String operationId = session.controller.getCameraParams().startCall("close");
        Runnable runnable = () -> {
            runAutoClose(operationId);
        };
        AtomicOperationTool.Operation closeOperation = new AtomicOperationTool.Operation(runnable, operationId, "close");
        closeOperation.closeListener = cameraCloseListener;
        closeOperation.runImmediately = true;
        session.controller.addOperation(closeOperation);
    }


    public void closeCameraInWork(String sessionId) {
        session.deviceState.busy.set(false);
        // A close whose recorded reason is "monitor" keeps the display source already set. Any
        // other reason labels it "outter".
        if (!NullSafeOps.safeStringEquals("monitor", session.controller.getCameraParams().getCloseReason())) {
            session.controller.getCameraParams().setDisplaySource("outter");
        }
        if (!session.cameraImpl.closeCamera(sessionId)) {
            Logger.e(session.tag, "closeCamera fail no thread");
            session.controller.disposeCamera(sessionId, false, 0, true);
        }
        session.deviceState.released.set(false);
        session.deviceState.switchToken.set(0);
    }

    public void onStartClose() {
        Logger.i(session.tag, "onStartClose");
        session.controller.onStartClose();
    }

    public void onClosing(String sessionId) {
        Logger.i(session.tag, "onClosing");
        session.controller.disposeCamera(sessionId, false, 0, false);
    }

    /**
     * errorMode 0 means success. The three costs are narrowed from long to int before they are
     * passed on. Both paths call disposeCamera first, then reset deviceState and dispatch listener
     * event 11.
     */
    public void onCloseFinish(int errorMode, int subErrorMode, long firstCost, long secondCost, long thirdCost, String sessionId) {
        if (errorMode == 0) {
            Logger.i(session.tag, "onCloseFinish success");
            session.controller.onCloseSuccess((int) firstCost, (int) secondCost, (int) thirdCost, sessionId);
            session.controller.disposeCamera(sessionId, true, 0, false);
            session.listenerManager.onStateChanged(4, 0);
        } else {
            Logger.i(session.tag, "onCloseFinish fail errorCode:" + errorMode + " errorSubCode:" + subErrorMode);
            session.controller.onCloseFailed(errorMode, subErrorMode);
            session.controller.disposeCamera(sessionId, false, 0, false);
        }
        session.deviceState.reset();
        session.listenerManager.dispatchListener(11, true, 0, false);
    }
}
