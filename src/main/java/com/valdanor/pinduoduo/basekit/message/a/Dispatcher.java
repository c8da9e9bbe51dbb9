/*
 * Callback contract taking a topic, a ReceiverEntry and an int position.
 */
package com.valdanor.pinduoduo.basekit.message.a;

import com.valdanor.pinduoduo.basekit.message.d.ReceiverEntry;

/**
 * @ClassName: Dispatcher
 */
public interface Dispatcher {
    void dispatch(String topic, ReceiverEntry receiver, int pos);
}
