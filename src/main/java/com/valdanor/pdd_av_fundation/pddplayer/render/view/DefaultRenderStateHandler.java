/*
 * Keeps the render state of a GL-backed video view and passes it to the renderer. View size, video
 * size, rotation and fill mode live in one RenderSizeParam, which is sent to the renderer after
 * each change. The renderer is reached through the GL thread held by the base manager, and calls
 * do nothing when there is no thread or its renderer is not an IGLRender. First-frame handling
 * runs in order: onFirstFrameDecoded sets the decoded flag and, when it goes from false to true,
 * arms a render notify on the GL thread. When that notify fires, it tells the renderer and posts
 * dispatchFirstFrameDisplayed to the UI thread, which calls the weakly held listener. Snapshots
 * come either through a callback (getSnapshotAsync) or through a blocking call that waits at most
 * 250 ms.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.DefaultViewStateManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLThread;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.IGLRender;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.RenderSizeParam;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultRenderStateHandler extends DefaultViewStateManager implements RenderStateHandler {

    private static final String LOG_TAG = "ViewStateHandlerV2";
    /**
     * Read once from an AB switch in the constructor; when it is on and the view is a SurfaceView,
     * onFirstFrameDecoded arms the render notify without waiting for the surface to be created.
     */
    private boolean displayTimeAbEnabled;

    /**
     * When set, dispatchFirstFrameDisplayed asks the GL thread for one more render before calling
     * the listener.
     */
    private boolean useSingleSurfaceView;

    /**
     * getAndSet hands back the previous value in the same step, so onFirstFrameDecoded can arm the
     * notify only on a false-to-true change.
     */
    private AtomicBoolean firstFrameDecoded;

    /**
     * Held weakly so this handler does not keep the listener alive; a collected listener just
     * misses the event.
     */
    private WeakReference<IVideoDisplayedListener> displayedListener;

    /**
     * Latch of the blocking snapshot most recently started; getSnapshot reads its count to refuse
     * a request while another is still waiting.
     */
    private CountDownLatch snapshotLatch;

    /**
     * Single holder of view size, video size, rotation and clip type; every setter edits it and
     * then calls updateRenderSize to hand the whole set over.
     */
    private RenderSizeParam renderParams;

    public DefaultRenderStateHandler() {
        this.firstFrameDecoded = new AtomicBoolean();
        this.renderParams = new RenderSizeParam();
        this.displayTimeAbEnabled = InnerPlayerGreyUtil.isABWithSuffix("ab_change_video_display_time_0626", false);
        this.firstFrameDecoded.set(false);
        this.displayedListener = null;
    }

    /**
     * Runs on the UI thread through the task posted in setNeedRenderNotify; the two times were
     * read when the notify fired, so the post delay does not shift them.
     */
    private void dispatchFirstFrameDisplayed(View view, long eventTimeMills, long uptimeMillis) {
        PlayerLogger.i(LOG_TAG, LOG_PREFIX, "first frame displayed");
        if (useSingleSurfaceView) {
            GLThread glThread = this.mGLThread;
            if (glThread != null) {
                glThread.requestRender();
            }
        }

        WeakReference<IVideoDisplayedListener> listenerRef = this.displayedListener;
        if (listenerRef != null) {
            IVideoDisplayedListener listener = listenerRef.get();
            if (listener != null) {
                listener.onVideoDisplayed(view, eventTimeMills, uptimeMillis);
            }
        }
    }

    private boolean isSurfaceViewMode() {
        return this.isSurfaceView;
    }

    /**
     * Passes the same RenderSizeParam object each time; if no renderer exists yet, new values stay
     * here and are sent only on a later size, rotation or fill-mode change made through this
     * class.
     */
    private void updateRenderSize() {
        IGLRender render = this.getGLRender();
        if (render != null) {
            render.setRenderSizeParam(renderParams);
        }
    }

    /**
     * Returns null when there is no GL thread or its renderer is some other GLRenderer, and every
     * caller treats null as nothing to do.
     */
    private IGLRender getGLRender() {
        GLThread glThread = this.mGLThread;
        if (glThread != null) {
            GLRenderer render = glThread.getRender();
            if (render instanceof IGLRender) {
                return (IGLRender)render;
            }
        }

        return null;
    }

    @Override
    public void cleanDisplay() {
        IGLRender render = this.getGLRender();
        if (render != null) {
            render.cleanDisplay();
        }
    }

    @Override
    public void setSurfaceSize(int w, int h) {
        this.renderParams.setViewWidth(w);
        this.renderParams.setViewHeight(h);
        this.updateRenderSize();
    }

    @Override
    public void onFirstFrameDecoded(View view, boolean flag) {
        boolean preValue = this.firstFrameDecoded.getAndSet(flag);
        PlayerLogger.i(LOG_TAG, LOG_PREFIX, "setFirstFrameDecoded " + flag + " preValue = " + preValue + " mViewSurfaceCreated " + this.mViewSurfaceCreated.get());
        // With the AB switch on in SurfaceView mode the notify is armed on a false-to-true change
        // even before mViewSurfaceCreated is true; otherwise the surface must already exist. E.g.
        // preValue false, flag true, surface not yet created: armed only in the first branch.
        if (displayTimeAbEnabled && isSurfaceViewMode()) {
            if (!preValue && flag) {
                this.setNeedRenderNotify(view, true);
            }
        } else if (!preValue && flag && this.mViewSurfaceCreated.get()) {
            this.setNeedRenderNotify(view, true);
        }

        // The renderer hears every call, including a false that resets it, whichever branch ran
        // above.
        IGLRender render = getGLRender();
        if (render != null) {
             render.notifyFirstFrameDecoded(flag);
        }
    }

    @Override
    public void getSnapshotAsync(VideoSnapShotListener listener, int formatType) {
        if (this.mGLThread != null) {
            IGLRender render = this.getGLRender();
            if (render != null) {
                // Only formatType 1 passes true; 0, 2 and any other value pass false.
                render.setVideoShotListener(listener, formatType == 1);
                render.takeShotPic();
            }
        }
    }

    @Override
    public void onVideoSizeChanged(int w, int h) {
        this.renderParams.setVideoWidth(w);
        this.renderParams.setVideoHeight(h);
        this.updateRenderSize();
    }

    @Override
    public int getFillMode() {
        return this.renderParams.getClipType();
    }

    public boolean getFirstFrameDecoded() {
        return this.firstFrameDecoded.get();
    }

    @Override
    public Bitmap getSnapshot() {
        CountDownLatch pendingLatch = this.snapshotLatch;
        // A count of 1 means an earlier request is still waiting. It stays 1 until that request's
        // listener fires or its wait ends.
        if (pendingLatch != null && pendingLatch.getCount() == 1L) {
            return null;
        } else if (this.mGLThread == null) {
            return null;
        } else {
            IGLRender render = this.getGLRender();
            if (render == null) {
                return null;
            } else {
                CountDownLatch latch;
                // The new latch replaces the previous one, and the listener captures this local
                // copy, so a late callback counts down its own latch rather than a newer one.
                this.snapshotLatch = latch = new CountDownLatch(1);

                try {
                    Bitmap[] bmps = new Bitmap[1];
                    render.setVideoShotListener((bmp) -> {
                        bmps[0] = bmp;
                        latch.countDown();
                    }, false);
                    render.takeShotPic();
                    // Waits at most 250 ms; on timeout bmps[0] is still null, so null is returned.
                    latch.await(250L, TimeUnit.MILLISECONDS);
                    return bmps[0];
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    // Brings the count to 0 even after a timeout or an exception, so the next call
                    // is not refused by the pending check.
                    latch.countDown();
                }
            }
        }
    }

    @Override
    public int getVideoHeight() {
        return this.renderParams.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return this.renderParams.getVideoWidth();
    }

    @Override
    public void setDisplayedListener(IVideoDisplayedListener listener) {
        this.displayedListener = new WeakReference<>(listener);
    }

    @Override
    public void setFillMode(int mode) {
        // Any mode other than 1 becomes clip type 0, e.g. 2 or -1 both map to 0.
        if (mode != 1) {
            this.renderParams.setClipType(0);
        } else {
            this.renderParams.setClipType(1);
        }

        this.updateRenderSize();
    }

    @Override
    public void setNeedRenderNotify(View view, boolean enable) {
        PlayerLogger.i(LOG_TAG, LOG_PREFIX, "setNeedRenderNotify " + enable + " mFirstFrameDecoded = " + this.firstFrameDecoded.get());
        // Acts only if enable is true, a frame has been decoded and the GL thread exists; a false
        // argument makes no call here.
        if (enable && this.firstFrameDecoded.get() && this.mGLThread != null) {
            this.mGLThread.setRenderNotify(() -> {
                PlayerLogger.i(LOG_TAG, LOG_PREFIX, "first frame swap");
                // Both clocks are read on the GL thread when the notify fires; uptimeMillis holds
                // SystemClock.elapsedRealtime(), which keeps counting during deep sleep.
                long eventTimeMills = System.currentTimeMillis();
                long uptimeMillis = SystemClock.elapsedRealtime();
                IGLRender render = getGLRender();
                if (render != null) {
                    render.notifyFirstFrameDisplayed();
                }

                // Listener work moves to the UI thread through the shared pool, so listeners may
                // touch views.
                ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "ViewStateHandler#setNeedRenderNotify", new Runnable() {
                    @Override
                    public void run() {
                        dispatchFirstFrameDisplayed(view, eventTimeMills, uptimeMillis);
                    }
                });
            });
        }

    }

    public void setUseSingleSurfaceView(boolean enable) {
        this.useSingleSurfaceView = enable;
    }

    @Override
    public void setVideoRotation(int rotation) {
        this.renderParams.setVideoRotation(rotation);
        this.updateRenderSize();
    }
}
