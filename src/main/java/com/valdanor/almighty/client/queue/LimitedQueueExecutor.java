/*
 * Bounded task queue served by a fixed number of worker slots, where each slot has at most one
 * drain task scheduled on the shared thread pool. execute() trims or grows the queue according to
 * the TrimConfig, then marks idle slots busy and schedules a DrainTask for each, up to the queue
 * size. A DrainTask keeps polling and running tasks until the queue is empty and then frees its
 * slot. If it runs past its time budget or a task throws, it schedules a replacement on the same
 * slot instead. The only nested locking takes the queue lock before the busy array.
 */
package com.valdanor.almighty.client.queue;

import android.os.SystemClock;

import com.valdanor.almighty.service.inference.session.TrimConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class LimitedQueueExecutor implements TaskQueue {
    /**
     * One flag per slot, true while a DrainTask for that slot is scheduled or running. It is
     * guarded by synchronizing on the array itself.
     */
    private final boolean[] threadBusy;
    private final ThreadMode mode;
    private final TrimConfig policy;
    private final Queue<TaskQueue.TaskEntry> tasks = new LinkedList<>();

    public enum ThreadMode {
        COMPUTE,
        IO
    }

    public LimitedQueueExecutor(TrimConfig trimConfig) {
        // A single compute slot means at most one task runs at a time, in the order the queue
        // hands tasks out.
        this(trimConfig, 1, ThreadMode.COMPUTE);
    }

    public LimitedQueueExecutor(TrimConfig trimConfig, int threadCount, ThreadMode threadMode) {
        this.policy = trimConfig;
        this.threadBusy = new boolean[threadCount];
        Arrays.fill(this.threadBusy, false);
        this.mode = threadMode;
    }

    private void scheduleDrain(int threadIndex) {
        if (this.mode == ThreadMode.COMPUTE) {
            // Compute drains give up their thread after 1000 ms of running and IO drains after
            // 3000 ms, each handing over to a new DrainTask for the same slot.
            ThreadPool.getInstance().computeTask(ThreadBiz.Almighty, "Almighty#QueueTaskC", new DrainTask(this, threadIndex, 1000L));
        } else if (this.mode == ThreadMode.IO) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#QueueTaskI", new DrainTask(this, threadIndex, 3000L));
        }
    }

    @Override // com.valdanor.almighty.client.queue.TaskQueue
    public void execute(Runnable runnable, String name) {
        int size;
        synchronized (this.tasks) {
            int currentSize = this.tasks.size();
            int maxLength = this.policy.getMaxLength();
            // Take a max length of 3 with 3 tasks queued. DISCARD_TAIL drops the new task unrun.
            // DISCARD_HEAD appends it (4 queued) and then polls the oldest, back to 3. Any other
            // mode appends it and lets the queue grow past the limit.
            if (currentSize >= maxLength) {
                if (this.policy.getDiscardMode() == TrimConfig.DiscardMode.DISCARD_TAIL) {
                    Logger.i("Almighty.AlmightyQueueExecutor", "discard task:%s in tail", name);
                } else {
                    this.tasks.add(new TaskQueue.TaskEntry(runnable, name));
                    if (this.policy.getDiscardMode() == TrimConfig.DiscardMode.DISCARD_HEAD) {
                        TaskQueue.TaskEntry discarded = this.tasks.poll();
                        if (discarded != null) {
                            Logger.i("Almighty.AlmightyQueueExecutor", "discard task:%s in head", discarded.name);
                        }
                    }
                }
            } else {
                this.tasks.add(new TaskQueue.TaskEntry(runnable, name));
            }
            // Size is read inside the lock so it matches the queue this call just changed.
            size = this.tasks.size();
        }
        // wake at most as many idle threads as there are queued tasks
        synchronized (this.threadBusy) {
            // For example, 4 idle slots and a size of 2 schedule slots 0 and 1 and return. If
            // every slot is busy, nothing is scheduled, and the running drains pick the new task
            // up.
            int scheduled = 0;
            for (int i = 0; i < this.threadBusy.length; i++) {
                if (!this.threadBusy[i]) {
                    this.threadBusy[i] = true;
                    scheduleDrain(i);
                    if (++scheduled >= size) {
                        return;
                    }
                }
            }
        }
    }

    @Override // com.valdanor.almighty.client.queue.TaskQueue
    public void clear() {
        synchronized (this.tasks) {
            this.tasks.clear();
        }
    }

    private static class DrainTask implements Runnable {
        private final Queue<TaskQueue.TaskEntry> taskQueue;
        private final int threadIndex;
        private final long timeoutMs;
        private final boolean[] busy;
        private final LimitedQueueExecutor owner;

        private DrainTask(LimitedQueueExecutor limitedQueueExecutor, int threadIndex, long timeoutMs) {
            this.owner = limitedQueueExecutor;
            this.taskQueue = limitedQueueExecutor.tasks;
            this.busy = limitedQueueExecutor.threadBusy;
            this.threadIndex = threadIndex;
            this.timeoutMs = timeoutMs;
        }

        @Override // java.lang.Runnable
        public void run() {
            // Start of this drain's time budget, which is checked after each task.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            TaskQueue.TaskEntry entry;
            synchronized (this.taskQueue) {
                entry = this.taskQueue.poll();
            }
            while (entry != null) {
                Logger.d("Almighty.AlmightyQueueExecutor", "run task:%s in thread:%d", entry.name, Integer.valueOf(this.threadIndex));
                // An exception thrown here ends the drain, and a fresh drain task takes over its
                // busy slot before the exception is passed on.
                try {
                    entry.task.run();
                } catch (RuntimeException e) {
                    this.owner.scheduleDrain(this.threadIndex);
                    throw e;
                }
                // after running too long, hand the rest to a fresh task on the same slot
                if (SystemClock.elapsedRealtime() - elapsedRealtime > this.timeoutMs) {
                    this.owner.scheduleDrain(this.threadIndex);
                    return;
                } else {
                    synchronized (this.taskQueue) {
                        entry = this.taskQueue.poll();
                    }
                }
            }
            // The slot is freed while the queue lock is still held. Any task added after the empty
            // check is therefore queued only once the slot reads free, and execute() schedules a
            // new drain for it.
            synchronized (this.taskQueue) {
                if (!this.taskQueue.isEmpty()) {
                    this.owner.scheduleDrain(this.threadIndex);
                    return;
                }
                synchronized (this.busy) {
                    this.busy[this.threadIndex] = false;
                }
            }
        }
    }
}
