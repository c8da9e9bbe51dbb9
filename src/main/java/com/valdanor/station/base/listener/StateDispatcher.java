package com.valdanor.station.base.listener;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans lifecycle events out to every registered listener, in registration order. The list is
 * copy-on-write, so a listener may add or remove listeners during a dispatch without breaking the
 * loop; the change shows up from the next dispatch.
 */
public class StateDispatcher {

    private static StateDispatcher instance;
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Lazily creates the single instance on first call.
     */
    public static StateDispatcher getInstance() {
        if (instance == null) {
            instance = new StateDispatcher();
        }
        return instance;
    }

    public void dispatchResult(boolean result, int status, String error) {
        Iterator<StateListener> iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            iterator.next().onResult(result, status, error);
        }
    }

    public void dispatchStart() {
        Iterator<StateListener> iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            iterator.next().onStart2();
        }
    }

    public void dispatchMessage(boolean result,String msg) {
        Iterator<StateListener> iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            iterator.next().onMessage(result,msg);
        }
    }

    public void dispatchStop() {
        Iterator<StateListener> iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            iterator.next().onStop2();
        }
    }

    /**
     * Adding the same listener twice makes it receive each event twice.
     */
    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one registration of the listener; nothing happens if it isn't registered.
     */
    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    private StateDispatcher() {
    }

    public interface StateListener {
        void onResult(boolean result, int status, String error);

        void onStart2();
        void onMessage(boolean result,String msg);
        void onStop2();
    }
}
