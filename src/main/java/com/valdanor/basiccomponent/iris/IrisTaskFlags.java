package com.valdanor.basiccomponent.iris;

import com.liulishuo.okdownload.DownloadTask;

/**
 * Iris's own state of one OkDownload task, carried on the task as a tag: the pause/interrupt/cache
 * flags the result reports, the iris priority tier (0, 2, 4, 8) and business the dispatcher sorts
 * by, the reason of the last cancel (0 active cancel, 1 pause, 2 too long, 3 file gone, 4 inner
 * pause by a higher tier) and the connection settings of the request.
 */
public class IrisTaskFlags {

    private static final int TAG_KEY = 0x1215;

    /**
     * Runs even while all downloads are paused.
     */
    public volatile boolean ignorePauseAll;
    public volatile boolean everBeenPaused;
    public volatile boolean everBeenInterrupted;
    public volatile boolean fromCacheFile;

    public volatile int irisPriority;
    /**
     * Order inside a tier; Integer.MAX_VALUE puts the task at the head of its queue.
     */
    public volatile int priority;
    public volatile String business;
    public volatile int cancelReason;
    public volatile int connectionType;
    public volatile int speedLimit;

    /**
     * The task's flags; a task that has none yet (e.g. one built only to look up a same task)
     * gets empty ones.
     */
    public static IrisTaskFlags of(DownloadTask task) {
        synchronized (task) {
            Object tag = task.getTag(TAG_KEY);
            if (tag instanceof IrisTaskFlags) {
                return (IrisTaskFlags) tag;
            }
            IrisTaskFlags flags = new IrisTaskFlags();
            task.addTag(TAG_KEY, flags);
            return flags;
        }
    }

    public void attachTo(DownloadTask task) {
        task.addTag(TAG_KEY, this);
    }
}
