package com.valdanor.pinduoduo.basekit.http.dns;

import java.util.List;

/**
 * Each IP is delivered at most once per host for a given resolver instance, and only when the list
 * is non-empty.
 */
public interface DnsResolveListener {
    /**
     * 每次Ip解析成功后回调
     *
     * @param host host
     * @param ips  解析到的、此前未回调过的ips
     */
    void onIpsResolved(HttpDnsResolver.IpSourceType ipType, String host, List<String> ips);
}
