/*
 * Routes work from callers to shared or per-key executors, Android handlers and handler threads,
 * keyed by ThreadBiz and SubThreadBiz values. Plain calls such as ioTask, computeTask and
 * delayTask go straight to a few executors that are created with the instance. The obtain and get
 * methods build a pool the first time a key is requested, store it in a map, and return that same
 * pool on later calls. UI work goes either through a PddHandler on the main looper or through View
 * post calls, which return ViewRunnable wrappers to use as removal keys. Handler threads are
 * cached per key, and the tag-based methods keep each one alive until all the tags that asked for
 * it have been released.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * All state lives in instance fields, so a second instance would build its own pools for the same
 * keys. The exception is the cached handlers, which sit in DefaultHandlerFactory's static maps.
 * Executor maps are guarded either by this object's synchronized methods or by ConcurrentHashMap.
 * Handler-thread maps are guarded by locking the map itself.
 */
class ThreadPoolManagerImpl implements ThreadPoolManager {

    /**
     * Feeds ioTask, getIoExecutor, obtainIoExecutor and the second stage of ioTaskDelay. It is
     * built with the same arguments as computeExecutor but is a separate instance, fed only by the
     * io methods.
     */
    private final DefaultPddExecutor ioExecutor = new DefaultPddExecutor(ThreadBiz.Reserved);
    private final DefaultPddExecutor computeExecutor = new DefaultPddExecutor(ThreadBiz.Reserved);
    /**
     * Passes a size argument of 1 and the name "Single". It is shared by singleTask,
     * obtainSingleExecutor() and the timer stage of ioTaskDelay, not by the per-biz single
     * executors.
     */
    private final DefaultPddScheduledExecutor singleScheduledExecutor = new DefaultPddScheduledExecutor(ThreadBiz.Reserved,
            1, "Single");
    /**
     * Shared scheduler behind delayTask, periodTask, scheduleTask and scheduleWithFixedDelay.
     * Per-biz schedulers come from obtainScheduledExecutor(ThreadBiz) and are separate objects.
     */
    private final DefaultPddScheduledExecutor scheduledExecutor = new DefaultPddScheduledExecutor(ThreadBiz.Reserved);
    /**
     * This plain HashMap is only read and written inside synchronized methods of this object. That
     * lock is what stops two callers from each creating a pool for the same new key.
     */
    private final Map<ThreadBiz, PddExecutor> bizExecutors = new HashMap();
    /**
     * Shared by obtainSubExecutor and obtainCustomPriorityExecutor. Whichever method creates the
     * entry for a key first fixes that pool's sizes. The other method then returns the stored pool
     * and does not apply its own arguments.
     */
    private final Map<SubThreadBiz, PddExecutor> subBizExecutors = new HashMap();
    /**
     * The only map written without this object's lock. getSmartExecutor relies on putIfAbsent here
     * to settle races.
     */
    private final ConcurrentHashMap<SubThreadBiz, SmartExecutor> subBizSmartExecutors = new ConcurrentHashMap();
    /**
     * These are ConcurrentHashMaps, but both are only written inside synchronized methods. The
     * check-then-create sequence in those methods is therefore atomic per call.
     */
    private final ConcurrentHashMap<ThreadBiz, PddScheduledExecutor> bizScheduledExecutors = new ConcurrentHashMap();
    private final ConcurrentHashMap<SubThreadBiz, PddScheduledExecutor> subBizScheduledExecutors = new ConcurrentHashMap();
    /**
     * Each handler-thread map and its matching tag map are guarded together by synchronized on the
     * handler-thread map. The biz and sub-biz pairs use separate locks.
     */
    private final Map<ThreadBiz, HandlerThread> bizHandlerThreads = new HashMap();
    private final Map<SubThreadBiz, HandlerThread> subBizHandlerThreads = new HashMap();
    /**
     * Each set records the tags currently holding the key's handler thread. The tag-based destroy
     * methods quit the thread only when the set becomes empty.
     */
    private final Map<ThreadBiz, Set<String>> bizThreadTags = new HashMap();
    private final Map<SubThreadBiz, Set<String>> subBizThreadTags = new HashMap();
    /**
     * Separate from the shared singleScheduledExecutor: each key here gets its own scheduler,
     * built with a size argument of 1.
     */
    private final Map<ThreadBiz, PddScheduledExecutor> bizSingleExecutors = new HashMap();
    private final Map<SubThreadBiz, PddScheduledExecutor> subBizSingleExecutors = new HashMap();
    /**
     * Bound to the main looper. uiTask and uiTaskDelay post through it, and removeUiTask cancels
     * through the same handler.
     */
    private final PddHandler uiHandler = new PddHandler(ThreadBiz.Reserved, Looper.getMainLooper());

    @Override
    public void runNonBlockTask(SubThreadBiz biz, String taskName, Runnable runnable, boolean blockPreviousTask) {
        // Goes through getSmartExecutor, so outside debug mode an unregistered sub-biz makes this
        // call throw IllegalArgumentException.
        getSmartExecutor(biz).execute(taskName, runnable);
    }

    @Override
    public ThreadFactory obtainThreadFactory(ThreadBiz threadBiz, String name) {
        // Returns the JDK default factory on every call. Threads it makes are named in the
        // pool-N-thread-M form.
        return Executors.defaultThreadFactory();
    }

    @Override
    public void addMainIdleHandler(MainIdleTask idleHandler) {
        // Looper.myQueue() is the calling thread's queue, so this must run on a thread that has a
        // Looper, and on the main thread to reach the main queue. The task is registered as a
        // MessageQueue.IdleHandler, and its queueIdle result decides whether it stays registered.
        Looper.myQueue().addIdleHandler(idleHandler);
    }

    @Override
    public void removeMainIdleHandler(MainIdleTask idleHandler) {
        // Must run on the same thread that added the handler, because it only removes from the
        // calling thread's queue.
        Looper.myQueue().removeIdleHandler(idleHandler);
    }

    @Override
    public void beginTrackTasks(ThreadScenario scenario) {
    }

    @Override
    public TaskTrackResult endTrackTasks(ThreadScenario scenario) {
        return new TaskTrackResult(new HashMap(), false);
    }

    @Override
    public Queue<Object> stopTracks(ThreadScenario scenario) {
        return new LinkedList();
    }

    @Override
    public void addMainIdleHandler(MainIdleTask idleHandler, long delay) {
        Looper.myQueue().addIdleHandler(idleHandler);
    }

    @Override
    public void removeUiTask(Runnable runnable) {
        // Cancels through uiHandler, the handler that uiTask and uiTaskDelay post to. Tasks posted
        // with the View-based methods sit in the view's queue and are removed with
        // removeCallbacksWithView instead.
        uiHandler.removeCallbacks(runnable);
    }

    @Override
    public void computeTask(ThreadBiz biz, String taskName, Runnable runnable) {
        computeExecutor.execute(biz, taskName, runnable);
    }

    @Override
    public void singleTask(ThreadBiz biz, String taskName, Runnable runnable) {
        // Uses the one shared single executor for every biz. obtainSingleExecutor(ThreadBiz) gives
        // a per-biz one instead.
        singleScheduledExecutor.execute(biz, taskName, runnable);
    }

    @Override
    public void ioTask(ThreadBiz biz, String taskName, Runnable runnable) {
        ioExecutor.execute(biz, taskName, runnable);
    }

    @Override
    @Deprecated
    public void ioTaskDelay(final ThreadBiz biz, final String taskName, final Runnable runnable, long delay) {
        // Works in two stages. First a timer task runs on singleScheduledExecutor under
        // ThreadBiz.Reserved, named with the "ioDelay_" prefix. When it fires, it only hands the
        // real runnable to ioTask, so the work itself runs on ioExecutor. With a delay of 500, the
        // wrapper fires after 500 ms, and the task then waits for ioExecutor to pick it up.
        singleScheduledExecutor.scheduleTask(ThreadBiz.Reserved, "ioDelay_" + taskName, new Runnable() {
            @Override
            public void run() {
                ioTask(biz, taskName, runnable);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void uiTaskDelay(ThreadBiz biz, String taskName, Runnable runnable, long delay) {
        // The delay is in milliseconds and is counted by the main-looper handler.
        uiHandler.postDelayed(taskName, runnable, delay);
    }

    @Override
    public void uiTask(ThreadBiz biz, String taskName, Runnable runnable) {
        uiHandler.post(taskName, runnable);
    }

    @Override
    public void uiTaskWithView(View view, ThreadBiz biz, String taskName, Runnable runnable) {
        // Posts through the view's own queue rather than uiHandler. Cancelling it needs
        // view.removeCallbacks with this same runnable.
        view.post(runnable);
    }

    @Override
    public void uiTaskDelayWithView(View view, ThreadBiz biz, String taskName, Runnable runnable, long delay) {
        view.postDelayed(runnable, delay);
    }

    @Override
    public ViewRunnable postDelayTaskWithView(View view, ThreadBiz biz, String taskName, final Runnable runnable, long delay) {
        // The wrapper is returned so the caller holds the exact object the view queued.
        // View.removeCallbacks matches by identity, so passing the original runnable to
        // removeCallbacksWithView would not find the wrapper.
        ViewRunnable viewRunnable = new ViewRunnable() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        view.postDelayed(viewRunnable, delay);
        return viewRunnable;
    }

    @Override
    public ViewRunnable postTaskWithView(View view, ThreadBiz biz, String taskName, final Runnable runnable) {
        // Same wrapping as postDelayTaskWithView. Keep the returned object to cancel the post
        // later.
        ViewRunnable viewRunnable = new ViewRunnable() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        view.post(viewRunnable);
        return viewRunnable;
    }

    @Override
    public ViewRunnable postOnAnimationWithView(View view, ThreadBiz biz, String taskName, final Runnable runnable) {
        // Same wrapping as the other View posts. postOnAnimation runs the wrapper at the view's
        // next animation time step rather than as an ordinary message.
        ViewRunnable viewRunnable = new ViewRunnable() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        view.postOnAnimation(viewRunnable);
        return viewRunnable;
    }

    @Override
    public ViewRunnable postOnAnimationDelayedWithView(View view, ThreadBiz biz, String taskName, final Runnable runnable, long delay) {
        // Combines the animation-step timing of postOnAnimationWithView with a delay in
        // milliseconds. The returned wrapper is the cancel key.
        ViewRunnable viewRunnable = new ViewRunnable() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        view.postOnAnimationDelayed(viewRunnable, delay);
        return viewRunnable;
    }

    @Override
    public boolean removeCallbacksWithView(View view, ViewRunnable viewRunnable) {
        // Only finds posts made with the ViewRunnable returned by one of the post methods above on
        // this same view.
        return view.removeCallbacks(viewRunnable);
    }

    @Override
    public PddHandler newHandler(ThreadBiz biz, Looper looper) {
        // Builds a new handler on every call. getMainHandler and getWorkerHandler instead reuse
        // one handler per biz.
        return new PddHandler(biz, looper);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, boolean async) {
        return new PddHandler(biz, looper, async);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.RunnableOverride callbackOverride, boolean async) {
        return new PddHandler(biz, looper, callbackOverride, async);
    }

    @Override
    @Deprecated
    public Handler newHandler2(ThreadBiz biz, Looper looper, String name) {
        return new Handler(looper);
    }

    @Override
    @Deprecated
    public Handler newHandler2(ThreadBiz biz, Looper looper, String name, Handler.Callback callback) {
        return new Handler(looper, callback);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandlerCallbackOverride callbackOverride) {
        return new PddHandler(biz, looper, callbackOverride);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.RunnableOverride callbackOverride) {
        return new PddHandler(biz, looper, callbackOverride);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandlerCallbackOverride callbackOverride, boolean async) {
        return new PddHandler(biz, looper, callbackOverride, async);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, boolean async) {
        return new PddHandler(biz, Looper.getMainLooper(), async);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz) {
        return new PddHandler(biz, Looper.getMainLooper());
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride, boolean async) {
        return new PddHandler(biz, Looper.getMainLooper(), runnableOverride, async);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride) {
        return new PddHandler(biz, Looper.getMainLooper(), runnableOverride);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride callbackOverride, boolean async) {
        return new PddHandler(biz, Looper.getMainLooper(), callbackOverride, async);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride callbackOverride) {
        return new PddHandler(biz, Looper.getMainLooper(), callbackOverride);
    }

    @Override
    @Deprecated
    public Handler newMainHandler2(ThreadBiz biz, String name) {
        return new Handler(Looper.getMainLooper());
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz) {
        // Every worker handler, whatever its biz, is built on the one looper held in
        // DefaultHandlerFactory.LooperHolder. All their messages therefore run on that looper's
        // single thread.
        return new PddHandler(biz, DefaultHandlerFactory.LooperHolder.looper);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, boolean async) {
        return new PddHandler(biz, DefaultHandlerFactory.LooperHolder.looper, async);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride, boolean async) {
        return new PddHandler(biz, DefaultHandlerFactory.LooperHolder.looper, runnableOverride, async);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride) {
        return new PddHandler(biz, DefaultHandlerFactory.LooperHolder.looper, runnableOverride);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride callbackOverride, boolean async) {
        return new PddHandler(biz, DefaultHandlerFactory.LooperHolder.looper, callbackOverride, async);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride callbackOverride) {
        return new PddHandler(biz, DefaultHandlerFactory.LooperHolder.looper, callbackOverride);
    }

    @Override
    public Handler newWorkerHandler2(ThreadBiz biz, String name) {
        return new Handler(DefaultHandlerFactory.LooperHolder.looper);
    }

    @Override
    @Deprecated
    public PddHandler getMainHandler(ThreadBiz biz) {
        // Lazily creates one handler per biz in DefaultHandlerFactory's static map, which every
        // instance of this class shares. Using putIfAbsent and then re-reading means that when two
        // threads race, both return the handler that was stored first, and the other new handler
        // is dropped.
        PddHandler handler = NullSafeOps.safeConcurrentMapGet(DefaultHandlerFactory.mainHandlers, biz);
        if (handler == null) {
            PddHandler newHandler = new PddHandler(biz, Looper.getMainLooper());
            DefaultHandlerFactory.mainHandlers.putIfAbsent(biz, newHandler);
            handler = NullSafeOps.safeConcurrentMapGet(DefaultHandlerFactory.mainHandlers, biz);
        }
        return handler;
    }

    @Override
    @Deprecated
    public PddHandler getWorkerHandler(ThreadBiz biz) {
        // Same create-once pattern as getMainHandler, on the shared worker looper instead of the
        // main looper.
        PddHandler handler = NullSafeOps.safeConcurrentMapGet(DefaultHandlerFactory.workerHandlers, biz);
        if (handler == null) {
            PddHandler newHandler = new PddHandler(biz, DefaultHandlerFactory.LooperHolder.looper);
            DefaultHandlerFactory.workerHandlers.putIfAbsent(biz, newHandler);
            handler = NullSafeOps.safeConcurrentMapGet(DefaultHandlerFactory.workerHandlers, biz);
        }
        return handler;
    }

    @Override
    @Deprecated
    public Handler getMainHandler2(ThreadBiz biz) {
        // Plain Handler counterpart of getMainHandler, cached in its own map. The PddHandler and
        // the Handler for one biz are therefore separate objects, and removing callbacks on one
        // does not touch the other.
        Handler handler = NullSafeOps.safeConcurrentMapGet(DefaultHandlerFactory.mainCompatHandlers, biz);
        if (handler == null) {
            Handler newHandler = new Handler(Looper.getMainLooper());
            DefaultHandlerFactory.mainCompatHandlers.putIfAbsent(biz, newHandler);
            handler = NullSafeOps.safeConcurrentMapGet(DefaultHandlerFactory.mainCompatHandlers, biz);
        }
        return handler;
    }

    @Override
    public Handler getWorkerHandler2(ThreadBiz biz) {
        // Worker-looper version of getMainHandler2. Two racing callers still end with the same
        // stored Handler.
        Handler handler = NullSafeOps.safeConcurrentMapGet(DefaultHandlerFactory.workerCompatHandlers, biz);
        if (handler == null) {
            Handler newHandler = new Handler(DefaultHandlerFactory.LooperHolder.looper);
            DefaultHandlerFactory.workerCompatHandlers.putIfAbsent(biz, newHandler);
            handler = NullSafeOps.safeConcurrentMapGet(DefaultHandlerFactory.workerCompatHandlers, biz);
        }
        return handler;
    }

    @Override
    @Deprecated
    public PddExecutor obtainIoExecutor() {
        return ioExecutor;
    }

    @Override
    public PddExecutor getIoExecutor() {
        return ioExecutor;
    }

    @Override
    @Deprecated
    public PddExecutor obtainComputeExecutor() {
        return computeExecutor;
    }

    @Override
    public PddExecutor getComputeExecutor() {
        return computeExecutor;
    }

    @Override
    @Deprecated
    public PddScheduledExecutor obtainSingleExecutor() {
        return singleScheduledExecutor;
    }

    @Override
    @Deprecated
    public PddScheduledExecutor obtainScheduledExecutor() {
        return scheduledExecutor;
    }

    @Override
    public PddScheduledExecutor getScheduledExecutor() {
        return scheduledExecutor;
    }

    @Override
    public <V> Future<V> delayTask(ThreadBiz biz, String taskName, Callable<V> callable, long delayMs) {
        // Fixes the unit to milliseconds. The scheduleTask overloads take the unit from the caller
        // instead.
        return scheduledExecutor.scheduleTask(biz, taskName, callable, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> delayTask(ThreadBiz biz, String taskName, Runnable runnable, long delayMs) {
        return scheduledExecutor.scheduleTask(biz, taskName, runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> periodTask(ThreadBiz biz, String taskName, Runnable runnable, long initialDelay, long period) {
        // The period is passed to scheduleWithFixedDelay, not a fixed-rate call, so it acts as
        // that method's delay between runs. Both values are in milliseconds.
        return scheduledExecutor.scheduleWithFixedDelay(biz, taskName, runnable, initialDelay, period,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public List<Object> getThreadPoolStats() {
        return new ArrayList();
    }

    @Override
    public synchronized PddExecutor obtainSubExecutor(SubThreadBiz subThreadBiz) {
        // Returns the cached pool if the key already has one. Because the method is synchronized,
        // two threads asking for a new key cannot each build and store a pool.
        if (subBizExecutors.containsKey(subThreadBiz) && NullSafeOps.safeMapGet(subBizExecutors, subThreadBiz) != null) {
            PddExecutor exe = NullSafeOps.safeMapGet(subBizExecutors, subThreadBiz);
            if (exe != null) {
                return exe;
            }
        }
        DefaultPddExecutor executor;
        // Sizes are chosen by key. The third and fourth arguments are the values that
        // obtainCustomPriorityExecutor names corePoolSize and maximumPoolSize. This first group
        // gets 1 and 1 with no queue argument.
        if (subThreadBiz == SubThreadBiz.Base || subThreadBiz == SubThreadBiz.Face
                || subThreadBiz == SubThreadBiz.Segment || subThreadBiz == SubThreadBiz.Gesture
                || subThreadBiz == SubThreadBiz.PhotoTag || subThreadBiz == SubThreadBiz.FaceSwap
                || subThreadBiz == SubThreadBiz.SegmentHead || subThreadBiz == SubThreadBiz.StartUpSingle
                || subThreadBiz == SubThreadBiz.InitMeco || subThreadBiz == SubThreadBiz.ChatSyncTask
                || subThreadBiz == SubThreadBiz.ChatMSQueue || subThreadBiz == SubThreadBiz.Au
                || subThreadBiz == SubThreadBiz.LiveAPM || subThreadBiz == SubThreadBiz.MarketPush
                || subThreadBiz == SubThreadBiz.PxqCommon || subThreadBiz == SubThreadBiz.MooreCommon
                || subThreadBiz == SubThreadBiz.EffectDownload || subThreadBiz == SubThreadBiz.IPCInvokerBindService
                || subThreadBiz == SubThreadBiz.JsApiWorker || subThreadBiz == SubThreadBiz.EffectNativeMonitor
                || subThreadBiz == SubThreadBiz.SegmentBody) {
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 1, 1);
        } else if (subThreadBiz == SubThreadBiz.IrisCall || subThreadBiz == SubThreadBiz.IrisChain
                || subThreadBiz == SubThreadBiz.IrisDispatcher || subThreadBiz == SubThreadBiz.IrisMultiPointOutputStream) {
            // Iris keys get 0 and Integer.MAX_VALUE with a SynchronousQueue. That queue holds no
            // elements, so no task can sit queued for these keys.
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 0, Integer.MAX_VALUE,
                    new SynchronousQueue());
        } else if (subThreadBiz == SubThreadBiz.HybridCallNative) {
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 1, 1);
        } else if (subThreadBiz == SubThreadBiz.MecoDexOptimizer) {
            // MecoDexOptimizer, FloatWindow, the Vita and Mango keys and the IPCInvoker C and S
            // keys keep 1 and 1 but pass an explicit LinkedBlockingQueue, which is unbounded when
            // built with no capacity.
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 1, 1, new LinkedBlockingQueue());
        } else if (subThreadBiz == SubThreadBiz.FloatWindow) {
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 1, 1, new LinkedBlockingQueue());
        } else if (subThreadBiz == SubThreadBiz.VitaManager || subThreadBiz == SubThreadBiz.VitaFetcher
                || subThreadBiz == SubThreadBiz.MangoFetcher) {
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 1, 1, new LinkedBlockingQueue());
        } else if (subThreadBiz == SubThreadBiz.GalerieUpload) {
            // From here a 30L argument is added before the queue, and sizes grow per key:
            // GalerieUpload 10, PlayerSdk 3, GaleriePartTask 6, PlayerRelease and Test 8,
            // PapmWorker 16. Each pool gets its own unbounded queue.
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 10, 10, 30L, new LinkedBlockingQueue());
        } else if (subThreadBiz == SubThreadBiz.PlayerSdk) {
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 3, 3, 30L, new LinkedBlockingQueue());
        } else if (subThreadBiz == SubThreadBiz.GaleriePartTask) {
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 6, 6, 30L, new LinkedBlockingQueue());
        } else if (subThreadBiz == SubThreadBiz.PlayerRelease || subThreadBiz == SubThreadBiz.Test) {
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 8, 8, 30L, new LinkedBlockingQueue());
        } else if (subThreadBiz == SubThreadBiz.PapmWorker) {
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 16, 16, 30L, new LinkedBlockingQueue());
        } else if (subThreadBiz == SubThreadBiz.IPCInvokerC || subThreadBiz == SubThreadBiz.IPCInvokerS) {
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 1, 1, new LinkedBlockingQueue());
        } else {
            // Keys not listed fall back to 1 and 1 instead of failing. getSmartExecutor, by
            // contrast, throws for unregistered keys outside debug mode.
            executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, 1, 1);
        }
        // Nothing in this class removes entries from this map, so the key keeps this pool for the
        // life of the manager. Asking getSmartExecutor for the same SubThreadBiz returns a
        // different pool, taken from subBizSmartExecutors.
        NullSafeOps.safeMapPut(subBizExecutors, subThreadBiz, executor);
        return executor;
    }

    @Override
    public synchronized PddExecutor obtainCustomPriorityExecutor(SubThreadBiz subThreadBiz,
                                                    int corePoolSize, int maximumPoolSize,
                                                    int priority, boolean isIo) {
        // An existing entry wins. If obtainSubExecutor or an earlier call already built a pool for
        // this key, the sizes passed here are not used.
        PddExecutor executor = NullSafeOps.safeMapGet(subBizExecutors, subThreadBiz);
        if (executor != null) {
            return executor;
        }
        executor = new DefaultPddExecutor(subThreadBiz.getParent(), subThreadBiz, corePoolSize, maximumPoolSize);
        NullSafeOps.safeMapPut(subBizExecutors, subThreadBiz, executor);
        return executor;
    }

    @Override
    public synchronized PddExecutor obtainExecutor(ThreadBiz threadBiz) {
        // Same cached-lookup step as obtainSubExecutor, over the per-biz map.
        if (bizExecutors.containsKey(threadBiz) && NullSafeOps.safeMapGet(bizExecutors, threadBiz) != null) {
            PddExecutor exe = NullSafeOps.safeMapGet(bizExecutors, threadBiz);
            if (exe != null) {
                return exe;
            }
        }
        DefaultPddExecutor defaultPddExecutor;
        // BS gets 1 and 1, and Papm gets 0 and 16 over a SynchronousQueue, both with null in the
        // sub-biz position. Every other biz uses the one-argument constructor, the same one the
        // shared pools use.
        if (threadBiz == ThreadBiz.BS) {
            defaultPddExecutor = new DefaultPddExecutor(threadBiz, null, 1, 1);
        } else if (threadBiz == ThreadBiz.Papm) {
            defaultPddExecutor = new DefaultPddExecutor(threadBiz, null, 0, 16, new SynchronousQueue());
        } else {
            defaultPddExecutor = new DefaultPddExecutor(threadBiz);
        }
        NullSafeOps.safeMapPut(bizExecutors, threadBiz, defaultPddExecutor);
        return defaultPddExecutor;
    }

    @Override
    public synchronized PddScheduledExecutor obtainSubScheduledExecutor(SubThreadBiz subThreadBiz) {
        if (subBizScheduledExecutors.containsKey(subThreadBiz)
                && NullSafeOps.safeConcurrentMapGet(subBizScheduledExecutors, subThreadBiz) != null) {
            PddScheduledExecutor scheduledExe = NullSafeOps.safeConcurrentMapGet(subBizScheduledExecutors, subThreadBiz);
            if (scheduledExe != null) {
                return scheduledExe;
            }
        }
        // One scheduler per sub-biz, built with a size argument of 1 and named with
        // subThreadBiz.getName(). Only this method writes the map, and only under this object's
        // lock.
        DefaultPddScheduledExecutor scheduledExecutor = new DefaultPddScheduledExecutor(subThreadBiz.getParent(), subThreadBiz, 1, subThreadBiz.getName());
        NullSafeOps.safeConcurrentMapPut(subBizScheduledExecutors, subThreadBiz, scheduledExecutor);
        return scheduledExecutor;
    }

    @Override
    public synchronized PddScheduledExecutor obtainScheduledExecutor(ThreadBiz threadBiz) {
        if (bizScheduledExecutors.containsKey(threadBiz)
                && NullSafeOps.safeConcurrentMapGet(bizScheduledExecutors, threadBiz) != null) {
            PddScheduledExecutor scheduledExe = NullSafeOps.safeConcurrentMapGet(bizScheduledExecutors, threadBiz);
            if (scheduledExe != null) {
                return scheduledExe;
            }
        }
        DefaultPddScheduledExecutor defaultPddScheduledExecutor;
        if (threadBiz == ThreadBiz.Meco) {
            // Meco gets half the available processors, capped at 4. With 8 processors that is
            // min(4, 4) = 4, with 12 it is min(6, 4) = 4, and with 4 it is 2. The shift truncates,
            // so 5 processors also give 2.
            defaultPddScheduledExecutor = new DefaultPddScheduledExecutor(threadBiz,
                    Math.min(Runtime.getRuntime().availableProcessors() >> 1, 4), "ThreadFactory");
        } else {
            defaultPddScheduledExecutor = new DefaultPddScheduledExecutor(threadBiz);
        }
        NullSafeOps.safeConcurrentMapPut(bizScheduledExecutors, threadBiz, defaultPddScheduledExecutor);
        return defaultPddScheduledExecutor;
    }

    @Override
    public synchronized PddScheduledExecutor obtainSubSingleExecutor(SubThreadBiz threadBiz) {
        if (subBizSingleExecutors.containsKey(threadBiz)
                && NullSafeOps.safeMapGet(subBizSingleExecutors, threadBiz) != null) {
            PddScheduledExecutor scheduledExe = NullSafeOps.safeMapGet(subBizSingleExecutors, threadBiz);
            if (scheduledExe != null) {
                return scheduledExe;
            }
        }
        // Kept apart from subBizScheduledExecutors, so the same key returns a different scheduler
        // here than from obtainSubScheduledExecutor, even though both pass 1.
        DefaultPddScheduledExecutor scheduledExecutor = new DefaultPddScheduledExecutor(threadBiz.getParent(),
                threadBiz, 1);
        NullSafeOps.safeMapPut(subBizSingleExecutors, threadBiz, scheduledExecutor);
        return scheduledExecutor;
    }

    @Override
    public synchronized PddScheduledExecutor obtainSingleExecutor(ThreadBiz threadBiz) {
        if (bizSingleExecutors.containsKey(threadBiz)
                && NullSafeOps.safeMapGet(bizSingleExecutors, threadBiz) != null) {
            PddScheduledExecutor scheduledExe
                    = NullSafeOps.safeMapGet(bizSingleExecutors, threadBiz);
            if (scheduledExe != null) {
                return scheduledExe;
            }
        }
        // Per-biz counterpart of the shared singleScheduledExecutor. Each ThreadBiz gets its own
        // instance, created once and then reused.
        DefaultPddScheduledExecutor scheduledExecutor
                = new DefaultPddScheduledExecutor(threadBiz, 1);
        NullSafeOps.safeMapPut(bizSingleExecutors, threadBiz, scheduledExecutor);
        return scheduledExecutor;
    }

    @Override
    public <V> Future<V> scheduleTask(ThreadBiz biz, String taskName, Callable<V> callable, long delayMs, TimeUnit timeUnit) {
        return scheduledExecutor.scheduleTask(biz, taskName, callable, delayMs, timeUnit);
    }

    @Override
    public ScheduledFuture<?> scheduleTask(ThreadBiz biz, String taskName, Runnable runnable, long delayMs, TimeUnit timeUnit) {
        return scheduledExecutor.scheduleTask(biz, taskName, runnable, delayMs, timeUnit);
    }

    @Override
    public SmartExecutor getSmartExecutor(SubThreadBiz subBiz) {
        // Not synchronized: the lookup and the later putIfAbsent rely on ConcurrentHashMap alone.
        // A racing caller may build a pool that is then discarded, but every caller returns the
        // one stored first.
        SmartExecutor executor = NullSafeOps.safeConcurrentMapGet(subBizSmartExecutors, subBiz);
        if (executor == null) {
            DefaultPddExecutor defaultExecutor = null;
            // Switching on an enum requires subBiz to be non-null; a null key throws
            // NullPointerException at this switch.
            switch (subBiz) {
                case BaseMediaEncoder:
                case RecoderGLRender:
                case MediaCodecAudioEncoder:
                case MediaAudioEncoder:
                case GLTextureView:
                case SystemAudioCapture:
                case ImageQualityDetector:
                case LivePushEncoderGLRender:
                    // Media encoder and render keys get 5 and 5, and ImageSource gets 12 and 12.
                    // This table is separate from obtainSubExecutor's, so the two methods can size
                    // the same key differently.
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 5, 5);
                    break;
                case ImageSource:
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 12, 12);
                    break;
                case Gesture:
                case SegmentHead:
                case SKIN:
                case VitaFsOperation:
                case AutoCleaner:
                case AudioPlay:
                case LivePushHeartbeat:
                case ChatMSQueue:
                case PxqCommon:
                case MecoCompUpdate:
                case InitMeco:
                case ChatMSQPrepare:
                case Au:
                case DynamicWP:
                case AlmightySingleEvent:
                case LivePushHWEncoder:
                case LivePushSoftEncoder:
                case PhotoTag:
                case MarketPush:
                case JsApiWorker:
                case SegmentBody:
                case ChatSyncTask:
                case ChatTriggerSync:
                case Face:
                case LiveAPM:
                case FloatWindow:
                case Goods:
                case StartUpSingle:
                case EffectDownload:
                case LegoLoad:
                case PlayerPreloader:
                case MecoDexOptimizer:
                case IPCInvokerBindService:
                case MooreCommon:
                case Base:
                case Segment:
                case EffectNativeMonitor:
                case FaceSwap:
                case VitaFetcher:
                case CsPush:
                case LivePref:
                case VitaManager:
                case MangoFetcher:
                    // Every key in this long group gets one core and one maximum thread. Several
                    // of these keys also appear in obtainSubExecutor's 1 and 1 group, but as
                    // separate pool instances.
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 1, 1);
                    break;
                case ImageDiskCache:
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 2, 2);
                    break;
                case PlayerSdk:
                case IPCInvokerC:
                case IPCInvokerS:
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 3, 3);
                    break;
                case GalerieUpload:
                case IrisMultiPointOutputStream:
                case IrisChain:
                case IrisDispatcher:
                case IrisCall:
                    // GalerieUpload matches its obtainSubExecutor size of 10. The Iris keys,
                    // however, get 10 and 10 here, against 0 and Integer.MAX_VALUE with a
                    // SynchronousQueue there.
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 10, 10);
                    break;
                case Test:
                case ImageLocalDns:
                case PlayerRelease:
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 8, 8);
                    break;
                case GaleriePartTask:
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 6, 6);
                    break;
                case PapmWorker:
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 16, 16);
                    break;
                case NetBase:
                    // NetBase is the only key in this switch with 0 and Integer.MAX_VALUE, and no
                    // queue argument is passed.
                    defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 0, Integer.MAX_VALUE);
                    break;
                default:
                    // Unlisted keys get a 1 and 1 pool only when ThreadPoolState.debug is set.
                    // Otherwise the exception is thrown before putIfAbsent, so the map stays
                    // unchanged and the next call for that key throws again.
                    if (ThreadPoolState.debug) {
                        defaultExecutor = new DefaultPddExecutor(subBiz.getParent(), subBiz, 1, 1);
                    } else {
                        throw new IllegalArgumentException(subBiz.name() + " is not registered for obtainSubExecutor.");
                    }
                    break;
            }
            // putIfAbsent keeps whichever pool was stored first. Re-reading returns that one even
            // when this call's defaultExecutor lost the race.
            subBizSmartExecutors.putIfAbsent(subBiz, defaultExecutor);
            executor = NullSafeOps.safeConcurrentMapGet(subBizSmartExecutors, subBiz);
        }
        return executor;
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz biz, String taskName, Runnable runnable, long delayMs, long periodMs, TimeUnit timeUnit) {
        return scheduledExecutor.scheduleWithFixedDelay(biz, taskName, runnable, delayMs, periodMs, timeUnit);
    }

    @Override
    public HandlerThread createSubBizHandlerThread(SubThreadBiz subBiz) {
        // Creates and starts a new thread on every call. It is named with the parent's enum name,
        // a '#', then the sub-biz enum name. It is neither cached nor tag-counted, so the caller
        // owns it and must quit it.
        HandlerThread handlerThread = new HandlerThread(subBiz.getParent().name() + "#" + subBiz.name());
        handlerThread.start();
        return handlerThread;
    }

    @Override
    public Thread createSubBizThread(SubThreadBiz subThreadBiz, Runnable target) {
        // Starts the thread before returning. Use the autoStart overload to start it later.
        Thread thread = new Thread(target, subThreadBiz.getParent().name() + "#" + subThreadBiz.name());
        thread.start();
        return thread;
    }

    @Override
    public Thread createSubBizThread(SubThreadBiz subThreadBiz, Runnable target, boolean autoStart) {
        Thread thread = new Thread(target, subThreadBiz.getParent().name() + "#" + subThreadBiz.name());
        // With autoStart false the caller must call start() itself, which a Thread allows only
        // once.
        if (autoStart) {
            thread.start();
        }
        return thread;
    }

    @Override
    public HandlerThread getSubBizHandlerThread(SubThreadBiz subBiz, String tag) {
        // The thread map and the tag map for sub-biz keys are both guarded by this one lock. Get
        // and destroy calls for any key therefore run one at a time, and a tag is never added
        // while a destroy is quitting the thread.
        synchronized (subBizHandlerThreads) {
            HandlerThread handlerThread = NullSafeOps.safeMapGet(subBizHandlerThreads, subBiz);
            if (handlerThread == null) {
                // The thread is started when it is created, and later callers receive that same
                // thread. If it was first created unstarted by obtainSubBizHandlerThread(subBiz,
                // false), it is returned as is.
                handlerThread = new HandlerThread(subBiz.getParent().name() + "#" + subBiz.name());
                NullSafeOps.safeMapPut(subBizHandlerThreads, subBiz, handlerThread);
                handlerThread.start();
            }
            Set<String> tags = (Set) NullSafeOps.safeMapGet(subBizThreadTags, subBiz);
            if (tags == null) {
                tags = new HashSet();
                NullSafeOps.safeMapPut(subBizThreadTags, subBiz, tags);
            }
            // Tags form a set, so adding the same tag twice counts as one holder and a single
            // destroy releases it. Two different tags need two destroy calls before the thread
            // quits.
            tags.add(tag);
            return handlerThread;
        }
    }

    @Override
    public void destroySubBizHandlerThread(SubThreadBiz subBiz, String tag) {
        synchronized (subBizHandlerThreads) {
            // Removing an unknown tag changes nothing. When no tag set exists for the key, as for
            // a thread made by obtainSubBizHandlerThread, the thread is quit straight away.
            Set<String> tags = (Set) NullSafeOps.safeMapGet(subBizThreadTags, subBiz);
            if (tags != null) {
                tags.remove(tag);
            }
            // quit the thread once no tag holds it any more
            if (tags == null || tags.size() == 0) {
                HandlerThread handlerThread = subBizHandlerThreads.remove(subBiz);
                if (handlerThread != null) {
                    // quit() discards messages still pending on this looper, so queued tasks that
                    // have not started do not run.
                    handlerThread.quit();
                }
                // Dropping the empty set lets the next getSubBizHandlerThread call create a fresh
                // thread and a fresh tag set.
                subBizThreadTags.remove(subBiz);
            }
        }
    }

    @Override
    @Deprecated
    public HandlerThread obtainSubBizHandlerThread(SubThreadBiz subBiz) {
        return obtainSubBizHandlerThread(subBiz, true);
    }

    @Override
    @Deprecated
    public HandlerThread obtainSubBizHandlerThread(SubThreadBiz subBiz, boolean start) {
        synchronized (subBizHandlerThreads) {
            HandlerThread handlerThread = NullSafeOps.safeMapGet(subBizHandlerThreads, subBiz);
            // No tag is recorded here. With start false the thread is stored unstarted, and the
            // caller must start it, because later lookups, including the tag-based one, return it
            // unchanged.
            if (handlerThread == null) {
                handlerThread = new HandlerThread(subBiz.getParent().name() + "#" + subBiz.name());
                NullSafeOps.safeMapPut(subBizHandlerThreads, subBiz, handlerThread);
                if (start) {
                    handlerThread.start();
                }
            }
            return handlerThread;
        }
    }

    @Override
    @Deprecated
    public void destroySubBizHandlerThread(SubThreadBiz subBiz) {
        destroySubBizHandlerThread(subBiz, true);
    }

    @Override
    @Deprecated
    public void destroySubBizHandlerThread(SubThreadBiz subBiz, boolean quit) {
        synchronized (subBizHandlerThreads) {
            // Removes the thread whatever tags are still recorded, then clears those tags. With
            // quit false the thread keeps running, and the caller's reference is the only
            // remaining handle to it.
            HandlerThread handlerThread = subBizHandlerThreads.remove(subBiz);
            if (handlerThread != null && quit) {
                handlerThread.quit();
            }
            subBizThreadTags.remove(subBiz);
        }
    }

    @Override
    @Deprecated
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz) {
        return obtainBizHandlerThread(biz, true);
    }

    @Override
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz, String tag) {
        synchronized (bizHandlerThreads) {
            HandlerThread handlerThread = NullSafeOps.safeMapGet(bizHandlerThreads, biz);
            if (handlerThread == null) {
                // Named with the biz name alone, whereas sub-biz threads also carry the parent
                // name and a '#'.
                handlerThread = new HandlerThread(biz.name());
                NullSafeOps.safeMapPut(bizHandlerThreads, biz, handlerThread);
                handlerThread.start();
            }
            // Same tag-set rule as the sub-biz version: one set per biz, a duplicate tag counts
            // once, and the lock covers both maps.
            Set<String> tags = (Set) NullSafeOps.safeMapGet(bizThreadTags, biz);
            if (tags == null) {
                tags = new HashSet();
                NullSafeOps.safeMapPut(bizThreadTags, biz, tags);
            }
            tags.add(tag);
            return handlerThread;
        }
    }

    @Override
    @Deprecated
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz, boolean start) {
        synchronized (bizHandlerThreads) {
            HandlerThread handlerThread = NullSafeOps.safeMapGet(bizHandlerThreads, biz);
            if (handlerThread == null) {
                // Shares the bizHandlerThreads entry with the tag-based obtain, so whichever
                // method runs first decides whether the stored thread was started.
                handlerThread = new HandlerThread(biz.name());
                NullSafeOps.safeMapPut(bizHandlerThreads, biz, handlerThread);
                if (start) {
                    handlerThread.start();
                }
            }
            return handlerThread;
        }
    }

    @Override
    @Deprecated
    public void destroyBizHandlerThread(ThreadBiz biz) {
        destroyBizHandlerThread(biz, true);
    }

    @Override
    @Deprecated
    public void destroyBizHandlerThread(ThreadBiz biz, String tag) {
        synchronized (bizHandlerThreads) {
            // Holds the lock while calling destroyBizHandlerThread(biz), which takes the same lock
            // again. Java monitors are reentrant, so this does not deadlock. With no tags
            // recorded, the thread is quit right away.
            Set<String> tags = (Set) NullSafeOps.safeMapGet(bizThreadTags, biz);
            if (tags != null) {
                tags.remove(tag);
            }
            if (tags == null || tags.size() == 0) {
                destroyBizHandlerThread(biz);
            }
        }
    }

    @Override
    @Deprecated
    public void destroyBizHandlerThread(ThreadBiz biz, boolean quit) {
        synchronized (bizHandlerThreads) {
            // Removes and, when quit is true, quits whatever thread is mapped, then drops the tag
            // set so a later obtain starts afresh.
            HandlerThread handlerThread = bizHandlerThreads.remove(biz);
            if (handlerThread != null && quit) {
                handlerThread.quit();
            }
            bizThreadTags.remove(biz);
        }
    }

}
