/*
 * One resolved address string and whether it is IPv6; ip has no default.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StIpItem {
    public StIpItem(String ip, boolean ipv6) {
        this.ip = ip;
        this.ipv6 = ipv6;
    }

    public String ip;
    public boolean ipv6 = false;
}
