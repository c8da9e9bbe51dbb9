/*
 * Callback interface that receives an int value through onSwitchChanged.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface ZoomChangeListener {
    void onSwitchChanged(int value);
}
