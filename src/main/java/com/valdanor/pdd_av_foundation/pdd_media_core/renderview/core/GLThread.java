/*
 * Declares the contract of a rendering thread: attach to a render target by weak reference, react
 * to surface and size changes, pause, resume, render on request, and exit.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import java.lang.ref.WeakReference;

public interface GLThread {

    void setGLRenderViewWeakRef(WeakReference<NativeRenderTarget> renderViewWeakRef);

    boolean isViewAttached();

    void refreshEGLWhenSizeChange(boolean isSurfaceAdd);

    void setRenderNotify(Runnable runnable);

    void requestRender();

    void requestExitAndWait();

    void surfaceCreated();

    void onWindowResize(int w, int h);

    void onPause();

    void onResume();

    void surfaceDestroyed();

    GLRenderer getRender();

    void start();

}
