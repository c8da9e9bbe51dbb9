/*
 * Callback for push messages whose body is raw bytes; it returns whether the message was handled.
 */
package com.valdanor.basiccomponent.titan.push;

public interface ITitanPushBinaryHandler {
    boolean handleMessage(TitanPushBinaryMessage msg);
}
