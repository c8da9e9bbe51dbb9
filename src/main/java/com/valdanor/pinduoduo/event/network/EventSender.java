/*
 * Sends requests through a shared EventNetwork, created on first use from the networkClass on
 * EventHub's handler. Each response the network delivers is posted to the event handler thread, so
 * the caller's callback runs there and not on the network's thread.
 */
package com.valdanor.pinduoduo.event.network;

import com.valdanor.pinduoduo.event.EventHub;
import com.valdanor.pinduoduo.event.thread.EventHandlers;

public class EventSender {

    private static EventNetwork delegate;

    public static void send(EventRequest request, EventNetwork.Callback callback) {
        EventNetwork eventNetwork = getDelegate();
        // The network receives a wrapping lambda, not the caller's callback. Each response it
        // passes back is re-posted before the caller sees it.
        eventNetwork.execute(request, (EventResponse response) -> dispatchResponse(callback, response));
    }

    /**
     * 使用外部提供的代理，未提供或实例化失败时为 null
     */
    private static EventNetwork getDelegate() {
        if (delegate != null) {
            return delegate;
        }
        synchronized (EventSender.class) {
            // Unlike the logger, storage and error facades, there is no stub fallback here.
            if (delegate == null) {
                Class<? extends EventNetwork> delegateClass = EventHub.getHandler().networkClass;
                if (delegateClass != null) {
                    try {
                        delegate = delegateClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return delegate;
    }

    private static void dispatchResponse(final EventNetwork.Callback callback, final EventResponse response) {
        // Posted with the tag "Event.response". The callback runs later on the event handler's
        // thread, in queue order.
        EventHandlers.getEventHandler().post("Event.response", () -> invokeCallback(callback, response));
    }

    private static void invokeCallback(EventNetwork.Callback callback, EventResponse response) {
        callback.onResponse(response);
    }
}
