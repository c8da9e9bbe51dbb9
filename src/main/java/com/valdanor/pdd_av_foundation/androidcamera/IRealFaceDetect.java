package com.valdanor.pdd_av_foundation.androidcamera;

/**
 * Notified when a face appears in, or disappears from, detection.
 */
public interface IRealFaceDetect {
    void onFaceAppear();
    void onFaceDisappear();
}
