/*
 * Holds the shared SessionState for this state and adds no other behavior.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

public class CameraIdleState extends CameraContext {

    public CameraIdleState(SessionState state) {
        this.session = state;
    }
}
