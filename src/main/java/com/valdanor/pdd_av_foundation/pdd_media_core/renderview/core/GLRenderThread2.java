/*
 * Runs a dedicated GL rendering thread that owns an EGL context plus either a window surface or a
 * dummy offscreen surface, and calls a GLRenderer's onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame on that thread. Callers on other threads (surface lifecycle, pause/resume, resize,
 * render requests, queued events) change shared flags under mRenderLock and signal mCondition. The
 * guardedRun loop wakes, brings EGL state in line with those flags while holding the lock, then
 * runs a queued event or draws after releasing it. Several callers block until the thread
 * acknowledges a change, untimed or with a timeout of mWaitTime milliseconds. A second lock and
 * condition carry the wakeups for surfaceDestroyed and requestExitAndWait always, and for more
 * transitions when mFixSfCreateAnr is set. Every caller wait also requires mHasStart, which only
 * guardedRun sets, so waits apply only once the thread has started.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders on demand: each pass draws at most one frame, because mRequestRender is cleared when a
 * frame is taken.
 */
public class GLRenderThread2 extends Thread implements GLThread {
    private static final String TAG = "GLBaseThread";
    /**
     * Built in the constructor from the given prefix, '@' and this object's hash code, so log
     * lines from instances that share TAG can be told apart.
     */
    protected String LOG_PREFIX = "";

    public GLRenderThread2(GLRenderer renderer,
                           EglRenderHelper helper, String logPrefix) {
        super("AVSDK#PlayerVideoRender");
        LOG_PREFIX += logPrefix;
        LOG_PREFIX += "@";
        LOG_PREFIX += NullSafeOps.safeObjectHashCode(this);
        // Fair locks grant the lock to the longest-waiting thread, so a render thread that relocks
        // on every pass does not keep jumping ahead of a caller already waiting.
        mRenderLock = new ReentrantLock(true);
        mCondition = mRenderLock.newCondition();
        // Both switches are read once here from the experiment config, defaulting to "false", so a
        // later config change affects only threads built afterwards.
        mFixRequestExitAnr = SafeCalls.safeParseBooleanSafely(
                ExpConfigShell.getInstance().getConfig("ab_fix_request_exit_anr_7100", "false"));
        mFixSfCreateAnr = SafeCalls.safeParseBooleanSafely(
                ExpConfigShell.getInstance().getConfig("ab_fix_sf_create_anr_7050", "false"));
        mSurfaceDestroyLock = new ReentrantLock(true);
        mSurfaceDestroyCondition = mSurfaceDestroyLock.newCondition();
        mWidth = 0;
        mHeight = 0;
        // mRequestRender starts true, so the first pass that has a context and a surface draws a
        // frame without an explicit requestRender.
        mRequestRender = true;
        mWantRenderNotification = false;
        mRenderer = renderer;
        mEglHelper = helper;
        mRequestPaused = false;
        mPaused = false;
    }

    /**
     * True only with a context, some EGL surface (window or dummy), no pause and a pending
     * request; the locked loop breaks out to draw exactly when this holds.
     */
    private boolean ableToDraw() {
        return mHaveEglContext && (mHaveViewEGLSurface || mHaveDummyEGLSurface) && !mPaused && mRequestRender;
    }

    /**
     * The dummy flag follows the helper's result and the view flag is always cleared, so after
     * this call at most one surface flag is true.
     */
    private void createDummyEGLSurface() {
        if (mEglHelper.createDummySurface2()) {
            mHaveDummyEGLSurface = true;
        } else {
            mHaveDummyEGLSurface = false;
        }
        mHaveViewEGLSurface = false;
    }

    /**
     * Falls back to a dummy surface when the window surface fails; the view flag then stays false,
     * so the locked loop retries this on each pass while a view surface is present.
     */
    private void createViewEGLSurface() {
        if (mEglHelper.createWindowSurface()) {
            mHaveViewEGLSurface = true;
            mHaveDummyEGLSurface = false;
        } else {
            createDummyEGLSurface();
        }
    }

    /**
     * Body of the render thread. Each outer pass takes mRenderLock and loops on mCondition until
     * there is an exit request, a queued event or ableToDraw(), then releases the lock to run the
     * event or call the renderer and swap. Locals such as lostEglContext, needSwap and
     * doRenderNotification carry results from the unlocked half of one pass into the locked half
     * of the next.
     */
    private void guardedRun() {
        // Resets shared state at thread start; setting mHasStart here is what lets caller waits
        // begin.
        mRequestRender = true;
        mHaveEglContext = false;
        mHaveViewEGLSurface = false;
        mHaveDummyEGLSurface = false;
        mWantRenderNotification = false;
        mHasStart = true;
        mErrorState = false;
        mNotifySurfaceCreated = false;

        boolean lostEglContext = false;
        boolean rendererChanged = false; // set in critical scope
        boolean needSwap = false;
        boolean wantRenderNotification = false;
        boolean doRenderNotification = false;


        GL10 gl = null; //这里为兼容gl10，一般不会出这个问题的

        int w = 0; //设置size必须放在循环外面！
        int h = 0;

        try {
            waitLaberesta:
            while (true) {
                Runnable event = null;
                try {
                    mRenderLock.lock();
                    while (true) {
                        // Exit is checked before the event queue, so events still queued when the
                        // request is seen never run; returning goes through the finally block that
                        // tears EGL down.
                        if (mShouldExit) {
                            return;
                        }

                        // Events take priority over all state handling: one is taken per pass and
                        // the outer loop continues, so three queued events all run before the next
                        // frame.
                        if (!mEventQueue.isEmpty()) {
                            event = mEventQueue.remove(0);
                            break;
                        }

                        boolean pausing = false;
                        // mPaused follows mRequestPaused only here, on this thread; pausing is
                        // true only for the step into pause, and the signals release onPause or
                        // onResume waiting for the change.
                        if (mPaused != mRequestPaused) {
                            pausing = mRequestPaused;
                            mPaused = mRequestPaused;
                            mCondition.signalAll();
                            singnalDestroyConditionV2();
                        }

                        // The context is created lazily, also after a lost-context teardown; if
                        // createEglContext throws, mHaveEglContext stays false so a later pass
                        // retries, and mErrorState ends surfaceCreated and onWindowResize waits.
                        if (!mHaveEglContext) {
                            try {
                                mEglHelper.createEglContext();
                                mHaveEglContext = true;
                                gl = (GL10) mEglHelper.createGL2();
                            } catch (Exception e) {
                                Logger.e(TAG, "[" + LOG_PREFIX + "]createEGLContext Exception = " + e.toString());
                                mErrorState = true;
                            }
                            mCondition.signalAll();
                            singnalDestroyConditionV2();
                        }

                        // Set by the previous pass when the swap reported EGL_CONTEXT_LOST;
                        // clearing mNotifySurfaceCreated makes onSurfaceCreated run again once a
                        // new context exists.
                        if (lostEglContext) {
                            stopEglSurfaceLocked();
                            stopEglContextLocked();
                            mNotifySurfaceCreated = false;
                            lostEglContext = false;
                            mErrorState = true;
                            mCondition.signalAll();
                            singnalDestroyConditionV2();
                        }

                        // Entering pause drops the EGL surfaces but keeps the context; while
                        // paused the creation steps below are skipped.
                        if (pausing) {
                            if (mHaveViewEGLSurface || mHaveDummyEGLSurface) {
                                stopEglSurfaceLocked();
                            }
                        }
                        // mWaitingForViewSurface is this thread's acknowledgement: it turns true
                        // once the EGL surface is destroyed after surfaceDestroyed, which ends
                        // that method's wait, so the destroy condition is signalled
                        // unconditionally here because surfaceDestroyed always waits on it.
                        if (!mHaveViewSurface) {
                            if (!mWaitingForViewSurface) {
                                TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]noticed view surface lost tid=" + getId());
                                mWaitingForViewSurface = true;
                                stopEglSurfaceLocked();
                                mCondition.signalAll();
                                singnalDestroyCondition();
                            } //这时surface已经销毁，所以不用再在surfaceDestroy中再去stopEgl
                        } else if (mWaitingForViewSurface) {
                            // Clearing the flag ends surfaceCreated's wait, which loops only while
                            // mWaitingForViewSurface is true.
                            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]noticed view surface acquired tid=" + getId());
                            mWaitingForViewSurface = false;
                            mCondition.signalAll();
                            singnalDestroyCondition();
                        }

                        // Copies the size into w and h for onSurfaceChanged after the lock is
                        // released, and arms a render notification so onWindowResize's wait can
                        // end once that frame completes. With both refreshEGLWhenSizeChange and
                        // mFixSizeChangeBug set, the surface is destroyed here and, its flags now
                        // cleared, recreated a few lines below in this same pass.
                        if (mSizeChanged) {
                            w = mWidth;
                            h = mHeight;
                            mSizeChanged = false;
                            if (refreshEGLWhenSizeChange.get() && mFixSizeChangeBug) {
                                stopEglSurfaceLocked();
                            }
                            rendererChanged = true;
                            mWantRenderNotification = true;
                        }

                        // Without a view surface a dummy surface keeps the context drawable
                        // offscreen; with one, a window surface is tried, and
                        // mFinishedCreatingEglSurface is set after either outcome, ending
                        // surfaceCreated's wait.
                        if (!mHaveViewSurface) {
                            if (!mHaveDummyEGLSurface) {
                                if (!mPaused) {
                                    createDummyEGLSurface();
                                }
                            }
                        } else {
                            if (!mHaveViewEGLSurface && !mPaused) {
                                createViewEGLSurface();
                                mFinishedCreatingEglSurface = true;
                                mCondition.signalAll();
                                singnalDestroyConditionV2();
                            }
                        }
                        // Reaching here unpaused with no surface of either kind sets mErrorState,
                        // which releases surfaceCreated and onWindowResize waiters instead of
                        // leaving them blocked.
                        if (!mPaused && !mHaveViewEGLSurface && !mHaveDummyEGLSurface) {
                            Logger.e(TAG, "[" + LOG_PREFIX + "]createEGLSurface failed tid=" + getId());
                            mErrorState = true;
                            mCondition.signalAll();
                            singnalDestroyConditionV2();
                        }

                        // Completes a notification armed by the previous pass once its frame was
                        // drawn and, for a window surface, swapped; the callback runs on this
                        // thread with mRenderLock held, and mRenderComplete lets onResume and
                        // onWindowResize return.
                        if (doRenderNotification) {
                            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]doRenderNotification tid=" + getId());
                            mWantRenderNotification = false;
                            doRenderNotification = false;
                            mRenderComplete = true;
                            if (mFinishDrawingRunnable != null) {
                                mFinishDrawingRunnable.run();
                                mFinishDrawingRunnable = null;
                            }
                            mCondition.signalAll();
                            singnalDestroyConditionV2();
                        }

                        // A swap is planned only for a window surface; frames drawn to the dummy
                        // surface are never swapped. mWantRenderNotification stays set until the
                        // notification step clears it.
                        if (ableToDraw()) {
                            mRequestRender = false;
                            mCondition.signalAll();
                            singnalDestroyConditionV2();
                            if (mWantRenderNotification) {
                                wantRenderNotification = true;
                            }
                            if (mHaveViewEGLSurface) {
                                needSwap = true;
                            }
                            break;
                        }
                        // Every wait is logged only with mEnableGLThreadLog; otherwise only while
                        // the frame count is a multiple of mGLLogFrameFreq, e.g. with 300 at
                        // counts 0, 300 and 600, and then at every wait while the count stays
                        // there.
                        if (mEnableGLThreadLog || mGlFrameCount % mGLLogFrameFreq == 0) {
                            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]waiting tid=" + getId()
                                    + "\nmHaveEglContext: " + mHaveEglContext
                                    + "\nmHaveViewSurface: " + mHaveViewSurface
                                    + "\nmHaveViewEGLSurface: " + mHaveViewEGLSurface
                                    + "\nmWaitingForViewSurface: " + mWaitingForViewSurface
                                    + "\nmFinishedCreatingEglSurface: " + mFinishedCreatingEglSurface
                                    + "\nmHaveDummyEGLSurface: " + mHaveDummyEGLSurface
                                    + "\nmPaused: " + mPaused
                                    + "\nmWidth: " + mWidth
                                    + "\nmHeight: " + mHeight
                                    + "\nmRequestRender: " + mRequestRender
                            );
                        }
                        // await releases mRenderLock until a caller signals and then reacquires
                        // it; the loop rechecks every flag because any of them may have changed
                        // meanwhile.
                        mCondition.await();
                    }

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    mRenderLock.unlock();
                }

                // Events run without the lock so callers can still set flags or queue more work;
                // continue skips the renderer callbacks for this pass.
                if (event != null) {
                    event.run(); // run some event in runnable queue, outside of lock
                    continue waitLaberesta;
                }

                // onSurfaceCreated is called once per EGL context, and only after the context is
                // ready, so resources are never loaded before GL is set up. mNotifySurfaceCreated
                // is reset when a lost context is torn down.
                if (!mNotifySurfaceCreated) {
                    try {
                        if (mEglHelper.isContextReady()) { //这里需要保证加载resource和设置surface时一定要在opengl 初始化成功之后
                            mNotifySurfaceCreated = true;
                            mRenderer.onSurfaceCreated(gl, mEglHelper.eglConfig);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "[" + LOG_PREFIX + "]onSurfaceCreated failed " + e.toString());
                    }
                }

                // Uses the w and h captured under the lock, so a resize arriving after the lock
                // was released is applied on a later pass instead of mixing sizes.
                if (rendererChanged) {
                    TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onSurfaceChanged(" + w + ", " + h + ")");
                    try {
                        if (mEglHelper.isContextReady()) {
                            mRenderer.onSurfaceChanged(gl, w, h);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "[" + LOG_PREFIX + "]onSurfaceChanged failed " + e.toString());
                    }
                    rendererChanged = false;
                }
                try {
                    // Without a ready context nothing is drawn and the pass returns to the locked
                    // loop.
                    if (!mEglHelper.isContextReady()) {
                        continue;
                    }
                    if (mEnableGLThreadLog || mGlFrameCount % mGLLogFrameFreq == 0) {
                        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onDrawFrame tid=" + getId());
                    }
                    // mGlFrameCount counts only frames whose onDrawFrame returned, and drives the
                    // periodic log filter.
                    mRenderer.onDrawFrame(gl);
                    mGlFrameCount++;
                    if (needSwap) {
                        try {
                            int swapError = mEglHelper.swapBuffers();
                            // swapBuffers returns an EGL error code: success needs nothing, a lost
                            // context is torn down at the start of the next locked pass, and any
                            // other code destroys the surface under the lock so the locked loop
                            // recreates it.
                            switch (swapError) {
                                case EGL11.EGL_SUCCESS:
                                    break;
                                case EGL11.EGL_CONTEXT_LOST:
                                    lostEglContext = true;
                                    Logger.e(TAG, "[" + LOG_PREFIX + "]egl context lost tid=" + getId());
                                    break;
                                default:
                                    EglRenderHelper.logEglError(TAG, "eglSwapBuffers", swapError);
                                    try {
                                        mRenderLock.lock();
                                        stopEglSurfaceLocked();
                                        mCondition.signalAll();
                                    } finally {
                                        mRenderLock.unlock();
                                    }
                                    singnalDestroyConditionV2();
                                    break;
                            }
                        } finally {
                            // needSwap is cleared even when the swap throws, so a failed swap is
                            // not repeated without a new frame.
                            needSwap = false;
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "[" + LOG_PREFIX + "]onDrawFrame failed " + e.toString());
                    continue;
                }
                // Arms the notification for the next locked pass, so the callback only ever
                // follows a drawn frame.
                if (wantRenderNotification) {
                    doRenderNotification = true;
                    wantRenderNotification = false;
                }
            }
        } finally {
            // Runs on every exit from guardedRun, including exceptions, so the EGL surface and
            // context are released on the render thread itself.
            try {
                mRenderLock.lock();
                TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "] quit.");
                stopEglSurfaceLocked();
                stopEglContextLocked();
            } finally {
                mRenderLock.unlock();
            }
            singnalDestroyCondition();
        }
    }

    /**
     * Wakes all waiters on the second condition. Its waiters never hold mRenderLock while waiting,
     * and the render loop may call this with mRenderLock held, so the lock order is always
     * mRenderLock before mSurfaceDestroyLock, never the reverse.
     */
    private void singnalDestroyCondition() {
        try {
            mSurfaceDestroyLock.lock();
            mSurfaceDestroyCondition.signalAll();
        } finally {
            mSurfaceDestroyLock.unlock();
        }
    }


    /**
     * Signals the second condition only when mFixSfCreateAnr is set, since only then do
     * surfaceCreated and onWindowResize wait on it; the transitions surfaceDestroyed and
     * requestExitAndWait wait for use the unconditional signal.
     */
    private void singnalDestroyConditionV2() {
        if (mFixSfCreateAnr) {
            singnalDestroyCondition();
        }
    }

    /**
     * Stop the EGL context.
     */
    private void stopEglContextLocked() {
        // Precondition: mRenderLock held. Guarded by mHaveEglContext, so the lost-context path
        // followed by the exit path finishes the context once.
        if (mHaveEglContext) {
            mEglHelper.finish2();
            mHaveEglContext = false;
            mCondition.signalAll();
            singnalDestroyConditionV2();
        }
    }

    /**
     * Stop the EGL surface.
     */
    private void stopEglSurfaceLocked() {
        // Precondition: mRenderLock held. destroySurface2 is called whether or not a surface flag
        // is set, and both flags are cleared so creation runs again on a later unpaused pass.
        mEglHelper.destroySurface2();
        mHaveViewEGLSurface = false;
        mHaveDummyEGLSurface = false;
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]finalize");
    }

    @Override
    public GLRenderer getRender() {
        if (mWaitTime > 0) {
            return mRenderer;
        } else {
            try {
                mRenderLock.lock();
                return mRenderer;
            } finally {
                mRenderLock.unlock();
            }
        }
    }

    @Override
    public boolean isViewAttached() {
        // True from the start of surfaceCreated until surfaceDestroyed has finished its wait; read
        // without mRenderLock.
        return mViewAttached.get();
    }

    @Override
    public void onPause() {
        try {
            mRenderLock.lock();
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onPause");
            mRequestPaused = true;
            mCondition.signalAll();

            while ((mHasStart && !mExited && !mPaused)) {
                try {
                    if (mWaitTime > 0) {
                        if (!mCondition.await(mWaitTime, TimeUnit.MILLISECONDS)) {
                            Logger.e(TAG, "[" + LOG_PREFIX + "]onPause await timeout");
                            break;
                        }
                    } else {
                        mCondition.await();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onPause return");
        } catch (Throwable e) {
            Logger.i(TAG, "[" + LOG_PREFIX + "]onPause error");
        } finally {
            mRenderLock.unlock();
        }
        singnalDestroyConditionV2();
    }

    @Override
    public void onResume() {
        try {
            mRenderLock.lock();
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onResume");
            mRequestPaused = false;
            mRequestRender = true;
            mRenderComplete = false;
            mCondition.signalAll();

            while (mHasStart && !mExited && mPaused && !mRenderComplete) {
                try {
                    if (mWaitTime > 0) {
                        if (!mCondition.await(mWaitTime, TimeUnit.MILLISECONDS)) {
                            Logger.e(TAG, "[" + LOG_PREFIX + "]onResume await timeout");
                            break;
                        }
                    } else {
                        mCondition.await();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onResume return");
        } catch (Throwable e) {
            Logger.e(TAG, "[" + LOG_PREFIX + "]onResume error");
        } finally {
            mRenderLock.unlock();
        }
        singnalDestroyConditionV2();
    }

    @Override
    public void onWindowResize(int w, int h) {
        try {
            mRenderLock.lock();
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onWindowResize tid = " + getId() + " " + w + " | " + h);
            mWidth = w;
            mHeight = h;
            mSizeChanged = true;
            mRequestRender = true;
            mRenderComplete = false;

            mErrorState = false;

            if (Thread.currentThread() == this) {
                return;
            }
            mCondition.signalAll();
            // The wait uses mCondition while still holding mRenderLock, or, with mFixSfCreateAnr
            // set, the second condition below. It ends when the thread takes the frame (clearing
            // mRequestRender), completes a notification, pauses, errors, exits, or one timed wait
            // expires.
            if (!mFixSfCreateAnr) {
                while (mHasStart && !mExited && !mPaused && mRequestRender && !mRenderComplete && !mErrorState) {
                    try {
                        if (mWaitTime > 0) {
                            if (!mCondition.await(mWaitTime, TimeUnit.MILLISECONDS)) {
                                Logger.e(TAG, "[" + LOG_PREFIX + "]onWindowResize await timeout");
                                break;
                            }
                        } else {
                            mCondition.await();
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onWindowResize return");
        } catch (Throwable e) {
            Logger.e(TAG, "[" + LOG_PREFIX + "]onWindowResize error");
        } finally {
            mRenderLock.unlock();
        }

        // Same wait on the second condition, reading the flags without mRenderLock; the render
        // thread signals it through singnalDestroyConditionV2 at each of those transitions.
        if (mFixSfCreateAnr) {
            try {
                mSurfaceDestroyLock.lock();
                while (mHasStart && !mExited && !mPaused && mRequestRender && !mRenderComplete && !mErrorState) {
                    try {
                        if (mWaitTime > 0) {
                            if (!mSurfaceDestroyCondition.await(mWaitTime, TimeUnit.MILLISECONDS)) {
                                Logger.e(TAG, "[" + LOG_PREFIX + "]onWindowResize await timeout");
                                break;
                            }
                        } else {
                            mSurfaceDestroyCondition.await();
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
                TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]onWindowResize return");
            } catch (Throwable e) {
                Logger.e(TAG, "[" + LOG_PREFIX + "]onWindowResize error");
            } finally {
                mSurfaceDestroyLock.unlock();
            }
        }
    }

    /**
     * Queue an "event" to be run on the GL rendering thread.
     *
     * @param r the runnable to be run on the GL rendering thread.
     */
    public void queueEvent(Runnable r) {
        // Events run in FIFO order on the render thread, outside mRenderLock, one per outer pass
        // and before any drawing; events still queued once exit is seen never run.
        try {
            mRenderLock.lock();
            mEventQueue.add(r);
            mCondition.signalAll();
        } finally {
            mRenderLock.unlock();
        }
        singnalDestroyConditionV2();
    }

    @Override
    public void refreshEGLWhenSizeChange(boolean ableTorefresh) {
        // Only stored; it takes effect at the render thread's next size change, and only when
        // mFixSizeChangeBug is also true.
        refreshEGLWhenSizeChange.set(ableTorefresh);
    }

    @Override
    public void requestExitAndWait() {
        try {
            mRenderLock.lock();
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]requestExitAndWait tid=" + getId());
            mShouldExit = true;
            mCondition.signalAll();
        } catch (Throwable e){
            Logger.e(TAG, "[" + LOG_PREFIX + "]requestExitAndWait error");
        } finally {
            mRenderLock.unlock();
        }

        if (!mFixRequestExitAnr) {
            try {
                mSurfaceDestroyLock.lock();
                while (mHasStart && !mExited) {
                    try {
                        if (mWaitTime > 0) {
                            if (!mSurfaceDestroyCondition.await(mWaitTime, TimeUnit.MILLISECONDS)) {
                                Logger.e(TAG, "[" + LOG_PREFIX + "]requestExitAndWait await timeout");
                                break;
                            }
                        } else {
                            mSurfaceDestroyCondition.await();
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
                TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]requestExitAndWait return");
            } finally {
                mSurfaceDestroyLock.unlock();
            }
        }
    }

    @Override
    public void requestRender() {
        if (mWaitTime > 0) {
            try {
                if (!mRenderLock.tryLock(mWaitTime, TimeUnit.MILLISECONDS)) {
                    Logger.e(TAG, "[" + LOG_PREFIX + "]requestRender tryLock timeout");
                } else {
                    try {
                        if (mEnableGLThreadLog || mGlFrameCount % mGLLogFrameFreq == 0) {
                            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]requestRender tid=" + getId());
                        }
                        mRequestRender = true;
                        mCondition.signalAll();
                    } finally {
                        mRenderLock.unlock();
                    }
                    singnalDestroyConditionV2();
                }
            } catch (InterruptedException e) {
                Logger.e(TAG, "[" + LOG_PREFIX + "]requestRender tryLock throw InterruptedException");
            }
        } else {
            try {
                mRenderLock.lock();
                if (mEnableGLThreadLog || mGlFrameCount % mGLLogFrameFreq == 0) {
                    TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]requestRender tid=" + getId());
                }
                mRequestRender = true;
                mCondition.signalAll();
            } finally {
                mRenderLock.unlock();
            }
            singnalDestroyConditionV2();
        }
    }

    @Override
    public void run() {
        TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]starting tid=" + getId());
        try {
            guardedRun();
        } catch (Throwable e) {
            if (!TronLog.sRemoveLog) {
                Logger.e(TAG, "[" + LOG_PREFIX + "]"+ Log.getStackTraceString(e));
            }
        } finally {
            try {
                mRenderLock.lock();
                TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]exiting tid=" + getId());
                mExited = true;
                mCondition.signalAll();
            } finally {
                mRenderLock.unlock();
            }
            singnalDestroyCondition();
        }
    }

    @Override
    public void setGLRenderViewWeakRef(WeakReference<NativeRenderTarget> weakRef) {
        boolean isEqual = mGLRenderViewWeakRef != null && weakRef != null && mGLRenderViewWeakRef.get() == weakRef.get();
        if (mGLRenderViewWeakRef != null && !isEqual) {
            NativeRenderTarget oldView = mGLRenderViewWeakRef.get();
            if (oldView != null) {
                oldView.detachGLThread();
            }
        }

        mGLRenderViewWeakRef = weakRef;
        mEglHelper.setGLRenderView(weakRef);
    }

    @Override
    public void setRenderNotify(Runnable callback) {
        try {
            mRenderLock.lock();
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]setRenderNotify tid=" + getId());
            mWantRenderNotification = true;
            this.mFinishDrawingRunnable = callback;
            mCondition.signalAll();
        } finally {
            mRenderLock.unlock();
        }
        singnalDestroyConditionV2();
    }

    @Override
    public void surfaceCreated() {
        try {
            mViewAttached.set(true);
            mRenderLock.lock();
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]surfaceCreated tid=" + getId());
            mHaveViewSurface = true;
            mRequestRender = true;
            mFinishedCreatingEglSurface = false;
            mErrorState = false;
            mCondition.signalAll();
            if (!mFixSfCreateAnr) {
                while (mHasStart && !mExited && mWaitingForViewSurface && !mFinishedCreatingEglSurface && !mErrorState) {
                    try {
                        if (mWaitTime > 0) {
                            if (!mCondition.await(mWaitTime, TimeUnit.MILLISECONDS)) {
                                Logger.e(TAG, "[" + LOG_PREFIX + "]surfaceCreated await timeout");
                                break;
                            }
                        } else {
                            mCondition.await();
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]surfaceCreated return");
        } catch (Throwable e){
            Logger.e(TAG, "[" + LOG_PREFIX + "]surfaceCreated error");
        } finally {
            mRenderLock.unlock();
        }

        if (mFixSfCreateAnr) {
            try {
                mSurfaceDestroyLock.lock();
                while (mHasStart && !mExited && mWaitingForViewSurface && !mFinishedCreatingEglSurface && !mErrorState) {
                    try {
                        if (mWaitTime > 0) {
                            if (!mSurfaceDestroyCondition.await(mWaitTime, TimeUnit.MILLISECONDS)) {
                                Logger.e(TAG, "[" + LOG_PREFIX + "]surfaceCreated await timeout");

                                break;
                            }
                        } else {
                            mSurfaceDestroyCondition.await();
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
                TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]surfaceCreated return");
            } catch (Throwable e){
                Logger.e(TAG, "[" + LOG_PREFIX + "]surfaceCreated error");
            } finally {
                mSurfaceDestroyLock.unlock();
            }
        }
    }

    @Override
    public void surfaceDestroyed() {
        try {
            mRenderLock.lock();
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]surfaceDestroyed tid=" + getId());
            mHaveViewSurface = false;
            mRequestRender = false;
            mCondition.signalAll();
        } catch (Throwable e) {
            Logger.e(TAG, "[" + LOG_PREFIX + "]surfaceDestroyed error");
        } finally {
            mRenderLock.unlock();
        }
        try {
            mSurfaceDestroyLock.lock();
            while ((mHasStart && !mExited) && !mWaitingForViewSurface) {
                try {
                    if (mWaitTime > 0) {
                        if (!mSurfaceDestroyCondition.await(mWaitTime, TimeUnit.MILLISECONDS)) {
                            Logger.e(TAG, "[" + LOG_PREFIX + "]surfaceDestroyed await timeout");
                            break;
                        }
                    } else {
                        mSurfaceDestroyCondition.await();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            TronLog.logWithTag(TAG, "[" + LOG_PREFIX + "]surfaceDestroyed return");
        } finally {
            mSurfaceDestroyLock.unlock();
        }
        mViewAttached.set(false);
    }

    /**
     * Current target; replaced through setGLRenderViewWeakRef, which detaches the previous one.
     */
    private WeakReference<NativeRenderTarget> mGLRenderViewWeakRef;
    private EglRenderHelper mEglHelper;
    private GLRenderer mRenderer;
    private int mWidth;
    private int mHeight;
    /**
     * Pending frame request: set by callers, cleared by the render thread when it takes a frame,
     * one frame per request.
     */
    private boolean mRequestRender;
    /**
     * Armed render notification, set by setRenderNotify and size changes and cleared once the
     * callback step runs; the loop keeps a local copy for the frame in flight.
     */
    private boolean mWantRenderNotification;
    private boolean mShouldExit;
    private boolean mExited;
    /**
     * mRequestPaused is the callers' request and mPaused the state the render thread has applied;
     * onPause and onResume wait for them to match.
     */
    private boolean mRequestPaused;
    private boolean mPaused;

    private boolean mHaveEglContext;
    private boolean mHaveDummyEGLSurface;
    private boolean mHaveViewEGLSurface;
    /**
     * Set only at the start of guardedRun; every caller wait requires it, so calls made before
     * start() never block.
     */
    private boolean mHasStart;
    /**
     * Whether onSurfaceCreated has run for the current context; cleared on lost-context teardown.
     */
    private boolean mNotifySurfaceCreated;

    /**
     * Set on context or surface creation failure and on a lost context; cleared by surfaceCreated
     * and onWindowResize, whose waits end when it is set.
     */
    private boolean mErrorState;
    private boolean mHaveViewSurface;
    /**
     * Render thread's acknowledgement that the view surface is gone and its EGL surface destroyed.
     */
    private boolean mWaitingForViewSurface;
    private boolean mFinishedCreatingEglSurface;
    /**
     * Set when a render notification completes; reset by onResume and onWindowResize before they
     * wait.
     */
    private boolean mRenderComplete;
    private boolean mFixDestroyAnr;

    /**
     * Set by onWindowResize and consumed by the render thread, which copies mWidth and mHeight at
     * that moment.
     */
    private boolean mSizeChanged = false;
    private Runnable mFinishDrawingRunnable = null;
    /**
     * Guards the plain boolean state above; mCondition is its condition, and all waiting inside
     * the render loop happens on it.
     */
    private final ReentrantLock mRenderLock;
    private final Condition mCondition;
    private boolean mFixRequestExitAnr;
    private boolean mFixSfCreateAnr;
    /**
     * Second lock and condition for waits that must not hold mRenderLock; when both locks are
     * held, this one is always taken second.
     */
    private ReentrantLock mSurfaceDestroyLock;
    private Condition mSurfaceDestroyCondition;

    private AtomicBoolean mViewAttached = new AtomicBoolean(false);
    private AtomicBoolean refreshEGLWhenSizeChange = new AtomicBoolean(false);
    /**
     * Plain ArrayList accessed only with mRenderLock held; remove(0) gives FIFO order.
     */
    private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
    protected boolean mEnableGLThreadLog = false;
    /**
     * Milliseconds for each timed wait and for requestRender's tryLock; 0 or less means untimed
     * waits and a locking getRender. A timeout ends a wait after a single expiry.
     */
    protected int mWaitTime = 0;
    /**
     * Divisor for the periodic logs; it must be non-zero whenever mEnableGLThreadLog is false,
     * since long modulo by zero throws ArithmeticException.
     */
    protected int mGLLogFrameFreq = 300;
    private long mGlFrameCount = 0;
    /**
     * Checked only on a size change, together with refreshEGLWhenSizeChange, to decide whether the
     * EGL surface is rebuilt.
     */
    protected boolean mFixSizeChangeBug = false;
}
