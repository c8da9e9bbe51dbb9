/*
 * Contract for resolving a domain to an HttpDnsPack within a timeout.
 */
package com.valdanor.pinduoduo.basekit.http.dns.provider;

import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsPack;

public interface DnsResolver2 {

    HttpDnsPack resolve(String domain, int ipType, long timeout);

}
