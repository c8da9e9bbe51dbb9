/*
 * Wraps a Runnable with an ordering key for the V2 queue: a higher stored type sorts first, then a
 * higher priority, then a lower sequence. The constructor derives the key from the input type.
 * Input 8 gives sequence 0 and a stored type taken from the shared counter, which starts at 2.
 * Input 4 gives stored type 1, and any other input gives 0; both of these take the next counter
 * value as their sequence.
 */
package com.valdanor.pinduoduo.arch.vita.fs.executor;

import java.util.concurrent.atomic.AtomicLong;

public class FsTask implements Comparable, Runnable {

    private final Runnable runnable;
    private final long sequence;

    private final static AtomicLong sequenceCounter = new AtomicLong(2);

    private final int type;
    private final int priority;
    private boolean pauseable = false;
    private final String tag;

    public FsTask(Runnable r, int type, boolean pauseable, int priority, String tag) {
        this.runnable = r;
        this.pauseable = pauseable;
        this.priority = priority;
        this.tag = tag;

        if (type == 8) {
            sequence = 0;
            this.type = (int) sequenceCounter.getAndIncrement();
        } else if (type == 4) {
            sequence = sequenceCounter.getAndIncrement();
            this.type = 1;
        } else {
            sequence = sequenceCounter.getAndIncrement();
            this.type = 0;
        }
    }

    public int getType() {
        return type;
    }

    public boolean isPauseable() {
        return pauseable;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int compareTo(Object another) {
        return comparePriority((FsTask) another);
    }

    public int comparePriority(FsTask another) {
        // 首先比较类型
        if (type == another.type) {
            if (priority == another.priority) {
                // This is equal only when a task is compared with itself: counter sequences are
                // distinct, and the sequence-0 tasks get distinct stored types.
                if (sequence == another.sequence) {
                    return 0;
                }
            } else {
                // 优先级不相等，返回优先级的比较结果
                return priority > another.priority ? -1 : 1;
            }
        } else {
            return type > another.type ? -1 : 1;
        }

        // 如果优先级相等，则比较序列号
        return sequence < another.sequence ? -1 : 1;
    }

    @Override
    public void run() {
        this.runnable.run();
    }
}
