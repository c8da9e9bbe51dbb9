/*
 * Counts activities that are started but not yet stopped. It tells registered app-state listeners
 * when the app becomes visible (the count goes from 0 to 1) or hidden (the count returns to 0).
 * The listener list is shared with the creator and is iterated through SafeCalls.iterator on each
 * transition. Visible notifications are posted to the main handler of the Foundation resource
 * supplier, which is looked up on the first start. Hidden notifications are delivered
 * synchronously on the calling thread.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;

import java.util.Iterator;
import java.util.List;

class FoundationLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Started minus stopped. Only the start and stop callbacks change it.
     */
    private int visibleActivityCount = 0;
    private final List<AppTools.AppStateListener> appStateListeners;
    private ResourceSupplier supplier;

    FoundationLifecycleCallback(List<AppTools.AppStateListener> listeners) {
        appStateListeners = listeners;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++visibleActivityCount == 1) {
            // Looked up lazily, so Foundation.instance() is first consulted only when an activity
            // starts.
            if (supplier == null) {
                supplier = Foundation.instance().resourceSupplier();
            }
            Iterator iterator = SafeCalls.iterator(appStateListeners);
            while (iterator.hasNext()) {
                AppTools.AppStateListener l = (AppTools.AppStateListener) iterator.next();
                if (l != null) {
                    // The true notification is queued, while false runs immediately. A stop
                    // handled before the queue drains can therefore deliver false before true.
                    supplier.main().post(() -> l.onVisibleChange(true));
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
        if (--visibleActivityCount == 0) {
            Iterator iterator = SafeCalls.iterator(appStateListeners);
            while (iterator.hasNext()) {
                AppTools.AppStateListener l = (AppTools.AppStateListener) iterator.next();
                if (l != null) {
                    l.onVisibleChange(false);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    int getVisibleActivityCount() {
        return visibleActivityCount;
    }
}
