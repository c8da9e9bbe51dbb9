/*
 * Callback for push messages with a text body; TitanPushDispatcher calls it on the thread its
 * delegate asks for.
 */
package com.valdanor.basiccomponent.titan.push;

public interface ITitanPushHandler {
    boolean handleMessage(TitanPushMessage msg);
}
