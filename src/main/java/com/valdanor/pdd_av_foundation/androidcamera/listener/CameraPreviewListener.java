package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * Notified when the camera preview has been stopped.
 */
public interface CameraPreviewListener {
    /**
     * Called when stop camera preview
     */
    void onStopPreview();
}
