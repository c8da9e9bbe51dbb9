package com.valdanor.pinduoduo.http;

import java.util.Map;

/**
 * Where the addresses of one host lookup came from: the source type (HttpDnsResolver.IpSourceType
 * value: dns, httpdns, gslb, hard-coded, ...), a mark unique to the lookup, and the resolver's extra
 * details.
 */
public class DnsDetail {
    public final int ipType;
    public final String ipTypeUniqueMark;
    public final Map<String, ?> extraInfo;

    public DnsDetail(int ipType, String ipTypeUniqueMark, Map<String, ?> extraInfo) {
        this.ipType = ipType;
        this.ipTypeUniqueMark = ipTypeUniqueMark;
        this.extraInfo = extraInfo;
    }
}
