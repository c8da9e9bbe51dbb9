/*
 * Forwards each dispatch call to the held Dispatcher; while none is set, the call is silently
 * dropped.
 */
package com.valdanor.pinduoduo.basekit.message.a;

import com.valdanor.pinduoduo.basekit.message.d.ReceiverEntry;

public class RegistrationListener {

    private Dispatcher dispatcher;

    public RegistrationListener() {
    }

    public void dispatch(String topic, ReceiverEntry receiver, int pos) {
        if (dispatcher != null) {
            dispatcher.dispatch(topic, receiver, pos);
        }
    }
}
