/*
 * Wraps an ITitanPushHandler with the main-thread flag that TitanPushDispatcher reads before
 * posting each delivery; handleMessage returns the wrapped handler's result.
 */
package com.valdanor.basiccomponent.titan.push;

public final class TitanPushHandlerDelegate implements ITitanPushHandler {

    private ITitanPushHandler handler = null;
    private boolean dispatchInMainThread = false;

    public TitanPushHandlerDelegate(ITitanPushHandler handler) {
        this.handler = handler;
    }

    public boolean isDispatchInMainThread() {
        return dispatchInMainThread;
    }

    public ITitanPushHandler getTitanPushHandler() {
        return this.handler;
    }

    @Override
    public boolean handleMessage(TitanPushMessage msg) {
        if (handler != null) {
            return this.handler.handleMessage(msg);
        }
        // With no wrapped handler it returns true, though the dispatcher refuses such delegates at
        // registration.
        return true;
    }

    public void setDispatchInMainThread(boolean dispatchInMainThread) {
        this.dispatchInMainThread = dispatchInMainThread;
    }
}
