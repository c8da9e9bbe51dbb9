/*
 * Callback interface that receives a boolean through onEnabledChanged.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface EnabledListener {
    void onEnabledChanged(boolean enable);
}
