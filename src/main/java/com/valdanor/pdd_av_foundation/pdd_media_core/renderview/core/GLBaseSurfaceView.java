/*
 * Connects a SurfaceView's holder callbacks to a render thread managed by a
 * DefaultViewStateManager. init registers the view as its own SurfaceHolder callback and creates
 * the controller, which must exist before any other method runs. Surface creation, size changes
 * and destruction are recorded in the controller and forwarded to whichever thread is attached,
 * and the surface listener is notified as well. Threads are attached through a weak reference to
 * this view, so attaching a thread alone does not keep the view reachable.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronLog;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.lang.ref.WeakReference;

public class GLBaseSurfaceView extends SurfaceView implements SurfaceHolder.Callback2, RenderViewHost, NativeRenderTarget {
    private static final String TAG = "GLBaseSurfaceView";
    /**
     * Holds the attached thread and the surface state; created in init, so every constructor
     * leaves it set.
     */
    protected RenderViewController mStateHandler;
    protected String LOG_PREFIX = "" + SafeCalls.identityHash(this);
    /**
     * One weak reference shared by every attach, handed to the controller and the thread in place
     * of a strong one.
     */
    protected final WeakReference<NativeRenderTarget> mThisWeakRef = new WeakReference<>(this);

    /**
     * Read once when the class loads from an experiment config that defaults to false; it only
     * gates the extra resize in surfaceCreated.
     */
    public static boolean mEnableWindowSizeChanged = SafeCalls.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_enable_add_window_size_change_6220", "false"));

    public GLBaseSurfaceView(Context context) {
        super(context);
        init();
    }

    public GLBaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLBaseSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void appendLog(String prefix) {
        // Replaces the prefix rather than appending to it: a prefix "player" gives "player@"
        // followed by this view's identity hash.
        LOG_PREFIX = prefix + "@" + SafeCalls.identityHash(this);
    }

    @Override
    public void attachGLThread(GLThread thread) {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]attachGLThread");
        mStateHandler.attachGLThread(thread, mThisWeakRef);
    }

    @Override
    public void detachGLThread() {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]detachGLThread");
        mStateHandler.detachGLThread();
    }

    @Override
    protected void finalize() throws Throwable {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]finalize");
        super.finalize();
    }

    @Override
    public Object getNativeWindow() {
        // The SurfaceHolder serves as the native window for this view.
        return getHolder();
    }

    @Override
    public View getView() {
        return GLBaseSurfaceView.this;
    }

    protected void init() {
        mStateHandler = new DefaultViewStateManager();

        // Opaque format with this view registered as the holder callback, so the surface methods
        // below receive every lifecycle event.
        getHolder().setFormat(PixelFormat.OPAQUE);
        getHolder().addCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    /**
     * Does nothing when no thread is attached; the same holds for onResume.
     */
    public void onPause() {
        GLThread glThread = mStateHandler.getGLThread();
        if (glThread != null) {
            glThread.onPause();
        }
    }

    public void onResume() {
        GLThread glThread = mStateHandler.getGLThread();
        if (glThread != null) {
            glThread.onResume();
        }
    }

    @Override
    public void setViewSurfaceListener(ViewSurfaceListener surfaceListener) {
        mStateHandler.setViewSurfaceListener(surfaceListener);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]surfaceChanged " + holder + "|" + width + "|" + height);
        // Every size change reaches the thread, whatever the experiment flag says.
        GLThread glThread = mStateHandler.getGLThread();
        if (glThread != null) {
            glThread.onWindowResize(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]surfaceCreated " + holder);
        // The flag is set before the thread is read, so a thread attached later still gets the
        // surface replayed by the controller.
        mStateHandler.setViewSurfaceCreated(true);
        mStateHandler.setNeedRenderNotify(this, true);

        // Hand the new surface to an attached render thread.
        GLThread glThread = mStateHandler.getGLThread();
        if (glThread != null) {
            glThread.surfaceCreated();
            // When enabled, the thread gets the view's current size at creation instead of waiting
            // for surfaceChanged.
            if(mEnableWindowSizeChanged){
                glThread.onWindowResize(getWidth(), getHeight());
            }
            ViewSurfaceListener viewSurfaceListener = mStateHandler.getViewSurfaceListener();
            // The listener hears of creation only when a thread is attached at that moment.
            if(viewSurfaceListener != null){
                viewSurfaceListener.onSurfaceCreated(this);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]surfaceDestroyed " + holder);
        // Flags are cleared before the thread is told, so an attach that happens afterwards does
        // not replay a surface that is gone.
        mStateHandler.setNeedRenderNotify(this, false);
        mStateHandler.setViewSurfaceCreated(false);
        GLThread glThread = mStateHandler.getGLThread();
        if (glThread != null) {
            glThread.surfaceDestroyed();
        }
        // Unlike creation, the listener is told of destruction even when no thread is attached.
        ViewSurfaceListener viewSurfaceListener = mStateHandler.getViewSurfaceListener();
        if(viewSurfaceListener != null){
            viewSurfaceListener.onSurfaceDestroyed(this);
        }
    }

    /**
     * Redraw requests from the holder are ignored.
     */
    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {

    }
}
