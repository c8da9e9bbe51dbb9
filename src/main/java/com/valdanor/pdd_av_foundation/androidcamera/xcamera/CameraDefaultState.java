/*
 * Holds the shared SessionState and adds no behavior of its own.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

public class CameraDefaultState extends CameraContext {

    public CameraDefaultState(SessionState state) {
        this.session = state;
    }
}
