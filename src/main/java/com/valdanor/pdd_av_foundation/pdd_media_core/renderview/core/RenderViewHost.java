/*
 * A host exposing its Android View, a log sink and a surface-listener setter.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.view.View;

public interface RenderViewHost {
    View getView();
    void appendLog(String log);
    void setViewSurfaceListener(ViewSurfaceListener viewSurfaceListener);
}
