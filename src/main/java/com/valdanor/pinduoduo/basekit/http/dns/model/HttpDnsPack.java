/*
 * Holds one domain's resolution result as optional IPv4 and IPv6 parts and turns them into the
 * address list a caller asks for. The int chooseIpType used by getIp, isEmpty and match means IPv4
 * for 0, IPv6 for 1, and both for any other value. copy gives an independent deep copy.
 */
package com.valdanor.pinduoduo.basekit.http.dns.model;

import java.util.ArrayList;
import java.util.List;

public class HttpDnsPack {

    /**
     * 所解析的域名
     */
    public String domain = "";

    /**
     * 客户端ip
     */
    public String clientIp = "";

    /**
     * ipv4 数据包
     */
    public HttpDnsIp IPv4 = null;

    /**
     * ipv6 数据包
     */
    public HttpDnsIp IPv6 = null;

    /**
     * 创建该对象的时间戳
     */
    public long time = System.currentTimeMillis();

    /**
     * 拷贝构造函数
     *
     * @return copy对象
     */
    public HttpDnsPack copy() {
        HttpDnsPack copy = new HttpDnsPack();
        copy.domain = domain;
        copy.clientIp = clientIp;
        // Each family is copied through HttpDnsIp.copy, so the copy's lists can change without
        // touching this pack; a null part stays null.
        copy.IPv4 = IPv4 == null ? null : IPv4.copy();
        copy.IPv6 = IPv6 == null ? null : IPv6.copy();
        copy.time = time;
        return copy;
    }

    /**
     * Both families, with IPv4 first.
     */
    public List<String> getIPs() {
        return getIp(2, false);
    }

    /**
     * For a single family the pack's own list is returned, not a copy, so changes made by the
     * caller alter this pack; a new empty list stands in for a missing part.
     */
    public List<String> getIp(int chooseIpType, boolean pinauAuthcode) {
        List<String> ips = new ArrayList<>();
        if (chooseIpType == 0) {
            return IPv4 == null || IPv4.ips == null ? ips : IPv4.ips;
        } else if (chooseIpType == 1) {
            return IPv6 == null || IPv6.ips == null ? ips : IPv6.ips;
        } else {
            if (IPv4 == null && IPv6 == null) {
                return ips;
            } else if (IPv4 == null) {
                return IPv6 == null || IPv6.ips == null ? ips : IPv6.ips;
            } else if (IPv6 == null) {
                return IPv4 == null || IPv4.ips == null ? ips : IPv4.ips;
            } else {
                // With both parts present, pinauAuthcode true puts IPv6 first and false puts IPv4
                // first, and the two lists are interleaved with the longer one's tail appended:
                // IPv4 [a, b, c] and IPv6 [x] give [a, x, b, c] when false and [x, a, b, c] when
                // true.
                List<String> firstIps = pinauAuthcode ? null == IPv6.ips ? new ArrayList<String>() : IPv6.ips : null == IPv4.ips ? new ArrayList<String>() : IPv4.ips;
                List<String> nextIps = pinauAuthcode ? null == IPv4.ips ? new ArrayList<String>() : IPv4.ips : null == IPv6.ips ? new ArrayList<String>() : IPv6.ips;
                int maxSize = Math.max(firstIps.size(), nextIps.size());
                for (int i = 0; i < maxSize; i++) {
                    if (i < firstIps.size()) {
                        ips.add(firstIps.get(i));
                    }
                    if (i < nextIps.size()) {
                        ips.add(nextIps.get(i));
                    }
                }
                return ips;
            }
        }
    }

    /**
     * 判断ipv4、ipv6中对应类型的数据包是否为空
     *
     * @param chooseIpType ipv4 or ipv6
     * @return 是否为空
     */
    public boolean isEmpty(int chooseIpType) {
        if (chooseIpType == 0) {
            return IPv4 == null || IPv4.ips == null || IPv4.ips.isEmpty();
        } else if (chooseIpType == 1) {
            return IPv6 == null || IPv6.ips == null || IPv6.ips.isEmpty();
        } else {
            // For both families, empty only when neither has an address.
            return (IPv4 == null || IPv4.ips == null || IPv4.ips.isEmpty()) && (IPv6 == null || IPv6.ips == null || IPv6.ips.isEmpty());
        }
    }

    /**
     * ipv4、ipv6中对应类型的数据包都不为空
     *
     * @param chooseIpType ipv4 or ipv6
     * @return ipv4、ipv6中对应类型的数据包都不为空
     */
    public boolean match(int chooseIpType) {
        if (chooseIpType == 0) {
            return IPv4 != null && IPv4.ips != null && !IPv4.ips.isEmpty();
        } else if (chooseIpType == 1) {
            return IPv6 != null && IPv6.ips != null && !IPv6.ips.isEmpty();
        } else {
            // For both families, true only when each has at least one address, so it is not simply
            // the negation of isEmpty.
            return IPv4 != null && IPv4.ips != null && !IPv4.ips.isEmpty() && IPv6 != null && IPv6.ips != null && !IPv6.ips.isEmpty();
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("HttpDnsPack{");
        sb.append("domain='").append(domain).append('\'');
        sb.append(", device_ip='").append(clientIp).append('\'');
        sb.append(", IPv4=").append(IPv4);
        sb.append(", IPv6=").append(IPv6);
        sb.append('}');
        return sb.toString();
    }

}
