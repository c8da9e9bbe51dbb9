/*
 * Wraps an ITitanPushBinaryHandler with the main-thread flag that TitanPushDispatcher reads each
 * time it schedules a binary message.
 */
package com.valdanor.basiccomponent.titan.push;

public final class TitanPushBinaryHandlerDelegate implements ITitanPushBinaryHandler {

    private ITitanPushBinaryHandler handler = null;
    /**
     * False sends deliveries to the push handler thread; the dispatcher reads it per message, so a
     * change affects only later messages.
     */
    private boolean dispatchInMainThread = false;

    public TitanPushBinaryHandlerDelegate(ITitanPushBinaryHandler handler) {
        this.handler = handler;
    }

    public boolean isDispatchInMainThread() {
        return dispatchInMainThread;
    }

    public ITitanPushBinaryHandler getTitanPushBinaryHandler() {
        return this.handler;
    }

    @Override
    public boolean handleMessage(TitanPushBinaryMessage msg) {
        if (handler != null) {
            // The wrapped handler's result is not used; this method returns true either way.
            this.handler.handleMessage(msg);
        }
        return true;
    }

    public void setDispatchInMainThread(boolean dispatchInMainThread) {
        this.dispatchInMainThread = dispatchInMainThread;
    }
}
