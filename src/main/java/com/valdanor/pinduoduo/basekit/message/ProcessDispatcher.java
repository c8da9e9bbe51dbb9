package com.valdanor.pinduoduo.basekit.message;

/**
 * Forwards messages to other processes.
 */
public interface ProcessDispatcher {

    /**
     * dispatch message to a special process
     *
     * @param message the message to be sent
     */
    void dispatchToDispatcher(JsonMessage message);
}
