/*
 * Pluggable transport that executes an EventRequest and reports the EventResponse through a
 * callback.
 */
package com.valdanor.pinduoduo.event.network;

/**
 * 封装网络层
 */
public interface EventNetwork {

    void execute(EventRequest request, Callback callback);

    interface Callback {
        void onResponse(EventResponse response);
    }
}
