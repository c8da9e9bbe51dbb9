/*
 * Callback interface with one no-argument method, onCameraClosed, for implementers.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface CameraClosedListener {
    void onCameraClosed();
}
