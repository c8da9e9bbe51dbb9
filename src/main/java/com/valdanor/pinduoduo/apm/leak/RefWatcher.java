/*
 * Watches one object after its owner is destroyed, holding it and a new probe object only through
 * weak references. Once the probe is gone, a collection has run. refreshGcTime records the uptime
 * at which this watcher first sees that, in a time shared by all watchers. isTargetLeak then
 * reports a leak when the target is still reachable and its own probe is gone, and the shared time
 * is at least the detector's check interval after this watcher was made.
 */
package com.valdanor.pinduoduo.apm.leak;

import android.app.Activity;
import android.os.SystemClock;

import com.valdanor.pinduoduo.apm.common.Log2;

import java.lang.ref.WeakReference;

public class RefWatcher<T> {
    private static final String TAG = "Papm.RefWatcher";
    private WeakReference<T> target;
    private WeakReference<GcProbe> guard;
    private long destroyTime;
    private String targetName;

    private boolean gcHappenedFlag = false;
    private boolean repairedFlag = false;
    private boolean leakFlag = false;

    private boolean isActivity = false;
    private boolean isLogFindLeak = false;

    /**
     * Shared by every watcher and overwritten by each first detection. It stays 0 until some
     * watcher records a time, and while it is 0, isTargetLeak's interval test fails.
     */
    static long sGcTime = 0L;

    public boolean isActivity() {
        return isActivity;
    }

    public RefWatcher(T watchedObject) {
        targetName = watchedObject.getClass().getName();
        target = new WeakReference<>(watchedObject);
        guard = new WeakReference<>(new GcProbe());
        // Uses uptimeMillis, the same clock as sGcTime, so the difference in isTargetLeak is
        // meaningful.
        destroyTime = SystemClock.uptimeMillis();

        isActivity = watchedObject instanceof Activity;
    }

    public WeakReference<T> getTarget() {
        return target;
    }

    public String getTargetName() {
        return targetName;
    }

    public boolean repaired() {
        return repairedFlag;
    }

    public void setRepaired() {
        repairedFlag = true;
    }

    public boolean leaked() {
        return leakFlag;
    }

    public boolean isTargetLeak() {
        long checkInterval = LeakDetector.getInstance().checkInterval;
        // Example: destroyTime 10000, interval 5000 and sGcTime 16000 give 6000 >= 5000, so a
        // still-reachable target with its probe gone is a leak; with sGcTime 14000 it is not.
        leakFlag = !isTargetReclaimed() && isGCHappened() && sGcTime - destroyTime >= checkInterval;
        return leakFlag;
    }

    public boolean isTargetReclaimed() {
        return target.get() == null;
    }

    public void refreshGcTime() {
        if (!gcHappenedFlag && isGCHappened()) {
            gcHappenedFlag = true;
            sGcTime = SystemClock.uptimeMillis();
        }
    }

    // the guard object is only weakly reachable, so its loss means a GC has run
    private boolean isGCHappened() {
        return guard.get() == null;
    }

    public void logFindLeakOnlyFirst() {
        try {
            if (isLogFindLeak) {
                return;
            }
            Log2.debug(TAG, "leak find: " + target.get());
            isLogFindLeak = true;
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "logFindLeakOnlyFirst error!", e);
        }
    }
}
