/*
 * Tracks, for one GL view, the attached render thread, a weak reference to the view, whether its
 * surface currently exists, and a weakly held surface listener. The view's surface callbacks set
 * the surface flag. attachGLThread reads that flag, so a thread attached after the surface already
 * exists still receives surfaceCreated, the view's current size and a listener callback. The
 * view's surface callbacks and onPause and onResume reach the thread through getGLThread.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.view.View;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultViewStateManager implements RenderViewController{

    private static final String TAG = "BaseViewStateHandler";
    protected String LOG_PREFIX = "" + SafeCalls.identityHash(this);

    /**
     * Written by the view's surface callbacks and read at attach time to decide whether to replay
     * surface creation.
     */
    protected AtomicBoolean mViewSurfaceCreated = new AtomicBoolean();

    /**
     * Set at each successful attach from the view's concrete type.
     */
    protected boolean isSurfaceView = false;
    // GLThread
    protected GLThread mGLThread = null;

    /**
     * Weak so neither this controller nor the thread keeps the view alive.
     */
    protected WeakReference<NativeRenderTarget> mViewRef;

    // ViewSurfaceListener
    private WeakReference<ViewSurfaceListener> mViewSurfaceListenerRef = null;

    public DefaultViewStateManager() {
        mViewSurfaceCreated.set(false);
    }

    @Override
    public void attachGLThread(GLThread thread,
                                                        WeakReference<NativeRenderTarget> viewRef) {
        // Re-attaching the same thread is a no-op, so surface creation is not replayed twice for
        // it.
        if (thread == null || mGLThread == thread) {
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]attachGLThread thread == null");
            return;
        }
        // The target must be a View, or this cast throws; the local strong reference keeps the
        // view alive for the rest of the method.
        View view = (View) viewRef.get();
        if (view == null) {
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]attachGLThread view == null");
            return;
        }
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]attachGLThread@" + thread);
        mGLThread = thread;
        thread.setGLRenderViewWeakRef(viewRef);
        mViewRef = viewRef;
        if(viewRef.get() instanceof GLBaseSurfaceView){
            isSurfaceView = true;
        } else {
            isSurfaceView = false;
        }
        // The surface already exists, for example a thread attached after surfaceCreated, so the
        // thread is given creation and the current width and height here.
        if (mViewSurfaceCreated.get()) {
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]GLThread invoke surfaceCreated in attachGLThread");
            setNeedRenderNotify(view, true);
            thread.surfaceCreated();
            thread.onWindowResize(view.getWidth(), view.getHeight());
            ViewSurfaceListener viewSurfaceListener = getViewSurfaceListener();
            if(viewSurfaceListener != null){
                viewSurfaceListener.onSurfaceCreated(view);
            }
        }
    }

    @Override
    public void detachGLThread() {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]detachGLThread");
        mGLThread = null;
    }

    @Override
    public GLThread getGLThread() {
        return mGLThread;
    }

    @Override
    public ViewSurfaceListener getViewSurfaceListener() {
        return mViewSurfaceListenerRef != null ? mViewSurfaceListenerRef.get() : null;
    }

    @Override
    public void setViewSurfaceCreated(boolean isCreated) {
        mViewSurfaceCreated.set(isCreated);
    }

    @Override
    public void setViewSurfaceListener(ViewSurfaceListener surfaceListener) {
        // A null listener is wrapped as well, and getViewSurfaceListener then returns null.
        mViewSurfaceListenerRef = new WeakReference<>(surfaceListener);
    }
}
