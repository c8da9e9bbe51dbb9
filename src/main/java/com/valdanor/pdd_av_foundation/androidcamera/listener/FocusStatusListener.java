/*
 * Callback interface that receives an int status code through onFocusStatus.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface FocusStatusListener {
    void onFocusStatus(int status);
}
