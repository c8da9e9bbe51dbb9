/*
 * Runs a camera switch. switchCamera checks the camera thread, takes an intent from the camera
 * params and queues an operation that asks the camera implementation to switch. The result comes
 * back through onCameraSwitched or onCameraSwitchError, which report to the controller and usually
 * end the call with disposeCamera under the same intent.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.AtomicOperationTool;

public class CameraSwitchHandler extends CameraContext {

    public CameraSwitchHandler(SessionState session) {
        this.session = session;
    }

    private void switchCameraInThread(final Object newSurface, final String intent) {
        boolean executed = session.cameraImpl.switchCamera(newSurface, intent);
        // A false return is logged as "no thread" and the call ends as failure code 1; this is the
        // only disposeCamera call here whose last argument is true.
        if (!executed) {
            Logger.e(session.tag, "switchCamera fail no thread");
            session.controller.disposeCamera(intent, false, 1, true);
        }

    }

    private void runSwitch(final Object newSurface, final String intent){
        switchCameraInThread(newSurface, intent);
    }

    public void switchCamera(final Object newSurface, final CameraSwitchListener cameraSwitchListener) {
        // When the thread is not ready, nothing is queued and the listener, if there is one, gets
        // error 1 at once.
        if (!session.controller.isCameraThreadReady()) {
            Logger.e(session.tag, "switchCamera fail no thread ");
            if (cameraSwitchListener != null) {
                cameraSwitchListener.onCameraSwitchError(1);
            }
            return;
        }
        Logger.i(session.tag, "switchCamera surface = " + newSurface
                + " cameraSwitchListener = " + cameraSwitchListener);

        // The intent links this request to its later success, error or dispose calls; the runnable
        // runs only when the controller runs the queued operation.
        final String intent = session.controller.getCameraParams().startCall("switch");
        Runnable runnable = () -> runSwitch(newSurface, intent);

        AtomicOperationTool.Operation operation = new AtomicOperationTool.Operation(runnable, intent, "switch");
        operation.switchListener = cameraSwitchListener;
        session.controller.addOperation(operation);
    }

    public void onCameraSwitched(int cameraId, String intent) {
        Logger.i(session.tag, "onCameraSwitched cameraId: " + cameraId);
        // getAndSet(0) reads the token and clears it, so onOpenSuccess gets it once; the call then
        // ends as a success with the new camera id.
        int switchToken = session.deviceState.switchToken.getAndSet(0);
        session.controller.onOpenSuccess(switchToken, intent);
        session.controller.disposeCamera(intent, true, cameraId, false);
    }

    public void onCameraSwitchError(int error, String intent) {
        Logger.i(session.tag, "onCameraSwitchError error: " + error);
        switch (error) {
            // Error 1 ends the call as a failure at once; codes other than 1 and 2 are only
            // logged.
            case 1:
                session.controller.disposeCamera(intent, false, 1, false);
                break;
            case 2:
                // reopen only when the camera is still meant to be open and its status is 3
                boolean retry = session.controller.getCameraParams().isOpening() && (session.controller.getCameraParams().getCameraState() == 3);
                if (retry) {
                    // getAndIncrement reports the current token and stores it plus one (0 is
                    // reported, 1 is kept); the camera then reopens on the controller's surface
                    // target.
                    session.controller.onOpenFailed(error, 2, error, session.deviceState.switchToken.getAndIncrement(), false);
                    Logger.i(session.tag, "onCameraSwitchError now reopen camera");
                    session.cameraImpl.openCamera(session.controller.getSurfaceTarget(), intent, null);
                } else {
                    Logger.w(session.tag, "onCameraSwitchError can't retry currentStatus:" +
                            session.controller.getCameraParams().getCameraState() + ", targetOpen:" + session.controller.getCameraParams().isOpening());
                    session.controller.disposeCamera(intent, false, 2, false);
                }

                break;
            default:
                break;
        }


    }
}
