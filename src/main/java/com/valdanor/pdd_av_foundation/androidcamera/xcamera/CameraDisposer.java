/*
 * Tears the session down by queueing a "close" operation and then a "finalDispose" operation. It
 * also clears the shared ByteBufferPool at once, outside either operation. The close step closes
 * the device unless the camera params ask to keep it open. The final step releases the camera
 * implementation, ends its operation as a success and clears all session listeners.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.AtomicOperationTool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;

public class CameraDisposer extends CameraCloser {

    public CameraDisposer(SessionState state) {
        super(state);
    }

    private void closeAfterAllOperationDone() {
        Logger.i(session.tag, "closeAfterAllOperationDone ");
        String operationId = session.controller.getCameraParams().startCall("close");
        Runnable runnable = () -> {
            closeOrFinish(operationId);
        };
        AtomicOperationTool.Operation closeOperation = new AtomicOperationTool.Operation(runnable, operationId, "close");
        session.controller.addOperation(closeOperation);
    }

    private void disposeAfterCloseDone() {
        Logger.i(session.tag, "disposeAfterCloseDone ");
        String operationId = session.controller.getCameraParams().startCall("finalDispose");
        Runnable runnable = () -> {
            finalDispose(operationId);
        };
        AtomicOperationTool.Operation finalDisposeOperation = new AtomicOperationTool.Operation(runnable, operationId, "finalDispose");
        session.controller.addOperation(finalDisposeOperation);
    }

    private void finalDispose(String sessionId) {
        session.cameraImpl.releaseCameraImpl();
        session.controller.disposeCamera(sessionId, true, 0, false);
        session.listenerManager.clearListeners();
    }

    /**
     * When shouldKeepCameraOpen is true the device stays open, and the close operation is simply
     * ended as a success through disposeCamera.
     */
    private void closeOrFinish(String sessionId) {
        if (!session.controller.getCameraParams().shouldKeepCameraOpen()) {
            closeCameraInWork(sessionId);
        } else {
            session.controller.disposeCamera(sessionId, true, 0, false);
        }
    }

    public void dispose() {
        // The Throwable is never thrown. It only lets the log line carry the caller's stack.
        Throwable throwable = new Throwable();
        Logger.i(session.tag, "dispose stack trace is ", throwable);
        closeAfterAllOperationDone();
        disposeAfterCloseDone();
        ByteBufferPool.getInstance().clear();
    }
}
