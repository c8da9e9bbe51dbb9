package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * Reports preview frame rate and preview size changes, including the orientation that goes with
 * the size.
 */
public interface CameraSettingsUpdatedListener {
    /**
     * update CamertaSettings
     * @param fps updated fps
     */
    void onPreviewFpsUpdated(int fps);

    /**
     * size updated
     * @param width width
     * @param height height
     */
    void onPreviewSizeUpdated(int width, int height, int orientation);
}
