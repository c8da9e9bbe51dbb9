/*
 * Tracks a narrower foreground state than the app-level manager, fed by ActivityLifecycleManager's
 * start and stop callbacks. Activities implementing LifecycleExempt are left out of the count
 * entirely. As a result, containers can be in background while such an activity is on screen. The
 * count of started non-exempt activities going from 0 to 1 or from 1 to 0 notifies the callbacks
 * list through dispatchState. The isForeground flag makes sure each direction fires only once per
 * transition.
 */
package com.melvetor.android.common.lifecycle;

import android.app.Activity;

import com.melvetor.android.common.interfaces.LifecycleExempt;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ActivityFrontChangeReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContainerLifecycleManager {
    private static final String TAG = "ContainerLifecycleManager";
    /**
     * Started but not yet stopped non-exempt activities; it never goes below zero.
     */
    private int startedCount;
    /**
     * Listeners notified of container transitions; null entries are skipped during dispatch.
     */
    private final List<ContainerLifecycleListener> callbacks;
    private boolean firstStartDone;
    private boolean enabled;

    /**
     * Paired with the counter so a transition fires only when the state actually changes.
     */
    private boolean isForeground;

    public ContainerLifecycleManager() {
        startedCount = 0;
        callbacks = new ArrayList<>();
        firstStartDone = false;
        enabled = true;
        isForeground = false;
    }

    private void dispatchState(int state) {
        // With no callbacks, the transition is only logged.
        if (callbacks.isEmpty()) {
            Logger.i(TAG, "callback is empty ");
            return;
        }
        // Iterates with NullSafeOps.safeListIterator instead of a plain for-each over the list.
        Iterator iterator = NullSafeOps.safeListIterator(callbacks);
        while (iterator.hasNext()) {
            ContainerLifecycleListener listener = (ContainerLifecycleListener) iterator.next();
            if (listener == null) continue;
            // Only TO_BACKGROUND and TO_FOREGROUND reach listeners; START and EXIT fall through
            // with no effect.
            switch (state) {
                case State.TO_BACKGROUND:
                    Logger.i(TAG, "Go to back");
                    listener.onBackground();
                    break;
                case State.TO_FOREGROUND:
                    Logger.i(TAG, "Go to font");
                    listener.onForeground();
                    break;
            }
        }
    }

    private boolean isExempt(Activity activity) {
        return activity instanceof LifecycleExempt;
    }

    public void onActivityStarted(Activity activity) {
        if (isExempt(activity)) return;
        // Example: after an exempt activity and then a normal one start, the count is 1 and
        // foreground fires once, on the normal one.
        if (startedCount++ == 0 && !isForeground) {
            isForeground = true;
            dispatchState(State.TO_FOREGROUND);
        }
    }

    public void onActivityStopped(Activity activity) {
        if (isExempt(activity)) return;
        int c = this.startedCount;
        // A stop with no matching counted start is reported and ignored, so the count cannot
        // become negative.
        if (c <= 0) {
            ActivityFrontChangeReporter.reportFrontChangeIfAbnormal(activity, c);
            Logger.i(TAG, "onAppActivityStopped.frontChangeCount=0,onStart lifecycle  don't exec app background");
            return;
        }
        startedCount = c - 1;
        if (startedCount == 0 && isForeground) {
            isForeground = false;
            dispatchState(State.TO_BACKGROUND);
        }
    }
}
