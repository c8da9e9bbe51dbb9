package com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;

/**
 * Callbacks a camera implementation sends to its user: frames, lifecycle, sizes, errors, stats and
 * state changes.
 */
public interface CameraCallback {
    void onFrame(BaseFrame frameData);

    void onStarted();

    void onStopped();

    void onReleased();

    void onSizeChanged(int inputWidth, int inputHeight, int outputWidth, boolean portrait, boolean fullScreen, int outputHeight);

    void onError(int success, int subErrCode, int extra, String msg);

    void onMessage(String msg);

    void onDebug(int success, String msg);

    void onRecordStats(int cameraFps, int outputFps, long size, long bitrate, long readFps, String extra);

    void onOrientation(int outputOrientation);

    /**
     * Camera2TakePicHelper sends 1 when autofocus is focused and 2 when it is not.
     */
    void onStateChanged(int state);

    void onDataReceived(Object instance, String moduleId);

    void onFileSaved(String extra);

    void onWarning(int warning, String msg);

    void onInfo(int warning, String msg);

    // zoomPercent, minZoomPercent, maxZoomPercent
    void onRangeChanged(int zoomPercent, int minZoomPercent, int maxZoomPercent);
}
