/*
 * Wraps a Runnable with an ordering key so that filesystem tasks can be sorted by priority and
 * then by creation order. The constructor chooses the key from flags: 8 gives a priority taken
 * from a shared counter that starts at 2. In that case newer tasks sort ahead of older ones and of
 * every flag-4 or flag-0 task. Flag 4 gives priority 1 and any other value gives 0; in both cases
 * the order within the priority is first in, first out. setPriority can change the key after
 * construction.
 */
package com.valdanor.pinduoduo.arch.vita.fs.executor;

import java.util.concurrent.atomic.AtomicLong;

public class FsOperationRunnable implements Comparable<FsOperationRunnable>, Runnable {

    Runnable run;
    private int priority;
    private final long seqNum;
    /**
     * Shared by all instances; each getAndIncrement returns a unique value, starting at 2.
     */
    private static AtomicLong seq = new AtomicLong(2);

    private boolean pauseAble = false;

    public FsOperationRunnable(Runnable run, boolean lowerMax, int flags, boolean pauseAble) {
        this.run = run;
        this.pauseAble = pauseAble;
        if (flags == 8) {
            // Example: two flag-8 tasks created when the counter is at 7 and then 8 get priorities
            // 7 and 8; the second sorts first because the higher priority wins.
            priority = (int) seq.getAndIncrement();
            seqNum = 0;
        } else if (flags == 4) {
            priority = 1;
            seqNum = seq.getAndIncrement();
        } else {
            priority = 0;
            seqNum = seq.getAndIncrement();
        }

    }

    public int getPriority() {
        return priority;
    }

    public boolean isPauseAble() {
        return pauseAble;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Runnable getRun() {
        return run;
    }

    @Override
    public void run() {
        run.run();
    }

    @Override
    public int compareTo(FsOperationRunnable o) {
        // Equal priority: the same wrapped Runnable compares as 0, otherwise the lower seqNum
        // sorts first. For example, flag-0 tasks with seqNum 5 and 6 run in that order.
        if (priority == o.priority) {
            if (o.run == this.run) {
                return 0;
            }

            if (seqNum < o.seqNum) {
                return -1;
            }
        } else if (priority > o.priority) {
            return -1;
        }
        return 1;
    }
}
