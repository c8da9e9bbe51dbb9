/*
 * Callback contract through which camera code reports frames, lifecycle, errors, statistics and
 * the open, preload, close and switch steps to one listener. Most reporting methods are default
 * no-ops, so an implementer must supply only the frame, error-size, fps, close-notify and
 * preview-size callbacks plus every step callback from onCameraReady down.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;

public interface CameraCallback {
    void onFrameArrived(BaseFrame frameData);

    default void onStarted() {}

    default void onStopped() {}

    default void onReleased() {}

    void onCameraErrorReported(int inputWidth, int inputHeight, int outputWidth, boolean portrait, boolean fullScreen, int outputHeight);

    default void onError(int success, int subErrCode, int extra, String msg) {}

    default void onMessage(String msg) {}

    default void onDebug(int success, String msg) {}

    default void onRecordStats(int cameraFps, int outputFps, long size, long bitrate, long readFps, String extra) {}

    void onFpsUpdate(int outputOrientation);

    /**
     * Camera2TakePicHelper calls this with 1 when a completed result shows autofocus focused
     * (locked or passive) and with 2 when it shows unfocused (locked or passive); other AF states
     * produce no call.
     */
    void onCloseNotify(int state);

    default void onDataReceived(Object instance, String moduleId) {}

    default void onFileSaved(String extra) {}

    default void onWarning(int warning, String msg) {}

    default void onInfo(int warning, String msg) {}

    // zoomPercent, minZoomPercent, maxZoomPercent
    void onPreviewSizeUpdate(int zoomPercent, int minZoomPercent, int maxZoomPercent);

    // the open/preload/close/switch steps of the camera implementation (XCameraController hands
    // them to its opener, preloader, closer and switch handler)
    void onCameraReady();

    void onOpenResult(int errorCode, int subState, int errorInfo, String sessionId);

    void onOpenStarted(String sessionId);

    void onWaitPreload(Object surface, String sessionId);

    void onPreloadStarted();

    void onPreloadResult(int sessionId, String extra);

    void onCloseStarted();

    void onCloseRunning(String intent);

    void onCloseResult(int errorCode, int subState, long startTime, long endTime, long value, String sessionId);

    void onSwitchSuccess(int clientState, String clientInfo);

    void onSwitchFailed(int errorCode, String errorInfo);
}
