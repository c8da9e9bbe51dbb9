/*
 * Callback contract: receives a ready Surface, and optionally a first-frame bitmap notice that
 * does nothing by default.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.surface;

import android.view.Surface;

public interface ISurfaceCallback {

    void onSurfaceReady(Surface surface);

    default void onFirstFrameBitMapReady() {

    }
}
