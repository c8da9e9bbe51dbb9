/*
 * Adds a code-sync-finished event on top of the EventDispatcher2 listener list. The event walks
 * the same list but notifies only the listeners that implement SyncListener, skipping plain
 * EventListeners. It carries no data, and it is logged whether or not any listener receives it.
 */
package com.valdanor.pinduoduo.datasdk.service;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.Iterator;

public abstract class SyncEventService<T> extends EventDispatcher2<T> {

    public void postCodeSyncFinishedEvent() {
        DataSdkLogger.info(getLogTag(), "identifier: " + getIdentifier() + " postCodeSyncFinishedEvent  ");
        Iterator iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            EventListener<T> listener = (EventListener<T>) iterator.next();
            if (listener instanceof SyncListener) {
                ((SyncListener<T>) listener).onCodeSyncFinished();
            }
        }
    }

    public interface SyncListener<T> extends EventDispatcher2.EventListener<T> {
        default void onCodeSyncFinished() {
        }
    }
}
