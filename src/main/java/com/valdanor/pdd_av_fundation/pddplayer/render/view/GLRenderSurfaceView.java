/*
 * A SurfaceView-based render view that serves IRenderView by forwarding each call to the
 * DefaultRenderStateHandler created in init. If the handler is another type, calls are skipped,
 * and snapshots come back as null. In single-surface mode, attaching to the window schedules
 * mRenderNotifyRunnable after a configured delay, and detaching cancels it. An experiment flag
 * enables a SurfaceViewProxyHelper on Android 10 and 11 whose hooking can throw reflection
 * exceptions.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLBaseSurfaceView;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLThread;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_fundation.pddplayer.render.IRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.reflect.InvocationTargetException;

public class GLRenderSurfaceView extends GLBaseSurfaceView implements IRenderView {

    private static final String TAG = "GLRenderSurfaceViewV2";
    /**
     * Read once per process from the extra config; parseIntSafely turns the text into an int, and
     * the default "0" means the notice is posted without delay.
     */
    private static final int delayShowFstFrameTime = SafeCalls.parseIntSafely(ExpConfigShell.getInstance().getExtraConfig("delay_show_fst_fram_0670", "0"));
    /**
     * Set only through setUseSingleSurfaceView; it gates the scheduling in onAttachedToWindow and
     * onDetachedFromWindow.
     */
    private boolean mUseSingleSurfaceView;
    /**
     * Experiment flag read when the instance is created. It enables both the helper creation and
     * the log-prefix update.
     */
    private boolean mSurfaceViewProxy = InnerPlayerGreyUtil.isABWithMemCache("ab_surfaceview_proxy_0675", false)  ;
    /**
     * Created lazily by setSurfaceViewProxyHelper and stays null unless the flag is on and the SDK
     * is 29 or 30.
     */
    private SurfaceViewProxyHelper surfaceViewProxyHelper;

    public GLRenderSurfaceView(Context context) {
        super(context);
    }

    public GLRenderSurfaceView(Context context, AttributeSet s) {
        super(context, s);
    }

    public GLRenderSurfaceView(Context context, AttributeSet s, int res) {
        super(context, s, res);
    }

    @Override
    public void appendLog(String log) {
        super.appendLog(log);
        // The refreshed prefix reaches the helper only on Android 10 (Q), and only after
        // setSurfaceViewProxyHelper has created it.
        if (mSurfaceViewProxy && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && surfaceViewProxyHelper != null){
            surfaceViewProxyHelper.setLogPrefix(LOG_PREFIX);
        }
    }

    @Override
    public void cleanDisPlay() {
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).cleanDisplay();
    }

    @Override
    public Bitmap getSnapshot() {
        if (mStateHandler instanceof DefaultRenderStateHandler)
            return ((DefaultRenderStateHandler) mStateHandler).getSnapshot();
        return null;
    }

    /**
     * Without a default handler the listener is still called, with null, so a caller waiting on it
     * still gets an answer.
     */
    @Override
    public void getSnapshotAsync(VideoSnapShotListener listener, int type) {
        if (mStateHandler instanceof DefaultRenderStateHandler) {
            ((DefaultRenderStateHandler) mStateHandler).getSnapshotAsync(listener, type);
        } else if (listener != null) {
            listener.getBitmap(null);
        }
    }

    /**
     * Creates the handler that every other method relies on, makes the surface opaque and
     * registers this view for SurfaceHolder callbacks.
     */
    @Override
    protected void init() {
        mStateHandler = new DefaultRenderStateHandler();
        getHolder().setFormat(PixelFormat.OPAQUE);
        getHolder().addCallback(this);
    }

    @Override
    public void notifyFirstFrameDecoded(boolean reset) {
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).onFirstFrameDecoded(this, reset);
    }

    /**
     * Only in single-surface mode is the render notice posted, and then with the configured delay
     * rather than at once.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PlayerLogger.i(TAG, LOG_PREFIX, "onAttachedToWindow");
        if (mUseSingleSurfaceView) {
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.AVSDK, "GLRenderSurfaceView#onAttachedToWindow",
                    mRenderNotifyRunnable, delayShowFstFrameTime);
        }
    }

    /**
     * Removes a pending notice so it cannot run after the view has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PlayerLogger.i(TAG, LOG_PREFIX, "onDetachedFromWindow");
        if (mUseSingleSurfaceView) {
            ThreadPool.getInstance().removeUiTask(mRenderNotifyRunnable);
        }
    }

    /**
     * Keeps the handler's surface size in step with the view's new size.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.i(TAG, LOG_PREFIX, "onSizeChanged = " + w + "|" + h);
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).setSurfaceSize(w, h);
    }

    @Override
    public void onVideoSizeChanged(int w, int h) {
        PlayerLogger.i(TAG, LOG_PREFIX, "onVideoSizeChanged " + w + ":" + h);
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).onVideoSizeChanged(w, h);
    }

    @Override
    public void setAspectRatio(int fillMode) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setAspectRatio " + fillMode);
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).setFillMode(fillMode);
    }


    /**
     * Runs only with the proxy flag on Android 10 or 11. It reuses one helper across calls but
     * hooks this view again on each call, and exceptions from the hook propagate to the caller.
     */
    public void setSurfaceViewProxyHelper() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        if (mSurfaceViewProxy && (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R)){
            if (surfaceViewProxyHelper == null){
                surfaceViewProxyHelper = new SurfaceViewProxyHelper();
            }
            surfaceViewProxyHelper.hookPositionUpdateListener(this);
        }
    }

    /**
     * Keeps the mode here for attach and detach handling and also passes it to the handler.
     */
    public void setUseSingleSurfaceView(boolean useSingleSurfaceView) {
        this.mUseSingleSurfaceView = useSingleSurfaceView;
        if (mStateHandler instanceof DefaultRenderStateHandler) {
            ((DefaultRenderStateHandler) mStateHandler).setUseSingleSurfaceView(useSingleSurfaceView);
        }
    }


    @Override
    public void setVideoDisplayedListener(IVideoDisplayedListener listener) {
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).setDisplayedListener(listener);
    }

    @Override
    public void setVideoRotation(int rotation) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setVideoRotation " + rotation);
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).setVideoRotation(rotation);
    }


    /**
     * Scheduled with uiTaskDelay. It uses only the base handler methods, so it needs no
     * DefaultRenderStateHandler check. The render request is skipped while the handler has no GL
     * thread.
     */
    private Runnable mRenderNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            mStateHandler.setViewSurfaceCreated(true);
            mStateHandler.setNeedRenderNotify(GLRenderSurfaceView.this, true);
            GLThread glThread = mStateHandler.getGLThread();
            if (glThread != null) {
                glThread.requestRender();
            }

        }
    };
}
