/*
 * Connects a TextureView's SurfaceTexture callbacks to a render thread managed by a
 * DefaultViewStateManager. init registers the view as its own texture listener, creates the
 * controller and makes the view non-opaque. Availability, size changes and destruction of the
 * texture are recorded in the controller, forwarded to any attached thread and reported to the
 * surface listener. This mirrors the SurfaceView base, except that the available size always
 * reaches the thread on creation.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.lang.ref.WeakReference;

public class GLBaseTextureView extends TextureView
        implements TextureView.SurfaceTextureListener, RenderViewHost, NativeRenderTarget {

    private static final String TAG = "GLBaseTextureView";

    /**
     * Created in init by every constructor; it holds the attached thread, the surface flag and the
     * listener.
     */
    protected RenderViewController mStateHandler;
    protected String LOG_PREFIX = "" + SafeCalls.identityHash(this);
    /**
     * Passed on each attach so the controller and thread reach this view only weakly.
     */
    protected final WeakReference<NativeRenderTarget> mThisWeakRef = new WeakReference<>(this);

    public GLBaseTextureView(Context context) {
        super(context);
        init();
    }

    public GLBaseTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLBaseTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void appendLog(String prefix) {
        // Overwrites the prefix as prefix, "@", then the identity hash.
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
        // The SurfaceTexture is the native window; it is null until the texture becomes available.
        return getSurfaceTexture();
    }

    @Override
    public View getView() {
        return GLBaseTextureView.this;
    }

    protected void init() {
        // Called on super, so this view always receives its own texture callbacks.
        super.setSurfaceTextureListener(this);
        mStateHandler = new DefaultViewStateManager();
        // Non-opaque, so content beneath the view can show through where frames are transparent.
        setOpaque(false);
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
     * Forwarded only when a thread is attached; onResume behaves the same way.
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
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onSurfaceTextureAvailable " + surface + "|" + width + "|" + height);
        // Marked created before reading the thread, so a thread attached later gets the replay in
        // attachGLThread.
        mStateHandler.setViewSurfaceCreated(true);
        mStateHandler.setNeedRenderNotify(this, true);
        GLThread glThread = mStateHandler.getGLThread();
        if (glThread != null) {
            glThread.surfaceCreated();
            // The size arrives with availability, so it is passed right away, with no experiment
            // flag.
            glThread.onWindowResize(width, height);
            ViewSurfaceListener viewSurfaceListener = mStateHandler.getViewSurfaceListener();
            if(viewSurfaceListener != null){
                // Creation is reported to the listener only when a thread is attached.
                viewSurfaceListener.onSurfaceCreated(this);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onSurfaceTextureDestroyed " + surface);
        // State is cleared first so later attaches do not replay a destroyed texture.
        mStateHandler.setNeedRenderNotify(this, false);
        mStateHandler.setViewSurfaceCreated(false);
        GLThread glThread = mStateHandler.getGLThread();
        if (glThread != null) {
            glThread.surfaceDestroyed();
        }
        // The listener learns of destruction whether or not a thread is attached.
        ViewSurfaceListener viewSurfaceListener = mStateHandler.getViewSurfaceListener();
        if(viewSurfaceListener != null){
            viewSurfaceListener.onSurfaceDestroyed(this);
        }
        // Returning true lets the TextureView release the SurfaceTexture once this callback
        // returns.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onSurfaceTextureSizeChanged " + surface + "|" + width + "|" + height);
        GLThread glThread = mStateHandler.getGLThread();
        if (glThread != null) {
            // Each new size is passed on only if a thread is attached; a thread attached later
            // gets the view's current size from the controller.
            glThread.onWindowResize(width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void setViewSurfaceListener(ViewSurfaceListener surfaceListener) {
        mStateHandler.setViewSurfaceListener(surfaceListener);
    }
}
