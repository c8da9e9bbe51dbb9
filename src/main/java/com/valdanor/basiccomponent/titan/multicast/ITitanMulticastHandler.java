/*
 * Callback contract that receives one multicast message and returns a boolean.
 */
package com.valdanor.basiccomponent.titan.multicast;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;

public interface ITitanMulticastHandler {
    /**
     * 处理组播消息
     */
    boolean handleMessage(TitanMulticastMsg msg);
}
