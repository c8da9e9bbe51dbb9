package com.valdanor.basiccomponent.titan.inbox;

import java.util.List;

/**
 * Inbox provided to apps so that they can register its own Inbox implementation for one or
 * more push types.
 */
public interface Inbox {
    /**
     * Method called when a single message is received.
     *
     * @param msg received message.
     * @return true when handle successfully.
     */
    boolean didReceiveMessage(InboxMessage msg);

    /**
     * Method called when a list of messages is received.
     *
     * @param list received message list.
     * @return true when handle successfully.
     */
    boolean didReceiveMessage(List<InboxMessage> list);
}
