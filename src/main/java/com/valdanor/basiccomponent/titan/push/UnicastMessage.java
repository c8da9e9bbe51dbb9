/*
 * Plain holder of a unicast sub-type and text body, passed to ITitanUnicastActionNewHandler.
 */
package com.valdanor.basiccomponent.titan.push;

public class UnicastMessage {
    public int subType;
    public String msgBody;
}
