/*
 * Holds one alt-svc entry; every field starts as an empty string, zero or false.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StAltSvc {
    public String srcHost = "";
    public int srcPort = 0;
    public String destHost = "";
    public int destPort = 0;
    public String alpn = "";
    public long expireTimestamp = 0L;
    public boolean persist = false;
}
