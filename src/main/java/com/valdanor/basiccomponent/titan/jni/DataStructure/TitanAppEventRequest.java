/*
 * Request subtype carrying an event type, a payload string and a bizType.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public class TitanAppEventRequest extends TitanRequest {
    public ETitanAppEventType	eventType;
    public String				payload;
    public int					bizType;
}
