/*
 * Keeps one shared pool of prebuilt VMState objects. obtainVMState takes one from the pool when
 * available and binds it to the caller's context; if the pool is then at or below its low
 * watermark, it schedules a refill for the next idle pass. If the pool is empty, it constructs a
 * fresh VMState for the context instead. The time spent acquiring and triggering preload is
 * recorded on the LegoContext. The preloading flag stops a second refill from being scheduled
 * while one is pending.
 */
package com.valdanor.pinduoduo.lego.v8.pool;

import android.os.MessageQueue;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;

import xmg.mobilebase.lego.c_m2.VMState;

public class VMStatePool {

    private volatile boolean preloading;

    private ObjectPool<VMState> pool;

    int batchSize = 8;
    int lowWater = 3;

    private VMStatePool() {
    }

    /**
     * The holder class defers creating the singleton until getInstance first runs, and JVM class
     * initialization ensures it is created once.
     */
    private static class VMStatePoolHolder {
        private static final VMStatePool INSTANCE = new VMStatePool();
    }

    public static VMStatePool getInstance() {
        return VMStatePoolHolder.INSTANCE;
    }

    private void preloadIfLow(boolean async) {
        if (!preloading && pool != null && pool.isLow()) {
            schedule(async, preloader());
        }
    }

    private void post(Runnable preloader) {
        LegoHandler.runSingleTask(preloader);
    }

    /**
     * With async set, the task waits for the looper to go idle. Returning false from queueIdle
     * removes the idle handler, so the task is posted only once.
     */
    private void schedule(boolean async, final Runnable task) {
        if (async) {
            LegoHandler.runOnIdle(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    post(task);
                    return false;
                }
            });
        } else {
            post(task);
        }
    }

    private Runnable preloadTask;

    /**
     * Sets preloading before returning, so the caller is expected to schedule the returned task.
     * The same Runnable instance is reused on every call.
     */
    public Runnable preloader() {
        preloading = true;
        if (null == preloadTask) {
            preloadTask = new Runnable() {
                @Override
                public void run() {
                    if (null != pool) {
                        // Fills every free slot, so after a run the pool is at capacity.
                        int size = pool.remaining();
                        for (int i = 0; i < size; i++) {
                            pool.release(new VMState());
                        }
                        // Clearing the flag only after the fill lets the next low pool trigger a
                        // new refill.
                        preloading = false;
                    }
                    PLog.d("Pdd.LegoStaticObjPool", "CreateVmState");
                }
            };
        }
        return preloadTask;
    }

    public VMState obtainVMState(LegoContext context) {
        long ts = LegoUtils.nowNanos();
        VMState state = null;
        if (null != pool) {
            state = pool.acquire();
        }
        context.vmStateAcquireCost = LegoUtils.nowNanos() - ts;
        if (null != state) {
            // A pooled state is rebound to this context before use. The refill check runs only on
            // this path, because building a fresh state does not drain the pool.
            state.initWithContext(context);
            ts = LegoUtils.nowNanos();
            preloadIfLow(true);
            context.vmStatePreloadCost = (LegoUtils.nowNanos() - ts);
        } else {
            state = new VMState(context);
        }
        return state;
    }
}
