package com.valdanor.pinduoduo.arch.vita.core;

import android.app.Activity;
import android.app.Application;
import android.app.PddActivityThread;
import android.os.Bundle;

import com.valdanor.pinduoduo.arch.vita.ExecutionGuard;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default app-state guard: counts the app's started activities. Empty (no activity started)
 * means the app is in the background; vita holds foreground-only work back while it is empty.
 */
public class ComponentStoreImpl implements ExecutionGuard {

    private final AtomicInteger started = new AtomicInteger();
    private final CopyOnWriteArrayList<GuardListener> listeners = new CopyOnWriteArrayList<>();

    public ComponentStoreImpl() {
        Application app = PddActivityThread.currentApplication();
        if (app != null) {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    if (started.incrementAndGet() == 1) {
                        notifyListeners(true);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (started.decrementAndGet() == 0) {
                        notifyListeners(false);
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    @Override
    public boolean isEmpty() {
        return started.get() <= 0;
    }

    @Override
    public void addListener(GuardListener guardListener) {
        listeners.add(guardListener);
    }

    private void notifyListeners(boolean notEmpty) {
        for (GuardListener listener : listeners) {
            listener.onGuardChanged(notEmpty);
        }
    }
}
