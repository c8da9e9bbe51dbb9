/*
 * Counts activities that have started and not yet stopped, and tells the shared StateListener list
 * when the count crosses between zero and one. A 0-to-1 crossing posts onStateChanged(true) to the
 * main handler for each listener, while a 1-to-0 crossing calls onStateChanged(false) directly on
 * the callback thread. AppToolsImpl owns the listener list and reads the count through
 * getStartedCount.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.AppTools.StateListener;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;

import java.util.Iterator;
import java.util.List;

class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private final List<StateListener> listeners;
    /**
     * Changed only from lifecycle callbacks, which Android delivers on the main thread;
     * AppToolsImpl.isForeground reads it through getStartedCount.
     */
    private int startedCount = 0;
    /**
     * Looked up from Foundation on the first 0-to-1 crossing and reused afterwards.
     */
    private ServiceProvider optionalHandler;

    ForegroundTracker(List<StateListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: A starts (0 to 1, notify), B starts (2), A stops (1), B stops (1 to 0, notify
        // false); only the first and last steps reach listeners.
        if (++startedCount == 1) {
            if (optionalHandler == null) {
                optionalHandler = Foundation.getInstance().getServices();
            }
            Iterator<StateListener> iterator = NullSafeOps.safeListIterator(listeners);
            while (iterator.hasNext()) {
                StateListener listener = iterator.next();
                if (listener != null) {
                    // Each true notification runs after the current callback returns, whereas the
                    // false in onActivityStopped is delivered inline.
                    optionalHandler.getMainHandler().post(
                            () -> notifyForeground(listener));
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            Iterator<StateListener> iterator = NullSafeOps.safeListIterator(listeners);
            while (iterator.hasNext()) {
                StateListener listener = iterator.next();
                // Null entries are skipped, matching the start path.
                if (listener != null) {
                    listener.onStateChanged(false);
                }
            }
        }
    }

    private static void notifyForeground(AppTools.StateListener l) {
        l.onStateChanged(true);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Package-private accessor for AppToolsImpl.isForeground.
     */
    int getStartedCount() {
        return startedCount;
    }
}
