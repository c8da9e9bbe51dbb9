/*
 * Single-operation contract that starts work for a feature id against a context and a host
 * ApiMarker.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;

public interface SessionStarter {
    void start(Context context, ApiMarker hostApi, int feature);
}
