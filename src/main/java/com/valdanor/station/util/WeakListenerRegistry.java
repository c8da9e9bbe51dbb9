package com.valdanor.station.util;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds listeners weakly, so a listener with no other strong reference can be collected and stops
 * getting messages.
 */
public class WeakListenerRegistry {
    private static WeakListenerRegistry instance;
    private List<WeakReference<StringListener>> listeners = new CopyOnWriteArrayList<>();

    private WeakListenerRegistry() {

    }

    /**
     * The lazy check is synchronized, so only one instance is ever created.
     */
    public static synchronized WeakListenerRegistry getInstance() {
        if (instance == null) {
            instance = new WeakListenerRegistry();
        }
        return instance;
    }

    public interface StringListener {
        void onMessage(String message);
    }

    public void addListener(StringListener listener) {
        // Nothing removes entries, so cleared references stay in the list; adding the same
        // listener twice delivers each message twice.
        listeners.add(new WeakReference<>(listener));
    }


    public void notifyListeners(String message) {
        Iterator iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            WeakReference<StringListener> ref = (WeakReference<StringListener>) iterator.next();
            // ref.get() is read once, so the referent cannot be collected between the check and the
            // call.
            StringListener listener = ref.get();
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }
}
