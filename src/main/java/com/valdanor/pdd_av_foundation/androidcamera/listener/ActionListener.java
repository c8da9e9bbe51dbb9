/*
 * Callback interface whose single no-argument method, onTriggered, implementers fill in.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface ActionListener {
    void onTriggered();
}
