/*
 * Callback types for reporting a playback start and an integer error code.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller;

public interface PlayerCallbacks {

    public interface StartListener {
        void onStart();
    }

    public interface ErrorListener {
        void onError(int error);
    }
}
