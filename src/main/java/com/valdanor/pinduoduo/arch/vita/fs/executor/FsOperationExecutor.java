/*
 * Runs file-system tasks through two priority-ordered paths, chosen by tag in addTask. Tags
 * accepted by ConcurrentInstallCompUtils.isComponentConcurrent become FsTasks in waitingQueueV2.
 * scheduleTasks dispatches these to a custom executor with threadCount slots, and tasks whose
 * getType is not 8 may fill at most normalThreadLimit of them. All other work becomes
 * RunnableTasks in waitingQueue, which scheduleRunnables hands to the smart executor one at a
 * time. Each dispatched task decrements its counter in a finally block and calls its scheduler
 * again, so every completion pulls the next waiting task. pause moves pauseable waiting tasks into
 * stacks and resume returns them to the queues; tasks already running are not touched.
 */
package com.valdanor.pinduoduo.arch.vita.fs.executor;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.fs.util.ConcurrentInstallCompUtils;
import com.valdanor.pinduoduo.arch.vita.fs.util.ConcurrentInstallThreadConfig;
import com.valdanor.pinduoduo.threadpool.PddExecutor;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class FsOperationExecutor {
    private static final String VITA_TAG = "Vita";

    //旧队列同时执行的最大任务数
    private final int minConcurrency = 1;
    /**
     * Legacy tasks submitted to the smart executor and not yet finished; scheduleRunnables stops
     * submitting once this reaches minConcurrency.
     */
    private final AtomicInteger runningCount = new AtomicInteger(0);

    /**
     * Configured cap that applies only to the normal branch of scheduleTasks, whereas the sum of
     * both counters below is capped by threadCount.
     */
    private final int normalThreadLimit;
    private final int threadCount;
    private final AtomicInteger normalRunning = new AtomicInteger(0);
    private final AtomicInteger extremeRunning = new AtomicInteger(0);

    /**
     * The head is the task that sorts first under compareRunnableTasks: highest priority, then
     * lowest sequence.
     */
    private final PriorityQueue<RunnableTask> waitingQueue = new PriorityQueue<>(10, FsOperationExecutor::compareRunnableTasks);
    /**
     * Volatile so that the unsynchronized isPaused sees the latest value; it is written only in
     * the synchronized pause and resume.
     */
    private volatile boolean paused = false;
    /**
     * Holds pauseable legacy tasks while paused; the stack order does not decide run order,
     * because resume pours the tasks back into the priority queue.
     */
    private final Stack<RunnableTask> pausedStack;

    private final PriorityQueue<FsTask> waitingQueueV2;
    private final Stack<FsTask> pausedStackV2;

    /**
     * Runs the legacy path only; the V2 path uses priorityExecutor.
     */
    private final SmartExecutor smartExecutor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.VitaFsOperation);;
    private final PddExecutor priorityExecutor;

    private static volatile FsOperationExecutor instance = null;

    private FsOperationExecutor() {
        this.pausedStack = new Stack<>();

        this.waitingQueueV2 = new PriorityQueue<>(10, FsOperationExecutor::compareFsTasks);
        this.pausedStackV2 = new Stack<>();

        threadCount = ConcurrentInstallThreadConfig.getMaxThreadCount();

        // Core and maximum pool size both equal threadCount, matching the slot limit that
        // scheduleTasks enforces.
        priorityExecutor = ThreadPool.getInstance().obtainCustomPriorityExecutor(
                SubThreadBiz.VitaFsOperation,
                threadCount,
                threadCount,
                0,
                true
        );

        normalThreadLimit = ConcurrentInstallThreadConfig.getLowPriorityThreadCount();

    }

    /**
     * Runs on a priorityExecutor thread, and its slot is counted in extremeRunning until the
     * finally block below.
     */
    private void runExtremePriorityTask(FsTask task) {
        long startTime = SystemClock.uptimeMillis();

        Logger.i(VITA_TAG + ".FsOperationExecutor", "before extreme priority task: %s", task.getTag());

        try {
            task.run();
            Logger.i(VITA_TAG + ".FsOperationExecutor", "after extreme priority task: %s, cost: %s", task.getTag(), SystemClock.uptimeMillis() - startTime);
        } finally {
            // The counter drops before rescheduling so the freed slot is visible; this also runs
            // when task.run throws, so the slot is always freed.
            extremeRunning.decrementAndGet();
            scheduleTasks();
        }
    }

    /**
     * PriorityQueue rejects null elements, so the null guard matters only for direct calls.
     */
    private static int compareFsTasks(FsTask r1, FsTask r2) {
        if (r1 == null || r2 == null) {
            return 0;
        }
        return r1.compareTo(r2);
    }

    private static int compareRunnableTasks(RunnableTask r1, RunnableTask r2) {
        // Both arguments are declared RunnableTask, so this test fails only when one of them is
        // null; the pair is then treated as equal.
        if (r1 instanceof Comparable && r2 instanceof Comparable) {
            return r1.compareTo(r2);
        }
        return 0;
    }

    public static FsOperationExecutor getInstance() {
        // Double-checked locking; because instance is volatile, other threads see a fully
        // constructed executor.
        if (instance == null) {
            synchronized (FsOperationExecutor.class) {
                if (instance == null) {
                    instance = new FsOperationExecutor();
                }
            }
        }
        return instance;
    }


    private synchronized void scheduleRunnables() {
        // Stops once one legacy task is in flight; the wrapper's finally frees the slot and calls
        // back here, so queued tasks run one after another in priority order.
        while (runningCount.get() < minConcurrency) {
            Runnable next = waitingQueue.poll();
            if (next == null) {
                break; // 如果优先级队列为空，退出循环
            }

            // 创建一个包装后的 Runnable，用于在完成后从运行中移除
            Runnable schedule = new Runnable() {
                @Override
                public void run() {
                    long startTime = SystemClock.uptimeMillis();
                    Logger.v(VITA_TAG + ".FsOperationExecutor", "before runnable: %s", next);
                    try {
                        next.run(); // 执行任务
                        Logger.v(VITA_TAG + ".FsOperationExecutor", "after runnable: %s, cost: %s", next, SystemClock.uptimeMillis() - startTime);
                    } finally {
                        runningCount.decrementAndGet(); // 完成后减少正在运行的任务数量
                        // 尝试调度更多任务
                        scheduleRunnables();
                    }
                }
            };
            // 提交任务并增加正在运行的任务数量
            smartExecutor.execute("FsOperationExecutor#scheduleRunnable", schedule);
            runningCount.incrementAndGet();
        }
    }

    private synchronized void scheduleTasks() {

        // Each pass takes the head of waitingQueueV2; a head whose getType is 8 is counted in
        // extremeRunning, and any other head is counted in normalRunning.
        while (normalRunning.get() + extremeRunning.get() < threadCount) {
            FsTask next = waitingQueueV2.poll();
            if (next == null) {
                break; // 如果优先级队列为空，退出循环
            }

            Logger.i(VITA_TAG + ".FsOperationExecutor", "schedule process task: %s", next.getTag());

            if (next.getType() == 8) {
                // 提交任务并增加正在运行的任务数量
                Runnable nextTask = () -> runExtremePriorityTask(next);
                priorityExecutor.execute(ThreadBiz.BS, "FsOperationExecutor#scheduleRunnableV2", nextTask);

                extremeRunning.incrementAndGet();
            } else {
                // Example: threadCount 4 and normalThreadLimit 2, with two normal tasks running;
                // the next normal task is put back even though two slots are free, and the loop
                // stops until a later call finds a free normal slot.
                if (normalRunning.get() >= normalThreadLimit) {
                    // 常规优先级任务此刻不应该被执行
                    waitingQueueV2.offer(next);
                    Logger.i(VITA_TAG + ".FsOperationExecutor", "normal priority task should wait, add task: %s", next.getTag());
                    break;
                } else {
                    // 提交任务并增加正在运行的任务数量
                    Runnable nextTask = () -> runNormalPriorityTask(next);
                    priorityExecutor.execute(ThreadBiz.BS, "FsOperationExecutor#scheduleRunnableV2", nextTask);

                    normalRunning.incrementAndGet();
                }
            }
        }
    }

    /**
     * Counterpart of runExtremePriorityTask for the normal counter; its finally call to
     * scheduleTasks is what starts a task held back by normalThreadLimit.
     */
    private void runNormalPriorityTask(FsTask task) {
        long startTime = SystemClock.uptimeMillis();

        Logger.i(VITA_TAG + ".FsOperationExecutor", "before normal priority task: %s", task.getTag());

        try {
            task.run();
            Logger.i(VITA_TAG + ".FsOperationExecutor", "after normal priority task: %s, cost: %s", task.getTag(), SystemClock.uptimeMillis() - startTime);
        } finally {
            normalRunning.decrementAndGet();
            scheduleTasks();
        }
    }


    public synchronized void addTask(Runnable runnable, int type, boolean pauseable, int priority, String tag) {
        // Concurrent tags build an FsTask, which uses priority and tag for ordering and logging;
        // other tags build a RunnableTask, which ignores both.
        if (ConcurrentInstallCompUtils.isComponentConcurrent(tag)) {
            FsTask task = new FsTask(runnable, type, pauseable, priority, tag);

            // While paused, pauseable tasks are parked without scheduling; non-pauseable ones are
            // queued and may start at once.
            if (isPaused() && task.isPauseable()) {
                Logger.i(VITA_TAG + ".FsOperationExecutor", "pausedStackV2 push task: %s", tag);
                pausedStackV2.push(task);
            } else {
                Logger.i(VITA_TAG + ".FsOperationExecutor", "waitingQueueV2 add task: %s", tag);
                waitingQueueV2.add(task);
                scheduleTasks();
            }

        } else {
            RunnableTask task = new RunnableTask(runnable, type, pauseable);

            Logger.i(VITA_TAG + ".FsOperationExecutor", "executor paused: %s, runnable pauseAble: %s", isPaused(), task.isPauseable());
            if (isPaused() && task.isPauseable()) {
                Logger.v(VITA_TAG + ".FsOperationExecutor", "add runnable: %s to waitingQueue", task);
                pausedStack.push(task);
            } else {
                Logger.v(VITA_TAG + ".FsOperationExecutor", "add runnable: %s to waitingQueue", task);
                waitingQueue.add(task);
                scheduleRunnables(); // 尝试调度等待的任务
            }
        }
    }

    public synchronized void addTaskWithTag(Runnable runnable, String tag) {
        // Type 2 falls into the default branch of both task classes, and tasks added here are
        // never pauseable.
        addTask(runnable, 2, false, 100, tag);
    }

    public synchronized void post(Runnable runnable) {
        // A null tag still goes through isComponentConcurrent, which picks the path.
        addTaskWithTag(runnable, null);
    }

    public synchronized void pause() {

        // Repeated calls do nothing until resume runs.
        if (paused) {
            return;
        }

        paused = true;

        Logger.i(VITA_TAG + ".FsOperationExecutor", "pause");

        // Removing through the iterator keeps the PriorityQueue ordered; only pauseable waiting
        // tasks move, and running tasks carry on.
        Iterator<RunnableTask> iterator = waitingQueue.iterator();
        while (iterator.hasNext()) {
            RunnableTask runnableTask = iterator.next();
            if (runnableTask == null) {
                iterator.remove();
                continue;
            }
            if (runnableTask.isPauseable()) {
                iterator.remove();
                pausedStack.push(runnableTask);
            }
        }

        Iterator<FsTask> iteratorV2 = waitingQueueV2.iterator();
        while (iteratorV2.hasNext()) {
            FsTask task = iteratorV2.next();
            if (task == null) {
                iteratorV2.remove();
                continue;
            }
            if (task.isPauseable()) {
                iteratorV2.remove();
                pausedStackV2.push(task);
                Logger.i(VITA_TAG + ".FsOperationExecutor", "pause, pausedStackV2 push task: %s", task.getTag());
            }
        }

        Logger.v(VITA_TAG + ".FsOperationExecutor", "paused runnable count: %s", pausedStack.size());
    }

    public synchronized void resume() {

        if (!paused) {
            return;
        }

        paused = false;

        Logger.i(VITA_TAG + ".FsOperationExecutor", "resume");

        Logger.v(VITA_TAG + ".FsOperationExecutor", "will resume runnable count: %s", pausedStack.size());
        // Legacy tasks are restored and scheduled before the V2 tasks, each path under its own
        // limit.
        while (!pausedStack.isEmpty()) {
            RunnableTask peek = pausedStack.pop();
            if (peek != null) {
                waitingQueue.add(peek);
            }
        }
        scheduleRunnables();


        while (!pausedStackV2.isEmpty()) {
            FsTask peek = pausedStackV2.pop();
            if (peek != null) {
                waitingQueueV2.add(peek);

                Logger.i(VITA_TAG + ".FsOperationExecutor", "resume, waitingQueueV2 add task: %s", peek.getTag());
            }
        }
        scheduleTasks();
    }

    /**
     * Unsynchronized read of the volatile flag, so the answer can change right after it returns.
     */
    public boolean isPaused() {
        return paused;
    }
}
