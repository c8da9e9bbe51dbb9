package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.HashMap;

/**
 * DNS lookup contract; GetHostByName is synchronous and blocks the calling thread until it
 * returns.
 */
public interface IDnsResolver {
    /**
     * sync get host dns ips, will block caller
     */
    StDnsResult GetHostByName(String host,
                              int dns_id,
                              int use_ipv6,
                              HashMap<String, Object> extra_item,
                              int extra_num);

    /**
     * cancel url query dns
     */
    void Cancel(int request_id);
}
