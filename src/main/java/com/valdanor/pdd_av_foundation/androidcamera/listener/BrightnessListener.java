/*
 * Callback interface that receives an int brightness value through onBrightnessChanged.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface BrightnessListener {
    void onBrightnessChanged(int brightness);
}
