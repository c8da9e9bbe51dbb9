/*
 * Adds an unread-count event on top of the shared listener list. postUnreadChangedEvent logs the
 * count and calls onUnreadChanged on each listener that implements UnreadListener, skipping the
 * others. ConversationStore extends this class, so conversation listeners can also receive counts.
 * A count is passed on as given, with no check for zero or negative values.
 */
package com.valdanor.pinduoduo.datasdk.service;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.Iterator;

public abstract class UnreadEventService<T> extends EventDispatcher2<T> {

    public void postUnreadChangedEvent(int unreadCount) {
        DataSdkLogger.info(getLogTag(), "identifier: " + getIdentifier() + " postUnreadChangedEvent:  " + unreadCount);
        Iterator iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            EventListener<T> listener = (EventListener<T>) iterator.next();
            if (listener instanceof UnreadListener) {
                ((UnreadListener<T>) listener).onUnreadChanged(unreadCount);
            }
        }
    }

    public interface UnreadListener<T> extends EventDispatcher2.EventListener<T> {
        default void onUnreadChanged(int unreadCount) {
        }
    }
}
