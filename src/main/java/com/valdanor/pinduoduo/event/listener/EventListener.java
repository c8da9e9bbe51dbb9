/*
 * Callback that EventListenerManager invokes for each dispatched event.
 */
package com.valdanor.pinduoduo.event.listener;

import com.valdanor.pinduoduo.event.entity.Event;

public interface EventListener {
    void onEvent(Event event);
}
