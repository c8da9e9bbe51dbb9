/*
 * Builds a proxy ILegoLog that fans each call out to the weakly held loggers listed in the
 * singleton broadcaster.
 */
package com.valdanor.pinduoduo.lego.log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LegoLogBroadcaster {
    /**
     * Copy-on-write, so dispatch iterates over a snapshot; seeded with the PLogLogger singleton,
     * which its holder's static field keeps reachable.
     */
    private List<WeakReference<ILegoLog>> listeners;

    private LegoLogBroadcaster() {
        listeners = new CopyOnWriteArrayList<>();
        listeners.add(new WeakReference<ILegoLog>(PLogLogger.getInstance()));
    }

    private static class InstanceHolder {
        /**
         * Created on the first getInstance call; class initialization guarantees a single
         * instance.
         */
        private static final LegoLogBroadcaster instance = new LegoLogBroadcaster();
    }

    public static LegoLogBroadcaster getInstance() {
        return InstanceHolder.instance;
    }

    // Proxy that forwards every call to all registered loggers
    public static ILegoLog createProxyLogger() {
        LegoLogBroadcaster legoLogBroadcaster = getInstance();
        return (ILegoLog) Proxy.newProxyInstance(LegoLogBroadcaster.class.getClassLoader(),
                new Class<?>[]{ILegoLog.class},
                (proxy, method, args) -> dispatch(legoLogBroadcaster, proxy, method, args));
    }


    private static Object dispatch(LegoLogBroadcaster legoLogBroadcaster, Object proxy, Method method, Object[] args) {
        for (WeakReference<ILegoLog> weakReference : legoLogBroadcaster.listeners) {
            if (weakReference != null) {
                ILegoLog impl = weakReference.get();
                try {
                    // A default method such as dd runs inside the target and calls that target's
                    // d, so each logger gets the message once; if a logger's call fails, the error
                    // is printed and that logger is skipped.
                    method.invoke(impl, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
