/*
 * A callback that is told when a view's rendering surface is created or destroyed.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.view.View;

public interface ViewSurfaceListener {
    void onSurfaceCreated(View nativeView);
    void onSurfaceDestroyed(View nativeView);
}
