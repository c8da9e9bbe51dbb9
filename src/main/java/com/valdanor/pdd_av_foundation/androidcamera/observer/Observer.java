/*
 * Callback interface that receives one frame of type T per onFrame call.
 */
package com.valdanor.pdd_av_foundation.androidcamera.observer;

public interface Observer<T> {

    void onFrame(T frame);
}
