package com.valdanor.pinduoduo.basekit.http.dns;

import java.util.List;

/**
 * Callers treat a null or empty result as "every IP rejected" for that source.
 */
public interface DnsIpFilter {

    /**
     * 过滤Ip
     *
     * @param ipType    ip来源类型，考虑检查逻辑不同
     * @param host      host
     * @param originIps 原始Ip
     * @return 返回过滤后Ip，可能为null或empty
     */
    List<String> filterIps(HttpDnsResolver.IpSourceType ipType, String host, List<String> originIps);
}
