/*
 * Wraps a ThreadPoolExecutor that is built lazily, whose idle threads, core ones included, exit
 * after keepAliveTime seconds. Unless a different queue is passed in, queued work is ordered by
 * compareRunnables. Every execute and submit overload ignores its biz and task-name arguments and
 * forwards to getOrCreateExecutor, which builds the pool on first use under this object's lock.
 * shutdown() stops and drops the current pool but keeps workQueue, so the next call builds a new
 * pool over the same queue. An optional ExecuteCallback is told about each task before and after
 * it runs.
 */
package com.valdanor.pinduoduo.threadpool;

import androidx.annotation.Nullable;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class DefaultPddExecutor implements PddExecutor, SmartExecutor {
    /**
     * Handed straight to the pool. With an unbounded queue such as the default
     * PriorityBlockingQueue, an offer never fails, so ThreadPoolExecutor does not add threads
     * above corePoolSize.
     */
    final int maximumPoolSize;
    final int corePoolSize;
    /**
     * In seconds. The field initialiser is always overwritten, because every constructor ends in
     * the six-argument one, which the shorter ones call with 60.
     */
    long keepAliveTime = 60;

    /**
     * Null until first use and again after shutdown(). It is read under this object's lock, except
     * in cancelWaitingTasks, which reads it once without locking.
     */
    private CallbackThreadPoolExecutor executor;
    private final SubThreadBiz subThreadBiz;
    private final ThreadBiz threadBiz;

    /**
     * The same queue object goes to every pool this instance builds, and getWaitingTasks hands it
     * out.
     */
    final BlockingQueue<Runnable> workQueue;

    DefaultPddExecutor(ThreadBiz biz) {
        // Defaults are no sub-biz, 12 core and 12 maximum threads, a priority queue and a
        // 60-second keep-alive.
        this(biz, null, 12, 12);
    }

    DefaultPddExecutor(ThreadBiz biz, SubThreadBiz subThreadBiz, int corePoolSize, int maximumPoolSize) {
        // The capacity of 11 only sizes the initial array; the queue itself grows without bound.
        this(biz, subThreadBiz, corePoolSize, maximumPoolSize, new PriorityBlockingQueue<>(11, (o1, o2) -> {
            return compareRunnables(o1, o2);
        }));
    }

    DefaultPddExecutor(ThreadBiz biz, SubThreadBiz subThreadBiz, int corePoolSize, int maximumPoolSize,
                       BlockingQueue<Runnable> workQueue) {
        this(biz, subThreadBiz, corePoolSize, maximumPoolSize, 60, workQueue);
    }

    DefaultPddExecutor(ThreadBiz threadBiz, SubThreadBiz subThreadBiz, int corePoolSize, int maximumPoolSize, long  keepAliveTime,
                       BlockingQueue<Runnable> workQueue) {
        this.threadBiz = threadBiz;
        this.subThreadBiz = subThreadBiz;
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.workQueue = workQueue;
    }

    /**
     * Synchronized so that concurrent first calls build only one pool.
     * allowCoreThreadTimeOut(true) throws IllegalArgumentException if keepAliveTime is zero.
     */
    private synchronized CallbackThreadPoolExecutor getOrCreateExecutor() {
        if (executor == null) {
            // While the pool is running, DiscardOldestPolicy drops the head of the queue and
            // retries a rejected task; after shutdown it silently discards the task.
            executor = new CallbackThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue,
                    Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy()
            );
            executor.allowCoreThreadTimeOut(true);
        }

        return executor;
    }

    /**
     * Two tasks are ordered by their own compareTo when both are Comparable, and are otherwise
     * treated as equal. The FutureTask that submit() creates is not Comparable, so it ties with
     * everything, and PriorityBlockingQueue gives tied elements no fixed order.
     */
    private static int compareRunnables(Runnable o1, Runnable o2) {
        if (o1 instanceof Comparable && o2 instanceof Comparable) {
            return ((Comparable) o1).compareTo(o2);
        } else {
            return 0;
        }
    }

    @Override
    public void cancelWaitingTasks() {
        // The field is copied to a local so the null check and the queue read see the same pool.
        // Before first use this does nothing rather than building a pool.
        CallbackThreadPoolExecutor executor = this.executor;
        if (executor != null) {
            BlockingQueue<Runnable> queue = executor.getQueue();
            if (queue != null) {
                queue.clear();
            }
        }
    }

    @Override
    public void execute(ThreadBiz threadBiz, String pmTaskName, Runnable command) {
        getOrCreateExecutor().execute(command);
    }

    @Override
    public void execute(String pmTaskName, Runnable command) {
        getOrCreateExecutor().execute(command);
    }

    @Override
    synchronized public int getLargestPoolSize() {
        // Returns 0 before first use and after shutdown(), because both leave the field null.
        if (executor == null) {
            return 0;
        }
        return executor.getLargestPoolSize();
    }


    @Override
    public int getWaitingCounts() {
        // Builds the pool if none exists, even though this is only a query.
        return getOrCreateExecutor().getQueue().size();
    }

    @Override
    public Queue<Runnable> getWaitingTasks() {
        return getOrCreateExecutor().getQueue();
    }

    @Override
    public synchronized boolean isShutdown() {
        // Returns true before first use as well as after shutdown(); a later execute or submit
        // still works because it builds a new pool.
        if (executor == null) {
            return true;
        }
        return executor.isShutdown();
    }

    @Override
    public void pause() {

    }

    @Override
    public void prestartCoreThreads(int maxPrestartCount) {
        ThreadPoolUtils.prestartCoreThreads(getOrCreateExecutor(), maxPrestartCount);
    }

    @Override
    public void resume() {

    }

    @Override
    public void setExecuteCallback(@Nullable ExecuteCallback callback) {
        // The callback is stored on the current pool only, so after shutdown() the next pool
        // starts without one and it must be set again.
        getOrCreateExecutor().setCallback(callback);
    }

    @Override
    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
        // Dropping the reference makes the next call build a fresh pool. Tasks still in workQueue
        // can then be taken by the old pool's remaining workers or by the new pool.
        this.executor = null;
    }

    @Override
    public Future<?> submit(ThreadBiz threadBiz, String pmTaskName, Runnable runnable) {
        return getOrCreateExecutor().submit(runnable);
    }

    @Override
    public <V> Future<V> submit(ThreadBiz threadBiz, String pmTaskName, Callable<V> callable) {
        return getOrCreateExecutor().submit(callable);
    }

    @Override
    public Future<?> submit(String pmTaskName, Runnable runnable) {
        return getOrCreateExecutor().submit(runnable);
    }

    @Override
    public <V> Future<V> submit(String pmTaskName, Callable<V> callable) {
        return getOrCreateExecutor().submit(callable);
    }

    /**
     * Runs the optional callback from ThreadPoolExecutor's beforeExecute and afterExecute hooks,
     * on the worker thread that runs each task.
     */
    static class CallbackThreadPoolExecutor extends ThreadPoolExecutor {
        private ExecuteCallback callback;

        public CallbackThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                          TimeUnit unit,
                                          BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                                          RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        public void setCallback(ExecuteCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            // Read once into a local, so a concurrent setCallback(null) cannot leave a null
            // reference between the check and the call.
            ExecuteCallback callback = this.callback;
            if (callback == null) {
                return;
            }
            // Work from submit() arrives here as its FutureTask, not as the caller's Runnable;
            // only a WrappedFutureTask is replaced by its payload.
            if (r instanceof WrappedFutureTask) {
                Object payload = ((WrappedFutureTask) r).getPayload();
                callback.afterExecute(payload);
            } else {
                callback.afterExecute(r);
            }
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            ExecuteCallback callback = this.callback;
            if (callback == null) {
                return;
            }
            if (r instanceof WrappedFutureTask) {
                Object payload = ((WrappedFutureTask) r).getPayload();
                callback.beforeExecute(payload);
            } else {
                callback.beforeExecute(r);
            }
        }
    }

    /**
     * The callback hooks report a task of this type by its payload instead of the task itself.
     */
    static class WrappedFutureTask<V> extends FutureTask {
        private Object payload;

        Object getPayload() {
            return payload;
        }

        protected WrappedFutureTask() {
            super(null);
        }
    }

}
