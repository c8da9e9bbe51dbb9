package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * Reports the result of a camera switch; both callbacks carry an error code.
 */
public interface CameraSwitchListener {
    /**
     * Called when camera switched
     *
     * @param error 错误码
     */
    void onCameraSwitched(int error);

    /**
     * Called when camera switched error
     *
     * @param error 错误码
     */
    void onCameraSwitchError(int error);
}
