package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.HashMap;

/**
 * DNS lookup result handed back to the native layer.
 */
public class StDnsResult {
    //used dns way
    public int dnsType = 0;
    //ips of host
    public StIpItem[] stIpItemsArray;
    //nova extra data
    public HashMap<String, String> novaExtraData;
}
