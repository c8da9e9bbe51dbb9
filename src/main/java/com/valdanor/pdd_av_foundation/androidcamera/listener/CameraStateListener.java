/*
 * Callback interface pairing a no-argument onStart with onProgress, which receives an int
 * duration.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface CameraStateListener {
    void onStart();

    void onProgress(int currentDuration);
}
