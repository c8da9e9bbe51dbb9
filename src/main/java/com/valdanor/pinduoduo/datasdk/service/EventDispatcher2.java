/*
 * Keeps one listener list per subclass and sends added, deleted and changed events for lists of T
 * to every listener, logging each event with the subclass's tag and identifier. Subclasses supply
 * getLogTag and getIdentifier and decide when to post. Delivery is synchronous on the posting
 * thread, in registration order. The list is a CopyOnWriteArrayList, so listeners can be added or
 * removed from other threads without outside locking.
 */
package com.valdanor.pinduoduo.datasdk.service;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class EventDispatcher2<T> {

    /**
     * Protected so that SyncEventService and UnreadEventService can walk the same list for their
     * own event kinds.
     */
    protected List<EventListener<T>> listeners = new CopyOnWriteArrayList<>();

    public void postAddedEvent(List<T> data) {
        // A null or empty list posts and logs nothing, so listeners never receive an empty batch.
        if (data != null && !data.isEmpty()) {
            DataSdkLogger.info(getLogTag(), "identifier: " + getIdentifier() + " postAddedEvent: " + NullSafeOps.safeListSize(data));
            Iterator iterator = NullSafeOps.safeListIterator(listeners);
            while (iterator.hasNext()) {
                ((EventListener<T>) iterator.next()).onAdded(data);
            }
        }
    }

    public void postDeletedEvent(List<T> data) {
        if (data != null && !data.isEmpty()) {
            DataSdkLogger.info(getLogTag(), "identifier: " + getIdentifier() + " postDeletedEvent: " + NullSafeOps.safeListSize(data));
            Iterator iterator = NullSafeOps.safeListIterator(listeners);
            while (iterator.hasNext()) {
                ((EventListener<T>) iterator.next()).onDeleted(data);
            }
        }
    }

    public void postChangedEvent(List<T> data) {
        if (data != null && !data.isEmpty()) {
            DataSdkLogger.info(getLogTag(), "identifier: " + getIdentifier() + " postChangedEvent:  " + NullSafeOps.safeListSize(data));
            Iterator iterator = NullSafeOps.safeListIterator(listeners);
            while (iterator.hasNext()) {
                ((EventListener<T>) iterator.next()).onChanged(data);
            }
        }
    }

    /**
     * Null is ignored. Duplicates are not checked, so a listener added twice gets every event
     * twice until it has been removed twice.
     */
    public void addEventListener(EventListener<T> listener) {
        if (listener == null) {
            return;
        }
        DataSdkLogger.info(getLogTag(), "identifier: " + getIdentifier() + " addEventListener:   " + listener.toString() + " eventListeners size:" + NullSafeOps.safeListSize(listeners));
        listeners.add(listener);
    }

    public void removeEventListener(EventListener<T> listener) {
        if (listener == null) {
            return;
        }
        DataSdkLogger.info(getLogTag(), "identifier: " + getIdentifier() + " removeEventListener: " + listener.toString() + " eventListeners size:" + NullSafeOps.safeListSize(listeners));
        listeners.remove(listener);
    }

    protected abstract String getLogTag();

    protected abstract String getIdentifier();

    /**
     * Every callback has an empty default, so a listener overrides only the events it cares about.
     */
    public interface EventListener<T> {
        default void onAdded(List<T> added) {
        }

        default void onDeleted(List<T> deleted) {
        }

        default void onChanged(List<T> changed) {
        }
    }
}
