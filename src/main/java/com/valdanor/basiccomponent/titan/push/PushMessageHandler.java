/*
 * Deprecated callback that processes a PushMessage and returns whether it did.
 */
package com.valdanor.basiccomponent.titan.push;

/**
 * 此类已经废弃
 */
@Deprecated
public interface PushMessageHandler {

    boolean process(PushMessage msg);

}
