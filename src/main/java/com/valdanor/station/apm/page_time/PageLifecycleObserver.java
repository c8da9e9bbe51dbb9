/*
 * Bridges a lifecycle to a plain callback: on ON_DESTROY it calls the listener's onPageDestroy.
 */
package com.valdanor.station.apm.page_time;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

public class PageLifecycleObserver implements LifecycleObserver {
    private PageDestroyListener onPageLifecycleEvent;

    public PageLifecycleObserver(PageDestroyListener listener) {
        this.onPageLifecycleEvent = listener;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onHostPageDestroy() {
        onPageLifecycleEvent.onPageDestroy();
    }

    /**
     * A class rather than an interface, so a subclass overrides only what it needs; the base
     * method does nothing.
     */
    public static class PageDestroyListener {
        public void onPageDestroy() {}
    }
}
