/*
 * A target that hosts a GLThread and supplies the native window for EGL surfaces.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

public interface NativeRenderTarget {
    void attachGLThread(GLThread glThread);
    void detachGLThread();
    Object getNativeWindow();
}
