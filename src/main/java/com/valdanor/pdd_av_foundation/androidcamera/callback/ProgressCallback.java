/*
 * Single-method callback that receives a float progress value.
 */
package com.valdanor.pdd_av_foundation.androidcamera.callback;

public interface ProgressCallback {
    void onProgress(float progress);
}
