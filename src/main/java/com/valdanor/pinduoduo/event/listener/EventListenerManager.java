/*
 * Process-wide registry that passes each dispatched event to every registered listener, in the
 * order they were added.
 */
package com.valdanor.pinduoduo.event.listener;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.log.EventLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventListenerManager {

    /**
     * With the holder idiom, the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final EventListenerManager instance = new EventListenerManager();
    }

    public static EventListenerManager getInstance() {
        return SingletonHolder.instance;
    }

    private final List<EventListener> listeners = new ArrayList<>(5);

    private EventListenerManager() {
    }

    public void addListener(EventListener listener) {
        // Null listeners and listeners already present (by equals) are ignored, so each listener
        // gets an event once per dispatch.
        if (listener != null && !listeners.contains(listener)) {
            EventLogger.info("Event.OnEventListenerManager", "addListener " + listener);
            listeners.add(listener);
        }
    }

    public void dispatch(Event event) {
        // Listeners run one after another on the caller's thread. An exception from one stops the
        // rest.
        Iterator iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            ((EventListener) iterator.next()).onEvent(event);
        }
    }
}
