/*
 * Binds a GLThread to a weakly referenced render target and passes surface state through a
 * ViewSurfaceListener. setNeedRenderNotify does nothing unless an implementation overrides it.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 控制GLThread的渲染绑定
 */
public interface RenderViewController {
    default void setNeedRenderNotify(View view, boolean needRender) {}
    void setViewSurfaceListener(ViewSurfaceListener surfaceListener);
    void setViewSurfaceCreated(boolean created);
    GLThread getGLThread();
    ViewSurfaceListener getViewSurfaceListener();

    void attachGLThread(GLThread glThread, WeakReference<NativeRenderTarget> renderView);
    void detachGLThread();


}
