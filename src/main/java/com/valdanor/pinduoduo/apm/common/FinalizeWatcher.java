/*
 * Runs a caller-supplied callback after a watched object has been reclaimed by the garbage
 * collector. It detects this through phantom references, not by overriding finalize(). The static
 * watch() lazily builds one instance, whose constructor loads a native library, reads whether
 * callbacks run asynchronously, and starts an endless watcher task. Each watched object is wrapped
 * in a PhantomReference on a shared queue and stored with its callback in a map that is locked on
 * itself. The watcher sleeps while the map is empty and otherwise blocks on the queue. For each
 * reference it dequeues, it removes and runs that reference's callback.
 */
package com.valdanor.pinduoduo.apm.common;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.thread.PapmThreadPool;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;


import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 检测 Java 对象是否被执行 finalize()
 */
public class FinalizeWatcher {

    /**
     * Volatile so that the unlocked first check in getInstance() sees a fully built instance
     * published by another thread.
     */
    private static volatile FinalizeWatcher instance;

    private ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    /**
     * Keeps each PhantomReference strongly reachable until it is dequeued. PhantomReference does
     * not override equals or hashCode, so lookups here are by identity.
     */
    private Map<PhantomReference, Callback> finalizeCallbacks = new HashMap<>();
    private boolean soLoaded = false;
    private boolean useAsyncExecutor = false;

    private FinalizeWatcher() {
        try {
            System.loadLibrary("papmCommon");
            soLoaded = true;
            Log2.info("FinalizeWatcher", "papmCommon so load success.");

            // Reached only when the library loads. If loadLibrary throws, callbacks stay
            // synchronous, but the watcher still starts.
            ApmConfig apmConfig = PapmContext.getInstance().getConfig();
            if (apmConfig != null) {
                useAsyncExecutor = apmConfig.isFinalizeAsync();
            }

        } catch (Throwable throwable) {
            Log2.error("FinalizeWatcher", "FinalizeWatcher init error.", throwable);
        }
        startWatchThread();
    }

    private static FinalizeWatcher getInstance() {

        if (null != instance) return instance;

        // The second check under the lock stops two racing threads from each building an instance
        // and starting two watcher loops.
        synchronized (FinalizeWatcher.class) {

            if (null == instance) instance = new FinalizeWatcher();

            return instance;
        }
    }

    public static void watch(Object obj, Callback callback) {
        getInstance().registerWatch(obj, callback);
    }

    private void registerWatch(Object obj, Callback callback) {
        PhantomReference reference = new PhantomReference<>(obj, referenceQueue);
        synchronized (finalizeCallbacks) {
            SafeCalls.put(finalizeCallbacks, reference, callback);
            // Wakes the watcher if it is waiting because the map was empty.
            finalizeCallbacks.notify();
            Log2.info("FinalizeWatcher", "watchObject: obj: " + obj + " callback: " + callback);
        }
    }

    private void startWatchThread() {
        ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.AutoCleaner).execute(
                "FinalizeWatcher#startWatchThread", new Runnable() {

                    @SuppressWarnings("InfiniteLoopStatement")
                    @Override
                    public void run() {

                        while (true) {

                            // The queue is read outside this lock, so registerWatch can add
                            // entries while the thread blocks in remove().
                            synchronized (finalizeCallbacks) {
                                if (finalizeCallbacks.isEmpty()) {
                                    try {
                                        Log2.info("FinalizeWatcher",
                                                "finalizeCallbacks is empty, wait.");
                                        finalizeCallbacks.wait();
                                    } catch (InterruptedException e) {
                                        Log2.error("FinalizeWatcher", "InterruptedException 1", e);
                                    }
                                }
                            }

                            Log2.info("FinalizeWatcher",
                                    "finalizeCallbacks not empty, watch referenceQueue.");

                            try {
                                PhantomReference<?> reference = (PhantomReference<?>) referenceQueue.remove();
                                synchronized (finalizeCallbacks) {
                                    Callback callback = (Callback) finalizeCallbacks.remove(reference);
                                    Log2.info("FinalizeWatcher", "referenceQueue.remove: " + reference + " callback: " + callback);
                                    if (callback != null) {
                                        // In synchronous mode the callback runs on the watcher
                                        // thread while it holds the map lock. Other threads
                                        // calling watch() block until the callback returns.
                                        Runnable runnable = () -> invokeCallback(callback);
                                        if (FinalizeWatcher.this.useAsyncExecutor) {
                                            PapmThreadPool.getInstance().getWorkerHandler().post("FinalizeWatcher#callback", runnable);
                                        } else {
                                            runnable.run();
                                        }
                                    }

                                }
                            } catch (InterruptedException e) {
                                Log2.error("FinalizeWatcher", "InterruptedException 2", e);
                            }
                        }
                    }

                    // Catches every Throwable so a failing callback cannot end the loop.
                    private void invokeCallback(Callback callback) {
                        try {
                            callback.onFinalize();
                        } catch (Throwable throwable) {
                            Log2.error("FinalizeWatcher", "onFinalize error.", throwable);
                        }
                    }
                });
    }

    static native void applyFreeFunction(long funcAddr, long objAddr);

    /**
     * Called at most once per watch() call, because its map entry is removed before it runs.
     */
    public interface Callback {

        void onFinalize();
    }
}
