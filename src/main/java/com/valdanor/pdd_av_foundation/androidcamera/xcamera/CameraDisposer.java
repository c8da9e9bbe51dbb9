package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.AtomicOperationTool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;

/**
 * Dispose queues a close and then a final release as two ordered operations.
 */
public class CameraDisposer extends CameraCloser {

    public CameraDisposer(SessionState state) {
        super(state);
    }

    private void closeAfterAllOperationDone() {
        Logger.i(state.tag, "closeAfterAllOperationDone ");
        String operationId = state.controller.getSettings().newOperationId("close");
        Runnable runnable = () -> {
            closeOrFinish(operationId);
        };
        AtomicOperationTool.Operation closeOperation = new AtomicOperationTool.Operation(runnable, operationId, "close");
        state.controller.addOperation(closeOperation);
    }

    private void disposeAfterCloseDone() {
        Logger.i(state.tag, "disposeAfterCloseDone ");
        String operationId = state.controller.getSettings().newOperationId("finalDispose");
        Runnable runnable = () -> {
            finalDispose(operationId);
        };
        AtomicOperationTool.Operation finalDisposeOperation = new AtomicOperationTool.Operation(runnable, operationId, "finalDispose");
        state.controller.addOperation(finalDisposeOperation);
    }

    /**
     * Listeners are cleared last so the finishOperation above can still notify them.
     */
    private void finalDispose(String sessionId) {
        state.cameraImpl.releaseCameraImpl();
        state.controller.finishOperation(sessionId, true, 0, false);
        state.listenerManager.clearListeners();
    }

    private void closeOrFinish(String sessionId) {
        // When close is deferred, the operation is only marked done so the final dispose step can
        // follow.
        if (!state.controller.getSettings().isCloseDeferred()) {
            closeCameraInWork(sessionId);
        } else {
            state.controller.finishOperation(sessionId, true, 0, false);
        }
    }

    /**
     * The stack is logged to record who asked for dispose.
     */
    public void dispose() {
        Throwable throwable = new Throwable();
        Logger.i(state.tag, "dispose stack trace is ", throwable);
        closeAfterAllOperationDone();
        disposeAfterCloseDone();
        // The buffer pool is cleared right away, before the queued operations run.
        ByteBufferPool.getInstance().clear();
    }
}
