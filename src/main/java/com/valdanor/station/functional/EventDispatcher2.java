/*
 * Broadcasts string events (a name plus data) to listeners held by weak reference in a
 * copy-on-write list. Entries registered with mode -1 receive onEvent, and the others receive
 * onEventMode with their stored mode. Entries whose listener has been garbage-collected are
 * removed during dispatch. Both interface methods default to no-ops, so an implementer can
 * override just one.
 */
package com.valdanor.station.functional;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 事件分发器，用于发送事件到所有监听器，监听器以弱引用持有
 */
public class EventDispatcher2 {

    public interface Listener {
        default void onEvent(String eventName, String eventData) {
        }

        default void onEventMode(String eventName, String eventData,int mode) {
        }
    }
    /**
     * An inner class, so each entry also holds a reference to its dispatcher.
     */
    public class ListenerEntry{
        int mode;
        WeakReference<Listener> listenerRef;
        public ListenerEntry(WeakReference<Listener> listenerRef,int mode){
            this.mode = mode;
            this.listenerRef = listenerRef;
        }
    }

    private static EventDispatcher2 instance;

    private final CopyOnWriteArrayList<ListenerEntry> listeners = new CopyOnWriteArrayList<>();

    public static EventDispatcher2 getInstance() {
        if (instance == null) {
            synchronized (EventDispatcher2.class) {
                if (instance == null) {
                    instance = new EventDispatcher2();
                }
            }
        }
        return instance;
    }

    /**
     * Callers must keep their own strong reference, or the listener may be collected and silently
     * dropped; adding the same listener twice delivers each event twice.
     */
    public void addListener(Listener listener,int mode) {
        ListenerEntry listenerEntry = new ListenerEntry(new WeakReference<>(listener),mode);
        listeners.add(listenerEntry);
    }
    public void addListener(Listener listener) {
        addListener(listener,-1);
    }

    public void dispatchEvent(String eventName, String eventData) {
        // Uses an index rather than an iterator so entries can be removed mid-loop; the size is
        // read again on each pass because removals shrink the list.
        for (int i = 0; i < NullSafeOps.safeCopyOnWriteListSize(listeners); i++) {
            ListenerEntry listener = NullSafeOps.safeCopyOnWriteListGet(listeners, i);
            Listener target = listener.listenerRef.get();
            if (null == target) {
                // ListenerEntry uses identity equality, so this removes exactly the dead entry.
                listeners.remove(listener);
                // the next entry has shifted into this index
                i--;
            } else {
                // -1 is the mode that the one-argument addListener registers.
                if(listener.mode == - 1) {
                    target.onEvent(eventName, eventData);
                }else{
                    target.onEventMode(eventName, eventData,listener.mode);
                }
            }
        }
    }

}
