/*
 * Declares the app-wide threading API, grouped by banner comments. It covers background tasks
 * keyed by a ThreadBiz and a sub-biz string, and UI posts whose View-bound forms return a
 * ViewRunnable for later removal. It also covers HandlerThreads and executors per ThreadBiz or
 * SubThreadBiz, handler factories, main-thread idle tasks, and task tracking keyed by scenario.
 * Two static helpers forward to ThreadPool, and two default methods return null unless an
 * implementation overrides them. Many older overloads are marked @Deprecated.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public interface ThreadPoolManager {

    /**
     * The app's thread pool, {@link ThreadPool#getInstance()}.
     */
    static ThreadPool getInstance() {
        return ThreadPool.getInstance();
    }

    /**
     * Static helper that forwards to ThreadPool and needs no instance.
     */
    static boolean isMainThread() {
        return ThreadPool.isMainThread();
    }

    /**
     * ************** start of thread/looper registry area ********************
     */
    @AnyThread
    void destroyBizHandlerThread(ThreadBiz biz);

    /**
     * 局部化的一般线程设计
     *
     * @param biz 总业务
     * @param runnable runnable
     */
    @AnyThread void computeTask(ThreadBiz biz, String subBiz, Runnable runnable);

    /**
     * The delay is a bare long, in milliseconds by its name. The returned ScheduledFuture lets the
     * caller cancel the task before it runs.
     */
    @AnyThread ScheduledFuture<?> delayTask(ThreadBiz biz, String subBiz, Runnable runnable,
                                            long delayMillis);

    /**
     * The Callable form returns a Future whose get() yields the callable's value.
     */
    @AnyThread <V> Future<V> delayTask(ThreadBiz biz, String subBiz, Callable<V> callable,
                                       long delayMillis);

    /**
     * Deprecated counterpart of delayTask that takes the unit explicitly.
     */
    @Deprecated
    @AnyThread ScheduledFuture<?> scheduleTask(ThreadBiz biz, String subBiz, Runnable runnable,
                                               long delay, @NonNull TimeUnit unit);

    @Deprecated
    @AnyThread <V> Future<V> scheduleTask(ThreadBiz biz, String subBiz, Callable<V> callable,
                                          long delay, @NonNull TimeUnit unit);

    /**
     * Repeats the task: first after initialDelay, then with delay between runs. Both are bare
     * longs with no unit, unlike the deprecated scheduleWithFixedDelay below.
     */
    @AnyThread ScheduledFuture<?> periodTask(ThreadBiz biz, String subBiz, Runnable runnable,
                                             long initialDelay, long delay);

    /**
     * Same parameter shape as DefaultPddScheduledExecutor.scheduleWithFixedDelay, with subBiz
     * where that method has a task name.
     */
    @Deprecated
    @AnyThread ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz biz, String subBiz, Runnable runnable,
                                                             long initialDelay, long delay, @NonNull TimeUnit unit);

    /**
     * 局部化的IO设计
     *
     * @param biz 总业务
     * @param runnable runnable
     */
    @AnyThread void ioTask(ThreadBiz biz, String subBiz, Runnable runnable);

    /**
     * 局部化的Io设计
     *
     * @param biz 总业务
     * @param runnable runnable
     */
    @AnyThread
    @Deprecated
    void ioTaskDelay(ThreadBiz biz, String subBiz, Runnable runnable, long delayMS);

    /**
     * Returns nothing, so unlike delayTask this work cannot be cancelled through the call.
     */
    @AnyThread void singleTask(ThreadBiz biz, String subBiz, Runnable runnable);

    /**
     * 局部化的UI操作
     *
     * @param biz 总业务
     * @param runnable runnable
     */
    @UiThread
    void uiTask(ThreadBiz biz, String subBiz, Runnable runnable);

    /**
     * Deprecated; postTaskWithView takes the same arguments and returns a ViewRunnable.
     */
    @Deprecated
    void uiTaskWithView(View view, ThreadBiz biz, String subBiz, Runnable runnable);

    /**
     * Keep the returned ViewRunnable so it can later be passed, with the same view, to
     * removeCallbacksWithView.
     */
    ViewRunnable postTaskWithView(View view, ThreadBiz biz, String subBiz, Runnable runnable);

    /**
     * delay task on ui thread with view check to skip memory leak
     *
     * @param view view
     * @param biz biz
     * @param subBiz sub biz
     * @param runnable task to be called
     * @param delay delay to deliver task
     */
    @Deprecated @UiThread void uiTaskDelayWithView(View view, ThreadBiz biz, String subBiz, Runnable runnable, long delay);

    /**
     * Delayed form of postTaskWithView, with the same removal rule.
     */
    ViewRunnable postDelayTaskWithView(View view, ThreadBiz biz, String subBiz, Runnable runnable,
                                  long delay);

    /**
     * 在UI线程延迟执行, 请确认该任务不会造成内存泄漏
     *
     * @param biz biz
     * @param subBiz sub biz
     * @param runnable task to be called
     * @param delay delay to deliver task
     */
    @UiThread void uiTaskDelay(ThreadBiz biz, String subBiz, Runnable runnable, long delay);

    /**
     * The animation-timed variants also return a ViewRunnable for removeCallbacksWithView.
     */
    ViewRunnable postOnAnimationDelayedWithView(View view, ThreadBiz biz, String subBiz,
                                                Runnable runnable, long delay);

    ViewRunnable postOnAnimationWithView(View view, ThreadBiz biz, String subBiz,
                                         Runnable runnable);

    /**
     * The obtain overloads keyed by biz alone, by biz and name, and by biz and async flag are all
     * deprecated. The destroyBizHandlerThread overloads take the same keys.
     */
    @Deprecated @AnyThread HandlerThread obtainBizHandlerThread(ThreadBiz threadBiz);

    @Deprecated @AnyThread HandlerThread obtainBizHandlerThread(ThreadBiz threadBiz, String name);

    @Deprecated @AnyThread void destroyBizHandlerThread(ThreadBiz threadBiz, String name);

    @Deprecated @AnyThread HandlerThread obtainBizHandlerThread(ThreadBiz threadBiz,
                                                                boolean async);

    /**
     * Not deprecated, unlike the async obtain overload it mirrors.
     */
    @AnyThread void destroyBizHandlerThread(ThreadBiz threadBiz, boolean async);

    /**
     * Overload without the autoThrottling flag.
     */
    @AnyThread Thread createSubBizThread(SubThreadBiz subThreadBiz, Runnable runnable);

    /**
     * 为SubThreadBiz生成一个线程
     */
    @AnyThread Thread createSubBizThread(SubThreadBiz subThreadBiz, Runnable runnable, boolean autoThrottling);

    /**
     * Takes no name, whereas getSubBizHandlerThread and destroySubBizHandlerThread below pair on a
     * name string.
     */
    @AnyThread HandlerThread createSubBizHandlerThread(SubThreadBiz subThreadBiz);

    @Deprecated @AnyThread HandlerThread obtainSubBizHandlerThread(SubThreadBiz subThreadBiz);

    @Deprecated @AnyThread HandlerThread obtainSubBizHandlerThread(SubThreadBiz subThreadBiz,
                                                                    boolean async);

    /**
     * Pairs with destroySubBizHandlerThread(subThreadBiz, name) below.
     */
    @AnyThread HandlerThread getSubBizHandlerThread(SubThreadBiz subThreadBiz, String name);

    @AnyThread void destroySubBizHandlerThread(SubThreadBiz subThreadBiz, String name);

    @Deprecated @AnyThread void destroySubBizHandlerThread(SubThreadBiz subThreadBiz);

    @AnyThread void destroySubBizHandlerThread(SubThreadBiz subThreadBiz, boolean async);

    /**
     * Obtain thread factory for biz custom kind thread
     */
    ThreadFactory obtainThreadFactory(ThreadBiz biz, String name);

    /**
     * 获取线程池执行器
     *
     * @param biz biz
     * @return PddExecutor
     */
    @AnyThread
    PddExecutor obtainExecutor(ThreadBiz biz);

    /**
     * 获取定时调度任务的执行服务
     *
     * @param biz biz
     * @return PddScheduledExecutor
     */
    @AnyThread PddScheduledExecutor obtainScheduledExecutor(ThreadBiz biz);

    /**
     * Returns the scheduled interface, so work given to the single executor uses the scheduling
     * methods.
     */
    @AnyThread PddScheduledExecutor obtainSingleExecutor(ThreadBiz biz);

    // 获取线程池的统计数据
    @AnyThread List<Object> getThreadPoolStats();

    @AnyThread void runNonBlockTask(@NonNull SubThreadBiz subBiz, @NonNull String threadName,
                                    @NonNull Runnable runnable, boolean immediate);

    /**
     * DefaultPddExecutor is a shown class that implements SmartExecutor alongside PddExecutor.
     */
    @AnyThread SmartExecutor getSmartExecutor(SubThreadBiz subBiz);

    @AnyThread PddExecutor obtainSubExecutor(@NonNull SubThreadBiz subBiz);

    @AnyThread PddScheduledExecutor obtainSubScheduledExecutor(@NonNull SubThreadBiz subBiz);

    @AnyThread PddScheduledExecutor obtainSubSingleExecutor(@NonNull SubThreadBiz subBiz);

    /**
     * Deprecated; getComputeExecutor below has the same signature.
     */
    @AnyThread
    @Deprecated
    PddExecutor obtainComputeExecutor();

    @AnyThread PddExecutor getComputeExecutor();

    /**
     * The only executor factory here that takes thread count, priority, queue size and
     * core-timeout settings from the caller.
     */
    @AnyThread PddExecutor obtainCustomPriorityExecutor(SubThreadBiz subThreadBiz, int nThreads,
                                                        int priority, int maxQueueSize,
                                                        boolean allowCoreThreadTimeout);

    /**
     * Deprecated; getIoExecutor has the same signature.
     */
    @AnyThread
    @Deprecated
    PddExecutor obtainIoExecutor();

    @AnyThread PddExecutor getIoExecutor();

    /**
     * Deprecated; getScheduledExecutor has the same signature.
     */
    @AnyThread
    @Deprecated
    PddScheduledExecutor obtainScheduledExecutor();

    @AnyThread PddScheduledExecutor getScheduledExecutor();

    /**
     * Deprecated no-argument form; the ThreadBiz overload above is not deprecated.
     */
    @AnyThread
    @Deprecated
    PddScheduledExecutor obtainSingleExecutor();

    /**
     * ************** end of thread/looper registry area ********************
     */

    void removeUiTask(Runnable runnable);

    /**
     * Takes a ViewRunnable returned by one of the post*WithView methods, together with its view.
     */
    boolean removeCallbacksWithView(View view, ViewRunnable viewRunnable);

    /**
     * ************** start of looper registry area ********************
     */
    @Deprecated @AnyThread PddHandler newMainHandler(ThreadBiz biz);

    /**
     * Deprecated handler factories. Each override kind, HandlerCallbackOverride or
     * RunnableOverride, comes with and without an autoThrottling flag, for an explicit Looper, the
     * main variant and the worker variant.
     */
    @AnyThread @Deprecated PddHandler newHandler(ThreadBiz biz, Looper looper);

    /**
     *
     * @param autoThrottling 自动限流
     */
    @Deprecated
    @AnyThread
    PddHandler newHandler(ThreadBiz biz, Looper looper, boolean autoThrottling);

    @Deprecated @AnyThread PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandlerCallbackOverride handlerCallback);

    @Deprecated @AnyThread PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandlerCallbackOverride handlerCallback, boolean autoThrottling);

    @Deprecated @AnyThread PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.RunnableOverride runnableOverride);

    @Deprecated @AnyThread PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.RunnableOverride runnableOverride, boolean autoThrottling);

    @Deprecated @AnyThread PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride handlerCallback);

    @Deprecated @AnyThread PddHandler newMainHandler(ThreadBiz biz, boolean autoThrottling);

    @Deprecated @AnyThread PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride handlerCallback, boolean autoThrottling);

    @Deprecated @AnyThread PddHandler newMainHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride);

    @Deprecated @AnyThread PddHandler newMainHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride, boolean autoThrottling);

    @Deprecated @AnyThread
    PddHandler getMainHandler(ThreadBiz biz);

    @Deprecated @AnyThread PddHandler newWorkerHandler(ThreadBiz biz);

    @Deprecated @AnyThread PddHandler newWorkerHandler(ThreadBiz biz, boolean autoThrottling);

    @Deprecated @AnyThread PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride handlerCallback);

    @Deprecated @AnyThread PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandlerCallbackOverride handlerCallback, boolean autoThrottling);

    @Deprecated @AnyThread PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride);

    @Deprecated @AnyThread PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.RunnableOverride runnableOverride, boolean autoThrottling);

    @Deprecated @AnyThread
    PddHandler getWorkerHandler(ThreadBiz biz);

    /**
     * Returns a plain Handler rather than a PddHandler, like every method here whose name ends in
     * 2.
     */
    @Deprecated
    @AnyThread
    Handler getMainHandler2(ThreadBiz biz);

    @Deprecated
    @AnyThread
    Handler getWorkerHandler2(ThreadBiz biz);

    /**
     * Creates a plain handler on the given looper.
     *
     * @param biz biz
     * @param looper target looper
     * @param subBiz sub biz name
     * @return return a simplex functional handler
     */
    @Deprecated
    @AnyThread
    Handler newHandler2(ThreadBiz biz, Looper looper, String subBiz);

    /**
     * Adds a Handler.Callback to the three-argument form.
     */
    @Deprecated
    @AnyThread
    Handler newHandler2(ThreadBiz biz, Looper looper, String subBiz, Handler.Callback callback);

    /**
     * Creates a plain handler on the main looper.
     *
     * @param biz biz
     * @param simplePmTaskName simplePmTaskName
     * @return return a simplex functional handler
     */
    @Deprecated
    @AnyThread
    Handler newMainHandler2(ThreadBiz biz, String simplePmTaskName);

    @Deprecated
    @AnyThread
    Handler newWorkerHandler2(ThreadBiz biz, String threadName);

    /**
     * ************** end of looper registry area ********************
     */

    /**
     * ************** start of idle handler(not a handler) registry area ********************
     */
    @MainThread
    void addMainIdleHandler(MainIdleTask idleHandler);

    /**
     * Adds an idle task to run on the main thread.
     *
     * @param idleHandler idleHandler
     * @param minIntervalMS minIntervalMS
     */
    @MainThread
    void addMainIdleHandler(MainIdleTask idleHandler, long minIntervalMS);

    @MainThread
    void removeMainIdleHandler(MainIdleTask idleHandler);
    /**
     * ************** end of idle handler(not a handler) registry area ********************
     */

    Queue<Object> stopTracks(@NonNull ThreadScenario scenario);

    /**
     * beginTrackTasks and endTrackTasks take the same scenario. endTrackTasks returns tasks
     * grouped by ThreadBiz with a completed flag, while stopTracks returns a flat queue.
     */
    void beginTrackTasks(@NonNull ThreadScenario scenario);

    TaskTrackResult endTrackTasks(@NonNull ThreadScenario scenario);

    /**
     * The default returns null, so callers must handle null unless an implementation overrides
     * this.
     */
    default ThreadPoolMarker getCurrentThreadTask(long threadId) {
        return null;
    }

    /**
     * Same null default as getCurrentThreadTask.
     */
    default BadCaseRecord consumeBadCaseRecord() {
        return null;
    }
}
