/*
 * Callback interface that receives an int value through onIndexChanged.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface IndexListener {
    void onIndexChanged(int value);
}
