/*
 * Keeps weakly held lifecycle listeners in a static list, and answers whether the app is in the
 * background from a feature switch.
 */
package com.valdanor.pdd_av_foundation.monitor;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLifecycle {
    /**
     * The copy-on-write list lets addListener remove entries while it iterates over a snapshot.
     */
    private static CopyOnWriteArrayList<WeakReference<AppLifecycleListener>> listeners = new CopyOnWriteArrayList<>();
    private static volatile int foregroundCount = 0;
    private static volatile int backgroundCount = 0;

    public static boolean isAppBackground() {
        // The answer comes straight from the switch, and only a true result is logged.
        boolean isBackground = FeatureSwitchShell.getInstance().isEnabled();
        if (isBackground) {
            Logger.i("AppLifecycle", "isAppBackground:" + isBackground);
        }
        return isBackground;
    }

    /**
     * Clears dead references first; the same listener added twice is stored twice.
     */
    public static void addListener(AppLifecycleListener listener) {
        for (WeakReference<AppLifecycleListener> ref : listeners) {
            if (ref.get() == null) {
                listeners.remove(ref);
            }
        }
        WeakReference<AppLifecycleListener> weakReference = new WeakReference<>(listener);
        listeners.add(weakReference);
    }


    public interface AppLifecycleListener {

    }
}
