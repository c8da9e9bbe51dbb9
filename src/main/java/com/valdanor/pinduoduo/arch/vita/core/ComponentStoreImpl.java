package com.valdanor.pinduoduo.arch.vita.core;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.lifecycle.AppLifecycleListener;
import com.valdanor.pinduoduo.arch.vita.ExecutionGuard;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The default app-state guard: the app's own foreground state, as the app's lifecycle manager
 * (registered by the start, so it counts every activity started since) keeps it. Empty (no
 * activity started) means the app is in the background; vita holds foreground-only work back while
 * it is empty.
 */
public class ComponentStoreImpl implements ExecutionGuard {

    private final CopyOnWriteArrayList<GuardListener> listeners = new CopyOnWriteArrayList<>();

    public ComponentStoreImpl() {
        ActivityLifecycleManager.addListener(new AppLifecycleListener() {
            @Override
            public void onEnterForeground() {
                notifyListeners(true);
            }

            @Override
            public void onEnterBackground() {
                notifyListeners(false);
            }
        });
    }

    @Override
    public boolean isEmpty() {
        return ActivityLifecycleManager.getInstance().isInBackground();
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
