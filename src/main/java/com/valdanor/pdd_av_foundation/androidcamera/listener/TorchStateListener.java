package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * Notified when the torch turns on or off.
 */
public interface TorchStateListener {
    /**
     * when torch state changed
     * @param isOpen true :torch trun on... false : trun off
     */
    void onTorchChanged(boolean isOpen);
}
