/*
 * Keeps a process-wide record of whether the app is in the foreground and fans each change out to
 * registered listeners. Listener registration, removal and the status update share the class lock.
 * broadcastAppStatus stores the new state, then notifies a snapshot of the listeners, and
 * isForeground reads the last stored state.
 */
package com.tencent.mars.comm;

import com.valdanor.core.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class AppStatusManager {

    private static final String TAG = "AppStatusManager";

    private static List<AppStatusListener> listeners = new ArrayList();

    /**
     * Holds 1 for foreground and 0 for background once set; it starts at -1.
     */
    private static long curForegroundStatus = -1;

    public static void registerAppStatusListener(AppStatusListener listener) {
        synchronized (AppStatusManager.class) {
            listeners.add(listener);
        }
    }

    public static void unregisterAppStatusListener(AppStatusListener listener) {
        synchronized (AppStatusManager.class) {
            listeners.remove(listener);
        }
    }

    public static void broadcastAppStatus(boolean isForeground) {
        final List<AppStatusListener> tmpListeners;
        synchronized (AppStatusManager.class) {
            // Listeners are copied under the lock so callbacks run outside it, and a listener may
            // register or unregister during a callback without disturbing this loop.
            tmpListeners = new ArrayList<>(listeners);
            // The status is stored before the empty check, so isForeground reflects the broadcast
            // even when nobody is listening.
            curForegroundStatus = isForeground ? 1 : 0;
        }
        if (tmpListeners.isEmpty()) {
            Logger.i(TAG, "tmpListeners empty, return");
            return;
        }

        for (AppStatusListener listener : tmpListeners) {
            listener.onForegroundChange(isForeground);
        }
    }

    // A negative status means no foreground state has been broadcast yet.
    public static boolean isForeground() {
        if (curForegroundStatus < 0) {
            Logger.w(TAG, "isForeground but curForegroundStatus:%d", curForegroundStatus);
        }
        return curForegroundStatus == 1;
    }

    public interface AppStatusListener {
        void onForegroundChange(boolean isForeground);
    }
}
