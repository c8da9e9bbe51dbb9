/*
 * Runs load work on a fixed-size pool whose queue orders tasks by priority, then by submission
 * order. newTaskFor wraps every submitted Runnable in a PriorityFutureTask that the
 * PriorityBlockingQueue can compare. Around each run, the before and after hooks pass ZipUploader
 * details to the Monitor, and afterExecute also hands any task exception to the ThrowPolicy.
 * setMonitor needs to be called before a ZipUploader task runs or reset() is called.
 */
package com.bumptech.glide.load.engine.executor;

import android.os.Process;

import com.bumptech.glide.JsValue;
import com.bumptech.glide.load.engine.ZipUploader;
import com.bumptech.glide.monitor.FaceRecorder;
import com.bumptech.glide.monitor.Monitor;
import com.valdanor.core.log.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityExecutor extends ThreadPoolExecutor implements LoadExecutor {

    /**
     * Gives each wrapped task a rising number, so tasks of equal priority run first-in, first-out.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    private Monitor listener;
    private final ThrowPolicy errorPolicy;
    /**
     * Pool-level value passed to the monitor: 1 for the pool named "sourceService" and 0
     * otherwise.
     */
    private final int priority;

    public PriorityExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                            ThreadFactory threadFactory, String name, ThrowPolicy errorPolicy) {
        // The queue is unbounded, so the pool never grows past corePoolSize. It orders Comparable
        // elements, so work must enter through submit, which wraps it in a PriorityFutureTask.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new PriorityBlockingQueue<Runnable>(),
                threadFactory);
        this.errorPolicy = errorPolicy;
        priority = "sourceService".equals(name) ? 1 : 0;
    }

    public PriorityExecutor(int poolSize, String name) {
        this(poolSize, name, ThrowPolicy.LOG);
    }

    public PriorityExecutor(int poolSize, String name, ThrowPolicy errorPolicy) {
        this(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new PriorityThreadFactory(name), name, errorPolicy);
    }

    @Override
    public Future<?> submit(String url, Runnable runnable) {
        return super.submit(runnable);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Unwraps the task so that ZipUploader work can be reported to the monitor once it ends.
        if (r instanceof PriorityFutureTask) {
            Runnable rr = ((PriorityFutureTask) r).getRunnable();
            if (rr instanceof ZipUploader) {
                ZipUploader ej = (ZipUploader) rr;
                listener.c(ej.f(), ej.g(), ej.e(), priority);
            }
        }
        // FutureTask catches a task's exception itself, so t is null here. Calling get() on a
        // finished, uncancelled future rethrows that exception as an ExecutionException for the
        // error policy. Cancelled futures are skipped, because get() would throw
        // CancellationException.
        if (t == null && r instanceof Future<?>) {
            Future<?> future = (Future<?>) r;
            if (future.isDone() && !future.isCancelled()) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    errorPolicy.handleThrowable(e);
                } catch (ExecutionException e) {
                    errorPolicy.handleThrowable(e);
                }
            }
        }
    }
    @Override
    public void setMonitor(Monitor l) {
        this.listener = l;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        if (r instanceof PriorityFutureTask) {
            Runnable rr = ((PriorityFutureTask) r).getRunnable();
            if (rr instanceof ZipUploader) {
                ZipUploader ej = (ZipUploader) rr;
                listener.b(ej.g(), ej.e(), priority);
            }
        }
    }

    @Override
    public FaceRecorder getStats() {
        int activeCount = getActiveCount();
        int queueSize = getQueue().size();
        long taskCount = getTaskCount();
        long completedTaskCount = getCompletedTaskCount();
        int poolSize = getCorePoolSize();
        FaceRecorder snapshot = new FaceRecorder(poolSize, activeCount, queueSize, taskCount, completedTaskCount);

        // On a shut-down pool, this logs the counters and calls prestartAllCoreThreads, then still
        // returns the snapshot.
        if (isShutdown()) {
            Logger.w("Image.PriorityExecutor", priority + " isShutdown, queueSize:%d, taskCount:%d, completed:%d",
                    queueSize, taskCount, completedTaskCount);
            prestartAllCoreThreads();
        }
        return snapshot;
    }

    @Override
    public void reset() {
        listener.d(priority);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // Called by submit for each task; getAndIncrement hands out 0, 1, 2 and so on in
        // submission order.
        return new PriorityFutureTask<T>(runnable, value, sequence.getAndIncrement());
    }

    public enum ThrowPolicy {
        /**
         * Silently catch and ignore the Throwable
         */
        IGNORE,
        /**
         * Log the Throwable using {@link Logger} using log level ERROR
         */
        LOG {
            @Override
            protected void handleThrowable(Throwable t) {
                Logger.e("Image.PriorityExecutor", "Request threw uncaught throwable", t);
            }
        },
        /**
         * Wrap and throw the Throwable in a RuntimeException
         */
        THROW {
            @Override
            protected void handleThrowable(Throwable t) {
                // Runs the empty base handler, then throws from afterExecute on the worker thread.
                super.handleThrowable(t);
                throw new RuntimeException(t);
            }
        };

        protected void handleThrowable(Throwable t) {
        }
    }

    public static class PriorityThreadFactory implements ThreadFactory {

        int threadCount = 0;
        String name;

        public PriorityThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            // The first disk thread is named Image#diskCacheService*0, for example. Each thread
            // drops itself to background priority before running its work.
            Thread thread = new Thread(r, "Image#" + name + "*" + threadCount) {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    super.run();
                }
            };
            threadCount += 1;
            return thread;
        }
    }

    static class PriorityFutureTask<T> extends FutureTask<T>
            implements Comparable {
        private final int priority;
        private final int sequence;
        private final Runnable runnable;

        public PriorityFutureTask(Runnable runnable, T result, int sequence) {
            super(runnable, result);
            // Runnables that do not implement Prioritized get the ordinal of JsValue.NORMAL.
            if (!(runnable instanceof Prioritized)) {
                this.priority = JsValue.NORMAL.ordinal();
            } else {
                this.priority = ((Prioritized) runnable).getPriority();
            }
            this.sequence = sequence;
            this.runnable = runnable;
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public int comparePriority(PriorityFutureTask<?> next) {
            // Lower values sort first and run earlier, and equal priorities fall back to sequence.
            // For example, priority 2 with sequence 5 against priority 1 with sequence 9 gives 1,
            // so the second task runs first.
            int result = priority - next.priority;
            return result == 0 ? sequence - next.sequence : result;
        }

        @Override
        public int compareTo(Object o) {
            return comparePriority((PriorityFutureTask<?>) o);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PriorityFutureTask<?>)) {
                return false;
            }
            PriorityFutureTask<?> next = (PriorityFutureTask<?>) o;
            // Uses the same two fields as the ordering, keeping equals and hashCode consistent
            // with compareTo.
            return next.sequence == sequence && next.priority == priority;
        }

        @Override
        public int hashCode() {
            return priority * 31 + sequence;
        }

    }
}
