/*
 * Preloads the camera through a queued "preload" operation. When preload finishes, it reports the
 * result and starts any open that CameraOpener.onOpenWaitPreload deferred while preload was
 * running.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.AtomicOperationTool;

public class CameraPreloader extends CameraContext {

    public CameraPreloader(SessionState state) {
        this.session = state;
    }

    private void preloadInWork(String sessionId) {
        // A false return means no thread to run the preload, so the operation is ended here as
        // failed.
        if (!session.cameraImpl.preLoadCamera(sessionId, session.previewHolder.get())) {
            Logger.e(session.tag, "preLoadCamera fail no thread");
            session.controller.disposeCamera(sessionId, false, 0, true);
        }
    }

    public void preload() {
        String operationId = session.controller.getCameraParams().startCall("preload");
        Runnable runnable = () -> {
            preloadInWork(operationId);
        };
        AtomicOperationTool.Operation preloadOperation = new AtomicOperationTool.Operation(runnable, operationId, "preload");
        session.controller.addOperation(preloadOperation);
    }

    public void onPreloadStart() {
        Logger.i(session.tag, "onPreloadStart");
        session.controller.onStartPreload();
    }

    public void onPreloadFinish(int errorMode, String sessionId) {
        if (errorMode == 0) {
            Logger.i(session.tag, "onPreloadFinish success");
            session.controller.onPreloadSuccess();
            session.controller.disposeCamera(sessionId, true, 0, true);
        } else {
            Logger.i(session.tag, "onPreloadFinish fail:" + errorMode);
            session.controller.onPreloadFailed();
            session.controller.disposeCamera(sessionId, false, 0, true);
        }
        // getAndSet lets the deferred open start at most once per busy flag set. The stored
        // surface and id are cleared afterwards so a later finish cannot reuse them. If a close
        // cleared busy first, no open happens.
        if (session.deviceState.busy.getAndSet(false)) {
            Logger.i(session.tag, "onPreloadFinish now open camera");
            session.cameraImpl.openCamera(session.deviceState.surface, session.deviceState.sessionId, session.previewHolder.get());
            session.deviceState.sessionId = null;
            session.deviceState.surface = null;
        }
    }
}
