/*
 * Tracks whether the app is in the foreground and notifies registered listeners when that state
 * flips. In a non-main process it listens for two MessageCenter2 broadcasts and seeds its state
 * with an asynchronous query. In the main process it registers an AppStatusManager lifecycle
 * listener and seeds from isAppForeground. Every source funnels into setForeground, which changes
 * the AtomicBoolean and notifies listeners only on a real transition.
 */
package com.valdanor.pinduoduo.minos;

import android.text.TextUtils;

import com.melvetor.android.common.lifecycle.AppLifecycleListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.minos.v2.Minos;
import com.valdanor.pinduoduo.util.AppOnForegroundUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ForegroundMonitor implements MessageReceiver, Minos.IdleMonitor {

    /**
     * Starts false, so the first report of "background" changes nothing and triggers no listener
     * calls.
     */
    private final AtomicBoolean foreground = new AtomicBoolean(false);
    private final List<ForegroundListener> listeners = new ArrayList<>();


    public ForegroundMonitor() {
        // Non-main processes get foreground changes as broadcast messages, which onReceive
        // handles.
        if (!ProcessUtils.isMainProcess()) {
            MessageCenter2.getInstance().registerReceivers(this, Arrays.asList(
                    "app_go_to_front_4750",
                    "app_go_to_back_4750"));

            // The broadcasts only report later changes, so this asynchronous query supplies the
            // current state.
            AppOnForegroundUtils.queryForegroundStateAsync(this::handleForegroundState);
        } else {
            AppStatusManager.addListener(new AppLifecycleListener() {
                @Override
                public void onEnterBackground() {
                    setForeground(false);
                }

                @Override
                public void onEnterForeground() {
                    setForeground(true);
                }
            });
            // Seeded after the listener is registered, so a change that happens between the two
            // steps is still seen.
            setForeground(AppStatusManager.isAppForeground());
        }
    }

    private void handleForegroundState(boolean isAppOnForeground) {
        setForeground(isAppOnForeground);
        Logger.i("Minos.Foreground", "isAppOnForeground is %s", foreground);
    }

    private void setForeground(boolean newValue) {
        // The swap succeeds only if the value is currently the opposite of newValue: when already
        // true, setForeground(true) runs compareAndSet(false, true), which fails, so nothing is
        // logged or notified.
        if (foreground.compareAndSet(!newValue, newValue)) {
            Logger.i("Minos.Foreground", "setAppOnForeground: %s", newValue);
            synchronized (listeners) {
                // The loop walks a copy, so a listener that adds or removes listeners during its
                // callback does not alter the list being iterated; the lock is held throughout the
                // callbacks.
                for (Iterator<ForegroundListener> iterator = NullSafeOps
                        .safeListIterator(new ArrayList<>(listeners)); iterator.hasNext();) {
                    ForegroundListener listener = iterator.next();
                    // addForegroundListener accepts null, so null entries are skipped here.
                    if (listener == null) continue;
                    listener.onForegroundChanged(newValue);
                }
            }
        }
    }

    @Override
    public boolean isForeground() {
        return foreground.get();
    }

    @Override
    public void addForegroundListener(ForegroundListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeForegroundListener(ForegroundListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(JsonMessage message) {
        // Messages with an empty name are ignored, and names other than the two registered ones
        // fall through the switch with no effect.
        if (TextUtils.isEmpty(message.name))
            return;
        switch (message.name) {
            case "app_go_to_front_4750":
                Logger.i("Minos.Foreground", "onReceive APP_GO_TO_FRONT");
                setForeground(true);
                break;
            case "app_go_to_back_4750":
                Logger.i("Minos.Foreground", "onReceive APP_GO_TO_BACK");
                setForeground(false);
                break;
        }
    }
}
