/*
 * Routes native control notifications to Java callbacks grouped by name. init runs the native
 * setup once. If that setup succeeds, init registers a native listener for each map entry that has
 * no id yet. onNotify hands a name's controlled flag to each of that name's callbacks on the
 * Almighty pool. Both paths hold the listenerMap lock.
 */
package com.valdanor.almighty.ai.listener;

import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlmightyControlListenerJni {
    private final static String TAG = "Almighty.AlmightyControlListenerJni";
    /**
     * Guarded by the class lock. It stays false if onInit throws or returns false, so a later init
     * call tries again.
     */
    private static boolean initialized = false;

    private static class ListenerEntry {
        /**
         * Zero means no native listener has been registered yet; init fills it from addListener.
         */
        public int nativeId;
        public Set<AlmightyCallback<Boolean>> callbacks = new HashSet<>();
    }
    private final static Map<String, ListenerEntry> listenerMap = new HashMap<>();

    public static void init() {
        synchronized (AlmightyControlListenerJni.class) {
            if (!initialized) {
                try {
                    initialized = onInit();
                } catch (Throwable e) {
                    Logger.w(TAG, "init", e);
                }
                Logger.i(TAG, "inject %b", initialized);
                if (initialized) {
                    synchronized (listenerMap) {
                        for (String name: listenerMap.keySet()) {
                            ListenerEntry listener = (ListenerEntry) NullSafeOps.safeMapGet(listenerMap, name);
                            // Only entries whose id is still zero are registered. If addListener
                            // throws, the id stays zero and the loop moves on to the next name.
                            if (listener != null && listener.nativeId == 0) {
                                try {
                                    listener.nativeId = addListener(name);
                                } catch (Throwable e) {
                                    Logger.w(TAG, "addListener", e);
                                }


                            }
                        }
                    }
                }
            }
        }
    }

    private static void invokeCallback(AlmightyCallback<Boolean> callback, boolean controlled) {
        callback.callback(controlled);
    }

    public static void onNotify(String name, boolean controlled) {
        Logger.i(TAG, "onNotify:%s, controlled:%b", name, controlled);
        synchronized (listenerMap) {
            ListenerEntry listener = (ListenerEntry) NullSafeOps.safeMapGet(listenerMap, name);
            // Names that have no entry are ignored.
            if (listener == null) {
                return;
            }
            for (AlmightyCallback<Boolean> callback: listener.callbacks) {
                // Each callback is submitted as its own pool task instead of being run here under
                // the map lock.
                ThreadPool.getInstance().computeTask(ThreadBiz.Almighty, "Almighty#AiControl", () -> invokeCallback(callback, controlled));
            }
        }
    }

    private static native boolean onInit();
    private static native int addListener(String name);
    private static native void removeListener(int id);
}
