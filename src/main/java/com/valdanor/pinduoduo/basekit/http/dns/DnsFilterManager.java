/*
 * Runs a host's resolved IPs through every registered DnsIpFilter in list order, and each filter
 * receives the previous filter's output.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import com.valdanor.core.log.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DnsFilterManager {
    private static CopyOnWriteArrayList<DnsIpFilter> filters = new CopyOnWriteArrayList<>();

    public static List<String> filter(HttpDnsResolver.IpSourceType ipSourceType, String hostName, List<String> ips) {
        // With no filters, a warning is logged and the input list is returned unchanged.
        if (filters.isEmpty()) {
            Logger.w("DnsFilterManager", "filterDnsResult but dnsFilters is empty");
            return ips;
        }
        List<String> result = ips;
        // The copy-on-write iterator walks a snapshot, so filters added or removed during a pass
        // do not affect it.
        Iterator<DnsIpFilter> it = filters.iterator();
        while (it.hasNext()) {
            DnsIpFilter filter = it.next();
            result = filter.filterIps(ipSourceType, hostName, result);
        }
        return result;
    }
}
