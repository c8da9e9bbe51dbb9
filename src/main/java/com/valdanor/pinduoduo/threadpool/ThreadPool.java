/*
 * Exposes the thread-pool API as one process-wide object that forwards every ThreadPoolManager
 * call to a single implementation instance. The static block records ThreadPoolManagerImpl as the
 * implementation class. The first getInstance call loads InstanceHolder, whose initializer runs
 * the private constructor, which creates that class reflectively. A few extra methods (execute,
 * executeDelayed, post, postOnUiThread, schedule, getHandler, newHandler and the getSubBiz
 * aliases) are shorthands that route onto other members of the same interface. Two static helpers,
 * isMainThread and setThreadName, work without the implementation at all.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 线程池总入口
 */
public class ThreadPool implements ThreadPoolManager {

    /**
     * Holder idiom: the JVM initializes this class only when getInstance first touches it, and
     * does so under its own lock, so the constructor runs once without explicit synchronization.
     */
    private static class InstanceHolder {
        static ThreadPool instance = new ThreadPool();
    }


    /**
     * Every forwarding method reads this field; the constructor throws rather than return an
     * object whose impl is null.
     */
    private ThreadPoolManager impl;
    /**
     * Written by the static block and read once, in the constructor.
     */
    private static Class<? extends ThreadPoolManager> implClass;


    static {
        // getInstance is a static method of ThreadPool, so this block finishes before
        // InstanceHolder can run the constructor; implClass is therefore already set there.
        registerImplClass();
    }

    private static void registerImplClass() {
        implClass = ThreadPoolManagerImpl.class;
    }


    private ThreadPool() {
        // Any Throwable from the reflective creation, such as a missing no-argument constructor or
        // one that throws, is swallowed here and becomes the IllegalStateException below.
        try {
            impl = implClass.newInstance();
            //some method after initialized
            onInitialized();
        } catch (Throwable ignored) {
        }

        // Thrown inside InstanceHolder's static initializer, this reaches the first getInstance
        // caller wrapped in ExceptionInInitializerError; later calls get NoClassDefFoundError,
        // because the holder class stays unusable.
        if (impl == null) {
            throw new IllegalStateException("No implementation found for threadpool");
        }
    }

    /**
     * Called only after impl is assigned, so a Throwable from here would be swallowed without
     * clearing impl.
     */
    private void onInitialized() {
    }


    /**
     * Every call returns the same object, because holder initialization happens at most once per
     * class loader.
     */
    public static ThreadPool getInstance() {
        //this is good solution in multi-thread way
        return InstanceHolder.instance;
    }

    /** Runs the task on the io pool. */
    public void execute(ThreadBiz biz, String tag, Runnable task) {
        // Same as ioTask with the arguments unchanged; nothing is returned to cancel or await.
        ioTask(biz, tag, task);
    }

    /** Runs the task on the io pool after the delay, in milliseconds. */
    public void executeDelayed(ThreadBiz biz, String tag, Runnable task, long delay) {
        // Goes through ioTaskDelay, not delayTask, so the caller gets no Future to cancel the
        // pending run.
        ioTaskDelay(biz, tag, task, delay);
    }

    /** Posts the task to the worker thread, after the tasks already posted there. */
    public void post(ThreadBiz biz, String tag, Runnable task) {
        // Looks up the biz's worker handler through getWorkerHandler on every call, then uses
        // PddHandler's post overload that takes a tag.
        getWorkerHandler(biz).post(tag, task);
    }

    public void postOnUiThread(ThreadBiz biz, String tag, Runnable task) {
        // Same as uiTask with the arguments unchanged.
        uiTask(biz, tag, task);
    }

    public Future<?> schedule(ThreadBiz biz, String tag, Runnable task, long delay, TimeUnit timeUnit) {
        // Uses the Runnable overload of scheduleTask; its ScheduledFuture comes back typed as a
        // plain Future, which still allows cancel.
        return scheduleTask(biz, tag, task, delay, timeUnit);
    }

    /** The biz's handler on the main thread. */
    public PddHandler getHandler(ThreadBiz biz) {
        // Same as getMainHandler(biz).
        return getMainHandler(biz);
    }

    /** A handler of its own on the worker thread. */
    public ThreadHandler newHandler(ThreadBiz biz) {
        // Only the Looper of the biz's worker Handler is reused, and each call wraps it in a new
        // ThreadHandler.
        return new ThreadHandler(getWorkerHandler2(biz).getLooper());
    }

    /** A handler of its own on the main thread. */
    public ThreadHandler newUiHandler(ThreadBiz biz) {
        // The result is always built on the main Looper, whatever biz is passed.
        return new ThreadHandler(Looper.getMainLooper());
    }

    /**
     * 当前线程是否是主线程
     */
    public static boolean isMainThread() {
        boolean mainThread = false;
        try {
            // Looper.myLooper returns null on a thread that never prepared a Looper, so such
            // threads compare unequal and give false.
            mainThread = Looper.getMainLooper() == Looper.myLooper();
        } catch (Throwable ignored) {
        }
        // If either Looper call throws, the catch above leaves the starting value false.
        return mainThread;
    }


    public static void setCurrentThreadName(ThreadBiz biz, String logTag) {
        setThreadName(Thread.currentThread(), biz, logTag);
    }

    public static void setThreadName(Thread targetThread, ThreadBiz biz, String logTag) {
        // Every '.' in logTag is replaced with '-' (the regex escapes the dot, so only literal
        // dots match). For example, logTag "a.b" becomes the name shortName + "#a-b". A null
        // logTag or biz throws NullPointerException.
        targetThread.setName(biz.getShortName() + "#" + logTag.replaceAll("\\.", "-"));
    }


    /**
     * 默认的cpu 密集型任务池
     */
    @Override
    public PddExecutor getComputeExecutor() {
        // Returned exactly as the implementation gives it; this class neither caches nor wraps the
        // executor.
        return impl.getComputeExecutor();
    }

    /**
     * 默认的io 密集型任务池
     */
    @Override
    public PddExecutor getIoExecutor() {
        return impl.getIoExecutor();
    }


    @Override
    public PddScheduledExecutor getScheduledExecutor() {
        // Passed through like the two executors above.
        return impl.getScheduledExecutor();
    }

    /**
     * Deprecated forwards such as this one behave exactly like the others; the annotation only
     * makes the compiler warn callers.
     */
    @Override
    @Deprecated
    public Handler getMainHandler2(ThreadBiz biz) {
        return impl.getMainHandler2(biz);
    }

    @Override
    @Deprecated
    public PddHandler getMainHandler(ThreadBiz biz) {
        return impl.getMainHandler(biz);
    }

    @Override
    @Deprecated
    public Handler getWorkerHandler2(ThreadBiz biz) {
        // newHandler(ThreadBiz) above uses only the Looper of the Handler returned here.
        return impl.getWorkerHandler2(biz);
    }

    @Override
    @Deprecated
    public PddHandler getWorkerHandler(ThreadBiz biz) {
        // post above goes through this lookup on every call.
        return impl.getWorkerHandler(biz);
    }

    @Override
    public List<Object> getThreadPoolStats() {
        // The element type of the list is decided by the implementation; this class does not
        // inspect it.
        return impl.getThreadPoolStats();
    }


    @Override
    public void addMainIdleHandler(MainIdleTask idleHandler) {
        // Registration passes straight through; this class keeps no list of its own idle tasks.
        impl.addMainIdleHandler(idleHandler);
    }

    /**
     * 延后之后运行MainIdleTask
     */
    @Override
    public void addMainIdleHandler(MainIdleTask idleHandler, long delay) {
        // The delay is forwarded untouched; this class does not convert or check it.
        impl.addMainIdleHandler(idleHandler, delay);
    }

    @Override
    public void removeMainIdleHandler(MainIdleTask idleHandler) {
        // Takes the task object the caller registered; no lookup is done here, so the caller must
        // keep that reference to remove it.
        impl.removeMainIdleHandler(idleHandler);
    }


    @Override
    public void beginTrackTasks(ThreadScenario scenario) {
        // endTrackTasks and stopTracks below take a ThreadScenario too, so callers need the same
        // scenario object for both halves of a tracking run.
        impl.beginTrackTasks(scenario);
    }


    @Override
    public TaskTrackResult endTrackTasks(ThreadScenario scenario) {
        // Returns the implementation's TaskTrackResult for the scenario unchanged.
        return impl.endTrackTasks(scenario);
    }

    @Override
    public Queue<Object> stopTracks(ThreadScenario scenario) {
        // Another way to end tracking for a scenario; it returns a Queue of Objects rather than a
        // TaskTrackResult.
        return impl.stopTracks(scenario);
    }

    @Override
    public void computeTask(ThreadBiz biz, String tag, Runnable task) {
        // Fire-and-forget counterpart of getComputeExecutor; no handle is returned.
        impl.computeTask(biz, tag, task);
    }


    @Override
    public ScheduledFuture<?> periodTask(ThreadBiz biz, String tag, Runnable task, long initalDelay, long period) {
        // The ScheduledFuture returned is the caller's handle for ending the repeating runs,
        // through cancel.
        return impl.periodTask(biz, tag, task, initalDelay, period);
    }

    @Override
    @Deprecated
    public void ioTaskDelay(ThreadBiz biz, String tag, Runnable task, long delay) {
        // This is what executeDelayed above calls.
        impl.ioTaskDelay(biz, tag, task, delay);
    }

    @Override
    public <V> Future<V> delayTask(ThreadBiz biz, String tag, Callable<V> callable, long delay) {
        // The Callable's result is delivered through the returned Future.
        return impl.delayTask(biz, tag, callable, delay);
    }

    @Override
    public ScheduledFuture<?> delayTask(ThreadBiz biz, String tag, Runnable task, long delay) {
        // The Runnable overload hands back a ScheduledFuture instead, which is mainly useful for
        // cancelling.
        return impl.delayTask(biz, tag, task, delay);
    }

    @Override
    @Deprecated
    public <V> Future<V> scheduleTask(ThreadBiz biz, String tag, Callable<V> callable, long delay, TimeUnit timeUnit) {
        return impl.scheduleTask(biz, tag, callable, delay, timeUnit);
    }

    @Override
    @Deprecated
    public ScheduledFuture<?> scheduleTask(ThreadBiz biz, String tag, Runnable task, long delay, TimeUnit timeUnit) {
        // This is what schedule above calls, with the delay unit given explicitly.
        return impl.scheduleTask(biz, tag, task, delay, timeUnit);
    }

    @Override
    @Deprecated
    public ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz biz, String tag, Runnable task, long initialDelay, long delay, TimeUnit timeUnit) {
        // initialDelay and delay share the one TimeUnit argument.
        return impl.scheduleWithFixedDelay(biz, tag, task, initialDelay, delay, timeUnit);
    }

    @Override
    @Deprecated
    public PddScheduledExecutor obtainSingleExecutor() {
        return impl.obtainSingleExecutor();
    }

    @Override
    @Deprecated
    public PddScheduledExecutor obtainSingleExecutor(ThreadBiz biz) {
        // Biz-specific variant of the no-argument obtainSingleExecutor above.
        return impl.obtainSingleExecutor(biz);
    }

    @Override
    @Deprecated
    public PddExecutor obtainSubExecutor(SubThreadBiz subThreadBiz) {
        return impl.obtainSubExecutor(subThreadBiz);
    }

    @Override
    @Deprecated
    public PddScheduledExecutor obtainSubScheduledExecutor(SubThreadBiz subThreadBiz) {
        return impl.obtainSubScheduledExecutor(subThreadBiz);
    }

    @Override
    @Deprecated
    public PddScheduledExecutor obtainSubSingleExecutor(SubThreadBiz subThreadBiz) {
        return impl.obtainSubSingleExecutor(subThreadBiz);
    }

    public void runNonBlockTask(SubThreadBiz biz, String tag, Runnable task) {
        // Fixes useYuvThread to false; call the four-argument overload to choose the other value.
        impl.runNonBlockTask(biz, tag, task, false);
    }

    @Override
    public void runNonBlockTask(SubThreadBiz biz, String tag, Runnable task, boolean useYuvThread) {
        impl.runNonBlockTask(biz, tag, task, useYuvThread);
    }

    @Override
    public PddExecutor obtainCustomPriorityExecutor(SubThreadBiz biz, int corePoolSize, int maximumPoolSize,
                                                    int priority, boolean notSwitchToLow) {
        // Pool sizes and priority are forwarded without checks in this class.
        return impl.obtainCustomPriorityExecutor(biz, corePoolSize, maximumPoolSize, priority, notSwitchToLow);
    }

    @Override
    @Deprecated
    public HandlerThread obtainSubBizHandlerThread(SubThreadBiz biz, boolean isPostStickyActivity) {
        // Both obtainSubBizHandlerThread overloads forward unchanged; the single-argument one
        // appears further down.
        return impl.obtainSubBizHandlerThread(biz, isPostStickyActivity);
    }

    @Override
    @Deprecated
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz) {
        return impl.obtainBizHandlerThread(biz);
    }

    @Override
    @Deprecated
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz, String desiredSimpleLooperName) {
        return impl.obtainBizHandlerThread(biz, desiredSimpleLooperName);
    }

    @Override
    @Deprecated
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz, boolean isPostStickyActivity) {
        return impl.obtainBizHandlerThread(biz, isPostStickyActivity);
    }

    @Override
    @Deprecated
    public void destroyBizHandlerThread(ThreadBiz biz) {
        // Each destroyBizHandlerThread overload forwards to the overload with the same parameters;
        // the choice of overload is the caller's.
        impl.destroyBizHandlerThread(biz);
    }

    @Override
    @Deprecated
    public void destroyBizHandlerThread(ThreadBiz biz, boolean force) {
        impl.destroyBizHandlerThread(biz, force);
    }

    @Override
    @Deprecated
    public void destroyBizHandlerThread(ThreadBiz biz, String desiredSimpleLooperName) {
        impl.destroyBizHandlerThread(biz, desiredSimpleLooperName);
    }

    @Override
    @Deprecated
    public PddExecutor obtainComputeExecutor() {
        return impl.obtainComputeExecutor();
    }

    @Override
    @Deprecated
    public PddExecutor obtainIoExecutor() {
        return impl.obtainIoExecutor();
    }

    @Override
    @Deprecated
    public PddScheduledExecutor obtainScheduledExecutor() {
        return impl.obtainScheduledExecutor();
    }

    @Override
    @Deprecated
    public PddScheduledExecutor obtainScheduledExecutor(ThreadBiz biz) {
        return impl.obtainScheduledExecutor(biz);
    }

    @Override
    @Deprecated
    public PddExecutor obtainExecutor(ThreadBiz biz) {
        return impl.obtainExecutor(biz);
    }

    @Override
    @Deprecated
    public void destroySubBizHandlerThread(SubThreadBiz biz, boolean force) {
        impl.destroySubBizHandlerThread(biz, force);
    }

    @Override
    public void destroySubBizHandlerThread(SubThreadBiz biz, String desiredSimpleLooperName) {
        // Unlike the other two destroySubBizHandlerThread overloads, this one is not marked
        // deprecated.
        impl.destroySubBizHandlerThread(biz, desiredSimpleLooperName);
    }

    @Override
    @Deprecated
    public void destroySubBizHandlerThread(SubThreadBiz biz) {
        impl.destroySubBizHandlerThread(biz);
    }

    @Override
    public Thread createSubBizThread(SubThreadBiz subThreadBiz, Runnable target) {
        // The two-argument form leaves the daemon choice to the implementation; the overload below
        // passes it explicitly.
        return impl.createSubBizThread(subThreadBiz, target);
    }

    @Override
    public Thread createSubBizThread(SubThreadBiz subThreadBiz, Runnable target, boolean daemon) {
        return impl.createSubBizThread(subThreadBiz, target, daemon);
    }

    public PddExecutor getSubBizExecutor(SubThreadBiz subThreadBiz) {
        // Same result as obtainSubExecutor under a getter-style name.
        return impl.obtainSubExecutor(subThreadBiz);
    }

    @Deprecated
    public PddScheduledExecutor getSubBizSingleExecutor(SubThreadBiz subThreadBiz) {
        // Same result as obtainSubSingleExecutor.
        return impl.obtainSubSingleExecutor(subThreadBiz);
    }

    public PddScheduledExecutor getSubBizScheduledExecutor(SubThreadBiz subThreadBiz) {
        // Same result as obtainSubScheduledExecutor.
        return impl.obtainSubScheduledExecutor(subThreadBiz);
    }

    @Deprecated
    public PddScheduledExecutor getSingleExecutor(){
        // Same result as the no-argument obtainSingleExecutor.
        return impl.obtainSingleExecutor();
    }

    @Override
    @Deprecated
    public HandlerThread obtainSubBizHandlerThread(SubThreadBiz biz) {
        return impl.obtainSubBizHandlerThread(biz);
    }

    @Override
    public ThreadPoolMarker getCurrentThreadTask(long timeWarningThresholdMillis) {
        // The threshold, in milliseconds, passes through untouched.
        return impl.getCurrentThreadTask(timeWarningThresholdMillis);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz) {
        // Unlike getMainHandler, the newMainHandler overloads come with no per-biz lookup in this
        // class; each one forwards to the implementation overload with the same parameters.
        return impl.newMainHandler(biz);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, boolean negativeStack) {
        return impl.newMainHandler(biz, negativeStack);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride) {
        return impl.newMainHandler(biz, runnableOverride);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride, boolean negativeStack) {
        return impl.newMainHandler(biz, runnableOverride, negativeStack);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride handlerOverride) {
        return impl.newMainHandler(biz, handlerOverride);
    }

    @Override
    @Deprecated
    public PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride handlerOverride, boolean negativeStack) {
        return impl.newMainHandler(biz, handlerOverride, negativeStack);
    }

    @Override
    @Deprecated
    public Handler newMainHandler2(ThreadBiz biz, String logTag) {
        // Returns a plain Handler instead of a PddHandler, labelled by logTag.
        return impl.newMainHandler2(biz, logTag);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz) {
        // Worker counterparts of the newMainHandler overloads; reportable passes through as given.
        return impl.newWorkerHandler(biz);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, boolean reportable) {
        return impl.newWorkerHandler(biz, reportable);
    }


    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride) {
        return impl.newWorkerHandler(biz, runnableOverride);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride, boolean reportable) {
        return impl.newWorkerHandler(biz, runnableOverride, reportable);
    }


    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride handlerCallbackOverride) {
        return impl.newWorkerHandler(biz, handlerCallbackOverride);
    }

    @Override
    @Deprecated
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride handlerCallbackOverride, boolean reportable) {
        return impl.newWorkerHandler(biz, handlerCallbackOverride, reportable);
    }

    @Override
    @Deprecated
    public Handler newWorkerHandler2(ThreadBiz biz, String logTag) {
        return impl.newWorkerHandler2(biz, logTag);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper) {
        // Shares its name with newHandler(ThreadBiz) above, but takes an explicit Looper; Java
        // picks the method by its parameter list.
        return impl.newHandler(biz, looper);
    }


    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, boolean reportable) {
        return impl.newHandler(biz, looper, reportable);
    }


    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.RunnableOverride runnableOverride) {
        return impl.newHandler(biz, looper, runnableOverride);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.RunnableOverride runnableOverride, boolean reportable) {
        return impl.newHandler(biz, looper, runnableOverride, reportable);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandlerCallbackOverride handlerCallbackOverride) {
        return impl.newHandler(biz, looper, handlerCallbackOverride);
    }

    @Override
    @Deprecated
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandlerCallbackOverride handlerCallbackOverride, boolean reportable) {
        return impl.newHandler(biz, looper, handlerCallbackOverride, reportable);
    }

    @Override
    @Deprecated
    public Handler newHandler2(ThreadBiz biz, Looper looper, String logTag) {
        // Plain-Handler variants on a caller-given Looper; the four-argument form also forwards a
        // Handler.Callback.
        return impl.newHandler2(biz, looper, logTag);
    }

    @Override
    @Deprecated
    public Handler newHandler2(ThreadBiz biz, Looper looper, String logTag, Handler.Callback runnableOverride) {
        return impl.newHandler2(biz, looper, logTag, runnableOverride);
    }


    @Override
    @Deprecated
    public ThreadFactory obtainThreadFactory(ThreadBiz bizType, String originFactoryName) {
        // The factory is forwarded as is; this class does not rename the threads it creates.
        return impl.obtainThreadFactory(bizType, originFactoryName);
    }


    @Override
    public void ioTask(ThreadBiz biz, String tag, Runnable task) {
        // This is what execute above calls.
        impl.ioTask(biz, tag, task);
    }

    @Override
    @Deprecated
    public void singleTask(ThreadBiz biz, String tag, Runnable task) {
        impl.singleTask(biz, tag, task);
    }

    @Override
    public void uiTask(ThreadBiz biz, String tag, Runnable task) {
        // This is what postOnUiThread above calls.
        impl.uiTask(biz, tag, task);
    }

    @Override
    public void removeUiTask(Runnable task) {
        // Takes only the task, with no biz, so the caller must pass the same Runnable reference
        // that was posted.
        impl.removeUiTask(task);
    }

    @Override
    public void uiTaskDelay(ThreadBiz biz, String tag, Runnable task, long delay) {
        impl.uiTaskDelay(biz, tag, task, delay);
    }


    @Override
    @Deprecated
    public void uiTaskWithView(View view, ThreadBiz biz, String tag, Runnable task) {
        impl.uiTaskWithView(view, biz, tag, task);
    }

    @Override
    @Deprecated
    public void uiTaskDelayWithView(View view, ThreadBiz biz, String tag, Runnable task, long delay) {
        impl.uiTaskDelayWithView(view, biz, tag, task, delay);
    }


    @Override
    public ViewRunnable postTaskWithView(View view, ThreadBiz biz, String tag, Runnable task) {
        // Keep the returned ViewRunnable: removeCallbacksWithView below takes it, not the original
        // Runnable.
        return impl.postTaskWithView(view, biz, tag, task);
    }

    @Override
    public ViewRunnable postOnAnimationWithView(View view, ThreadBiz biz, String tag, Runnable task) {
        // Same contract as postTaskWithView; only the posting method differs.
        return impl.postOnAnimationWithView(view, biz, tag, task);
    }

    @Override
    public ViewRunnable postDelayTaskWithView(View view, ThreadBiz biz, String tag, Runnable task, long delayMillisecond) {
        return impl.postDelayTaskWithView(view, biz, tag, task, delayMillisecond);
    }

    @Override
    public ViewRunnable postOnAnimationDelayedWithView(View view, ThreadBiz biz, String tag, Runnable task, long delayMillisecond) {
        return impl.postOnAnimationDelayedWithView(view, biz, tag, task, delayMillisecond);
    }

    @Override
    public boolean removeCallbacksWithView(View view, ViewRunnable viewRunnable) {
        // The boolean comes straight from the implementation.
        return impl.removeCallbacksWithView(view, viewRunnable);
    }


    @Override
    public HandlerThread createSubBizHandlerThread(SubThreadBiz subThreadBiz) {
        // Pairs with getSubBizHandlerThread below, which also takes a looper name.
        return impl.createSubBizHandlerThread(subThreadBiz);
    }

    @Override
    public HandlerThread getSubBizHandlerThread(SubThreadBiz subThreadBiz, String desiredSimpleLooperName) {
        return impl.getSubBizHandlerThread(subThreadBiz, desiredSimpleLooperName);
    }

    @Override
    public SmartExecutor getSmartExecutor(SubThreadBiz biz) {
        // Forwarded as is; this class does not cache the executor per biz.
        return impl.getSmartExecutor(biz);
    }


    @Override
    public BadCaseRecord consumeBadCaseRecord() {
        // Returns whatever record the implementation hands back, passed through unchanged.
        return impl.consumeBadCaseRecord();
    }


}
