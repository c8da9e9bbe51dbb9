/*
 * Keeps a process-wide, creation-ordered list of soft references to activities. It appends on
 * create and removes on destroy, so callers can ask for the newest, oldest and second-newest
 * tracked activity. It also counts activities ever created and those currently started. On create
 * and destroy it notifies listener with the new counts, and each lifecycle callback is passed on
 * to lifecycleCallbacks when that is non-null. Reads use a snapshot copy so size and index agree.
 */
package com.valdanor.pinduoduo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracker for Activities
 */
public class ActivityTracker extends ActivityLifecycleAdapter {

    /**
     * Created lazily in getActivityRefs. Entries are in creation order, so the last is the newest;
     * a soft reference can return null once cleared.
     */
    private volatile List<SoftReference<Activity>> activityRefs;

    /**
     * Incremented on every create and never decremented.
     */
    private int launchedCount = 0;

    private LaunchCountListener listener;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Goes up on start and down on stop, giving the number of activities currently between start
     * and stop.
     */
    private int startedCount = 0;

    private static volatile ActivityTracker instance;

    public static boolean isActivityDead(Activity activity) {
        // isDestroyed exists only from API 17, so the version check guards the call; older
        // versions rely on isFinishing alone.
        return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    public static ActivityTracker getInstance() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // other threads.
        if (instance == null) {
            synchronized (ActivityTracker.class) {
                if (instance == null) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }

    private void addActivity(Activity activity) {
        getActivityRefs().add(new SoftReference<>(activity));
    }

    /**
     * Scans a snapshot and removes the first entry whose referent is this activity by identity. An
     * entry whose reference was already cleared never matches, so it is not removed here.
     */
    private void removeActivity(Activity activity) {
        Iterator<SoftReference<Activity>> iterator = NullSafeOps.safeListIterator(copyActivityRefs());
        while (iterator.hasNext()) {
            SoftReference<Activity> softReference = iterator.next();
            if (softReference.get() == activity) {
                getActivityRefs().remove(softReference);
                break;
            }
        }
    }

    /**
     * A single copy keeps a size read and the following index read consistent while the shared
     * list changes.
     */
    private List<SoftReference<Activity>> copyActivityRefs() {
        return new CopyOnWriteArrayList<>(getActivityRefs());
    }

    /**
     * Example: for tracked [A, B, C], this returns C, getPreviousActivity returns B and
     * getBottomActivity returns A. Any result can be null if its soft reference was cleared.
     */
    public Activity getTopActivity() {
        List<SoftReference<Activity>> refs = copyActivityRefs();
        int size = NullSafeOps.safeListSize(refs);
        if (size == 0) {
            return null;
        }
        return NullSafeOps.safeListGet(refs, size - 1).get();
    }

    /**
     * Returns the oldest tracked activity, the bottom of the stack. It is null when nothing is
     * tracked.
     */
    public Activity getBottomActivity() {
        List<SoftReference<Activity>> refs = copyActivityRefs();
        if (NullSafeOps.safeListSize(refs) == 0) {
            return null;
        }
        return NullSafeOps.safeListGet(refs, 0).get();
    }

    public Activity getPreviousActivity() {
        List<SoftReference<Activity>> refs = copyActivityRefs();
        int size = NullSafeOps.safeListSize(refs);
        // Needs at least two entries, since the previous activity sits one below the top.
        if (size < 2) {
            return null;
        }
        return NullSafeOps.safeListGet(refs, size - 2).get();
    }

    public int getActivityCount() {
        // Counts entries, including any whose referent has been cleared.
        return NullSafeOps.safeListSize(getActivityRefs());
    }

    /**
     * Returns the live shared list, not a copy, so changes through it alter tracking. It locks on
     * the same class monitor as getInstance.
     */
    public List<SoftReference<Activity>> getActivityRefs() {
        if (activityRefs == null) {
            synchronized (ActivityTracker.class) {
                if (activityRefs == null) {
                    activityRefs = new CopyOnWriteArrayList<>();
                }
            }
        }
        return activityRefs;
    }

    public int getLaunchedActivityCount() {
        return launchedCount;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Logs the count before this activity is added.
        Logger.i("ActivityTracker", "activity " + activity.getClass().getName() + " getLaunchedActivityCount: " + getLaunchedActivityCount());
        // The activity is added and counted before the listener runs, so the listener sees the
        // updated counts; onCountChanged is called before onActivityAdded.
        addActivity(activity);
        launchedCount++;
        if (listener != null) {
            listener.onCountChanged(getActivityCount(), getLaunchedActivityCount());
            listener.onActivityAdded(activity, getActivityCount(), getLaunchedActivityCount());
        }
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // launchedCount is left unchanged, so the listener sees the alive count fall while the
        // launched count stays.
        removeActivity(activity);
        if (listener != null) {
            listener.onCountChanged(getActivityCount(), getLaunchedActivityCount());
            listener.onActivityRemoved(activity, getActivityCount(), getLaunchedActivityCount());
        }
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startedCount;
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --startedCount;
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStopped(activity);
        }
    }

    /**
     * Only onCountChanged must be implemented; the other two methods default to doing nothing.
     */
    public interface LaunchCountListener {
        void onCountChanged(int aliveCount, int launchedCount);

        default void onActivityAdded(Activity activity, int aliveCount, int launchedCount) {
        }

        default void onActivityRemoved(Activity activity, int aliveCount, int launchedCount) {
        }
    }
}
