package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * Reports the outcome of opening the camera, either success or an error code.
 */
public interface CameraOpenListener {
    /**
     * Called when open camera succeed
     */
    void onCameraOpened();

    /**
     * Called when open camera error
     *
     * @param error 错误码
     */
    void onCameraOpenError(int error);
}
