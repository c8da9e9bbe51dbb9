/*
 * Runs Runnables on three Android loopers: the main looper, the looper of the thread that built
 * the instance (or the main looper if that thread has none), and a dedicated handler thread from
 * the thread pool. Each target has its own PddHandler, guarded by its own fair lock. A task runs
 * inline when the caller is already on the target looper and there is no delay; otherwise it is
 * posted. release or finalize drops pending tasks, nulls the handlers and quits the work thread.
 * After that, every post is ignored.
 */
package com.valdanor.pdd_av_fundation.pddplayer.thread;

import android.os.HandlerThread;
import android.os.Looper;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.TaskExecutor;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.locks.ReentrantLock;

public class PlayerThreadImpl implements IPlayerThread {

    private static final String TAG = "PlayerThreadImpl";

    private TaskExecutor.TaskToken mMainHandler;
    private TaskExecutor.TaskToken mExternalHandler;
    private TaskExecutor.TaskToken mWorkHandler;

    /**
     * The instance hash code is used to tell instances apart in the logs.
     */
    private String LOG_PREFIX = "";

    /**
     * Each fair lock grants access in request order and guards one handler field, so a post cannot
     * interleave with release nulling that handler.
     */
    private ReentrantLock mWorkLock = new ReentrantLock(true);
    private ReentrantLock mExternalLock = new ReentrantLock(true);
    private ReentrantLock mMainLock = new ReentrantLock(true);

    /**
     * volatile, so runOnWorkThread's unlocked check on another thread sees a release at once.
     */
    private volatile boolean mHasReleased = false;

    private PddHandler mWorkPddHandler;
    private PddHandler mMainPddHandler;
    private PddHandler mExternalPddHandler;

    private HandlerThread mWorkThread;

    public PlayerThreadImpl() {
        LOG_PREFIX = NullSafeOps.safeObjectHashCode(this) + "";
        PlayerLogger.i(TAG, LOG_PREFIX, "constructor ");

        // AVSDK 主线程
        mMainPddHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, Looper.getMainLooper()).build();
        // AVSDK 调用方线程
        mExternalPddHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).build();

        // The fields start null, so this branch always creates the work thread and its handler.
        if (mWorkThread == null) {
            mWorkThread = ThreadPool.getInstance().createSubBizHandlerThread(SubThreadBiz.PlayerSdk);
            mWorkPddHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, mWorkThread.getLooper()).build();
        }
    }

    private void doRelease() {
        PlayerLogger.i(TAG, LOG_PREFIX, "doRelease");
        // Setting the flag before taking any lock makes runOnWorkThread stop accepting tasks even
        // while release is still clearing the handlers.
        mHasReleased = true;

        try
        {
            // The locks are taken one after another and never nested, as in each posting method,
            // so their order cannot deadlock.
            mMainLock.lock();
            if (mMainPddHandler != null) {
                mMainPddHandler.removeCallbacksAndMessages(null);
                mMainPddHandler = null;
            }
        }
        finally {
            mMainLock.unlock();
        }

        try
        {
            mExternalLock.lock();
            if (mExternalPddHandler != null) {
                mExternalPddHandler.removeCallbacksAndMessages(null);
                mExternalPddHandler = null;
            }
        }
        finally {
            mExternalLock.unlock();
        }

        try
        {
            mWorkLock.lock();
            if (mWorkPddHandler != null) {
                mWorkPddHandler.removeCallbacksAndMessages(null);
                mWorkPddHandler = null;
            }
            if (mWorkThread != null) {
                // Pending work-handler tasks were already removed above; quit then ends the
                // thread's looper.
                mWorkThread.quit();
                mWorkThread = null;
                PlayerLogger.i(TAG, LOG_PREFIX, "doRelease end");
            }
        }
        finally
        {
            mWorkLock.unlock();
        }
    }

    /**
     * A static helper that uses none of the instance handlers, so it still works after release.
     * Example: called from a background thread, r is queued through uiTask; called on the main
     * thread, it runs immediately.
     */
    public static void runOnUIThread(Runnable r) {
        if (r == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK,"PlayerThreadImpl#runOnUIThread", r);
        } else {
            r.run();
        }
    }


    // GC 触发 释放
    @Override
    protected void finalize() throws Throwable {
        PlayerLogger.i(TAG, LOG_PREFIX, "finalize");
        // A later or repeated doRelease finds every handler and the thread null, so beyond logging
        // it changes nothing.
        doRelease();
        super.finalize();
    }

    // 主动触发 释放
    @Override
    public void release() {
        PlayerLogger.i(TAG, LOG_PREFIX, "release");
        doRelease();
    }

    @Override
    public void removeAllExternalMessages() {
        try
        {
            mExternalLock.lock();
            if (mExternalPddHandler != null) {
                mExternalPddHandler.removeCallbacksAndMessages(null);
            }
        }
        finally {
            mExternalLock.unlock();
        }

        try
        {
            mMainLock.lock();
            if (mMainPddHandler != null) {
                mMainPddHandler.removeCallbacksAndMessages(null);
            }
        }
        finally {
            mMainLock.unlock();
        }
    }

    @Override
    public void runOnExternalThread(Runnable r) {
        runOnExternalThread(r, 0);
    }

    @Override
    public void runOnExternalThread(Runnable r, long delayMs) {
        if (r == null) {
            return;
        }

        // The decision is made under the lock, but the task runs after unlocking, so other threads
        // never wait on the lock while it runs.
        int runnableTaskNow = 0;
        try
        {
            mExternalLock.lock();
            if (mExternalPddHandler != null) {
                // Example: on the external looper with delayMs 0 (or negative), the task runs
                // inline; with delayMs 100, or from any other thread, it is posted.
                if (Looper.myLooper() == mExternalPddHandler.getLooper() && delayMs <= 0) {
                    runnableTaskNow = 1;
                } else {
                    mExternalPddHandler.postDelayed("PlayerThreadImpl#runOnExternalThread", r, delayMs);
                }
            }
        }
        finally {
            mExternalLock.unlock();
        }
        if (runnableTaskNow>0) {
            r.run();
        }
    }


    @Override
    public void runOnMainThread(Runnable r) {
        runOnMainThread(r, 0);
    }

    @Override
    public void runOnMainThread(Runnable r, long delayMs) {
        if (r == null) {
            return;
        }

        int runnableTaskNow = 0;
        try
        {
            mMainLock.lock();
            if (mMainPddHandler != null) {
                // The task is compared against the main looper; this matches mMainPddHandler,
                // which was built on it.
                if (Looper.myLooper() == Looper.getMainLooper() && delayMs <= 0) {
                    runnableTaskNow = 1;
                } else {
                    mMainPddHandler.postDelayed("PlayerThreadImpl#runOnMainThread", r, delayMs);
                }
            }
        }
        finally
        {
            mMainLock.unlock();
        }
        if (runnableTaskNow>0)
            r.run();
    }

    @Override
    public void runOnWorkThread(Runnable r) {
        runOnWorkThread(r, 0);
    }

    @Override
    public void runOnWorkThread(Runnable r, long delayMs) {
        if (r == null) {
            return;
        }

        if (mHasReleased) {
            return;
        }

        // The local copy lets this fast path skip the lock, and a concurrent release cannot null
        // it between the null check and getLooper.
        PddHandler pddHandler = mWorkPddHandler;
        if (pddHandler != null && Looper.myLooper() == pddHandler.getLooper() && delayMs <= 0) {
            r.run();
            return;
        }

        try
        {
            mWorkLock.lock();
            // Checked again under the lock because release may have nulled the handler after the
            // flag test; the task is then dropped.
            if (mWorkPddHandler != null) {
                mWorkPddHandler.postDelayed("PlayerThreadImpl#runOnWorkThread", r, delayMs);
            }
        }
        finally
        {
            mWorkLock.unlock();
        }
    }
}
