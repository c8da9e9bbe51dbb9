package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.AtomicOperationTool;

/**
 * Queues preload operations and, when a preload ends, runs an open that arrived while it was in
 * progress.
 */
public class CameraPreloader extends CameraContext {

    public CameraPreloader(SessionState state) {
        this.state = state;
    }

    private void preloadInWork(String sessionId) {
        if (!state.cameraImpl.preloadCamera(sessionId, state.previewHolder.get())) {
            Logger.e(state.tag, "preLoadCamera fail no thread");
            state.controller.finishOperation(sessionId, false, 0, true);
        }
    }

    public void preload() {
        String operationId = state.controller.getSettings().newOperationId("preload");
        Runnable runnable = () -> {
            preloadInWork(operationId);
        };
        AtomicOperationTool.Operation preloadOperation = new AtomicOperationTool.Operation(runnable, operationId, "preload");
        state.controller.addOperation(preloadOperation);
    }

    public void onPreloadStart() {
        Logger.i(state.tag, "onPreloadStart");
        state.controller.notifyPreloadStart();
    }

    public void onPreloadFinish(int errorMode, String sessionId) {
        if (errorMode == 0) {
            Logger.i(state.tag, "onPreloadFinish success");
            state.controller.onPreloadSuccess();
            // The last argument is true, as on the "no thread" failure paths.
            state.controller.finishOperation(sessionId, true, 0, true);
        } else {
            Logger.i(state.tag, "onPreloadFinish fail:" + errorMode);
            state.controller.onPreloadFail();
            state.controller.finishOperation(sessionId, false, 0, true);
        }
        // busy is cleared atomically so the open that was waiting on the preload starts only once,
        // whether or not the preload succeeded.
        if (state.deviceState.busy.getAndSet(false)) {
            Logger.i(state.tag, "onPreloadFinish now open camera");
            state.cameraImpl.openCamera(state.deviceState.surface, state.deviceState.sessionId, state.previewHolder.get());
            state.deviceState.sessionId = null;
            state.deviceState.surface = null;
        }
    }
}
