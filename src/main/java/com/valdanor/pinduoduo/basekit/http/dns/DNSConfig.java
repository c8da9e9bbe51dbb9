package com.valdanor.pinduoduo.basekit.http.dns;

/**
 * The HTTP DNS settings DnsCache works with: the servers, path, TTLs and host lists of
 * {@link DnsConfigInfo}, whose defaults it starts from.
 */
public class DNSConfig {
    private volatile DnsConfigInfo info;

    public DnsConfigInfo getInfo() {
        if (info == null) {
            synchronized (this) {
                if (info == null) {
                    info = new DnsConfigInfo();
                }
            }
        }
        return info;
    }
}
