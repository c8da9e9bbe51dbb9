/*
 * Interface for a render thread that serves an IGLRender: callers pass it surface create and
 * destroy events, window sizes and render requests, can block rendering, and stop it with
 * requestExitAndWait.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl;

import com.valdanor.pdd_av_fundation.pddplayer.render.view.IGLRenderView;

import java.lang.ref.WeakReference;

public interface IGLThread {
    void blockRender(boolean block);

    IGLRender getRender();

    boolean isViewAttached();

    void onWindowResize(int width, int height);

    void refreshEGLWhenSizeChange(boolean refresh);

    void requestExitAndWait();

    void requestRender();

    void setGLRenderViewWeakRef(WeakReference<IGLRenderView> weakRef);

    void setRenderNotify(Runnable renderNotify);

    void start();

    void surfaceCreated();

    void surfaceDestroyed();
}
