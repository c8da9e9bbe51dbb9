/*
 * Callback interface that receives an int value through onExposureChanged.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface ExposureListener {
    void onExposureChanged(int value);
}
