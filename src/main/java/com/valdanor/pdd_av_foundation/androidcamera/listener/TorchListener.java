/*
 * Callback interface that receives a boolean open state through onTorchToggled.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface TorchListener {
    void onTorchToggled(boolean isOpen);
}
