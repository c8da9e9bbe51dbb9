/*
 * Handler for a unicast action that receives only the raw message body and returns whether it
 * acted on it.
 */
package com.valdanor.basiccomponent.titan.push;

public interface ITitanUnicastActionHandler {
    boolean handleAction(String msgBody);
}
