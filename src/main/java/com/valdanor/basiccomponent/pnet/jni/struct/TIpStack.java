package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 *@brief Ip stack  for http dns and socket
 */
public enum TIpStack {
    /**
     * Value 2 is unused; dual stack is 3, so it can be read as the V4 bit (1) combined with the V6
     * bit (2).
     */
    kIpStackV4(0),        //ipv4 only
    kIpStackV6(1),        //ipv6 only
    kIpStackDual(3);      //ipv4/ipv6 dual

    private int value = 0;
    private TIpStack(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
