/*
 * Receives a save outcome: the written path, or a plain failure.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

public interface SaveCallback {

    void onSuccess(String path);

    void onFailure();
}
