/*
 * Wraps an ITitanMulticastHandler together with a flag saying whether its messages are to be
 * handled on the main thread. handleMessage forwards to the wrapped handler and returns its
 * result, or returns true when no handler is wrapped.
 */
package com.valdanor.basiccomponent.titan.push;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.multicast.ITitanMulticastHandler;

public final class TitanMulticastHandlerDelegate implements ITitanMulticastHandler {

    private ITitanMulticastHandler handler = null;
    /**
     * False by default; setDispatchInMainThread can change it at any time after construction.
     */
    private boolean dispatchInMainThread = false;

    public TitanMulticastHandlerDelegate(ITitanMulticastHandler handler) {
        this.handler = handler;
    }

    public boolean isDispatchInMainThread() {
        return dispatchInMainThread;
    }

    public ITitanMulticastHandler getTitanMulticastHandler() {
        return handler;
    }

    @Override
    public boolean handleMessage(TitanMulticastMsg msg) {
        if (handler != null) {
            return this.handler.handleMessage(msg);
        }
        // With no wrapped handler the message is still reported as handled.
        return true;
    }

    public void setDispatchInMainThread(boolean dispatchInMainThread) {
        this.dispatchInMainThread = dispatchInMainThread;
    }
}
