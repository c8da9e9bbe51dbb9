/*
 * Legacy-queue counterpart of FsTask, in which priority plays the stored-type role: input type 8
 * gives sequence 0 and a counter-derived priority, 4 gives priority 1, and other inputs give 0,
 * with the next counter value as sequence.
 */
package com.valdanor.pinduoduo.arch.vita.fs.executor;

import java.util.concurrent.atomic.AtomicLong;

public class RunnableTask implements Comparable, Runnable {

    Runnable runnable;
    private final long sequence;

    /**
     * Created once when the class is initialized, so all constructions on any thread share one
     * counter.
     */
    private static final AtomicLong sequenceCounter = new AtomicLong(2);

    private int priority;
    private boolean pauseable = false;

    public RunnableTask(Runnable r, int type, boolean pauseable) {
        this.runnable = r;
        this.pauseable = pauseable;

        if (type == 8) {
            sequence = 0;
            priority = (int) sequenceCounter.getAndIncrement();
        } else if (type == 4) {
            sequence = sequenceCounter.getAndIncrement();
            priority = 1;
        } else {
            sequence = sequenceCounter.getAndIncrement();
            priority = 0;
        }
    }

    public boolean isPauseable() {
        return pauseable;
    }

    public int comparePriority(RunnableTask another) {
        // 首先比较优先级
        if (priority == another.priority) {
            // With equal priority, two tasks wrapping the same Runnable compare equal; otherwise
            // the lower sequence comes first, so sequences 3 and 7 put 3 first.
            if (another.runnable == runnable) {
                return 0;
            }
        } else {
            // 优先级不相等，返回优先级的比较结果
            return priority > another.priority ? -1 : 1;
        }

        // 如果优先级相等，则比较序列号
        return sequence < another.sequence ? -1 : 1;
    }

    @Override
    public int compareTo(Object another) {
        return comparePriority((RunnableTask) another);
    }

    @Override
    public void run() {
        this.runnable.run();
    }
}
