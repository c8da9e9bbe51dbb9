/*
 * Resolves a host to addresses by trying sources in order and returning the first that yields IPs:
 * IPs preset on the request, a debug override, a multi-active backup host, GSLB, the delegate
 * lookup, the HTTP DNS cache, config IPs when preferred, system DNS, then config and hard-coded
 * maps. mergeIpsByMode orders each string list into IPv4 and IPv6 by host settings. Results from
 * the HTTP DNS stage onward pass the delegate's filterIps, and newly seen IPs go to a static
 * listener once per host. Each result carries a DnsDetail with the source code and a random id.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.basekit.http.dns.debug.DebugIpOverride;
import com.valdanor.pinduoduo.http.DnsDetail;
import com.valdanor.pinduoduo.http.HttpDns;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Request;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

// clang-format off
/**
 * ip解析优先级：gslb->httpdns->本地dns->配置中心下发->hardcode
 */
public class HttpDnsResolver implements HttpDns {
    // 硬编码兜底ip
    private static ConcurrentHashMap<String, ArrayList<String>> hardCodeIps;
    /**
     * Fallback IPs keyed by host. They are used ahead of DNS when isPreferConfigIp says so, and
     * otherwise only after local DNS fails. Under one flag a shuffled copy is used, so the
     * stored order never changes.
     */
    private static ConcurrentHashMap<String, ArrayList<String>> configHostIps = new ConcurrentHashMap<String, ArrayList<String>>(){{
            put("api.selveren.com",new ArrayList<String>(){{
                add("203.0.113.1");
                add("203.0.113.2");
                add("203.0.113.3");
                add("203.0.113.4");
                add("203.0.113.5");
                add("203.0.113.6");
                add("203.0.113.7");
                add("203.0.113.8");
            }});
            put("meta.selveren.com",new ArrayList<String>(){{
                add("203.0.113.1");
                add("203.0.113.2");
                add("203.0.113.3");
                add("203.0.113.4");
                add("203.0.113.5");
                add("203.0.113.6");
                add("203.0.113.7");
                add("203.0.113.8");
            }});
            put("m.pinduoduo.net",new ArrayList<String>(){{
                add("203.0.113.1");
                add("203.0.113.2");
                add("203.0.113.3");
                add("203.0.113.4");
                add("203.0.113.5");
                add("203.0.113.6");
                add("203.0.113.7");
                add("203.0.113.8");
            }});
        }};

    private static DnsResolveListener listener = null;

    /**
     * For each host, the IPs this instance has already passed to the listener; notifyListener only
     * adds to it, so an IP is announced at most once per host for the resolver's lifetime.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<String>> notifiedIps = new ConcurrentHashMap<>();

    /**
     * The numeric codes, not the constants, are stored in DnsDetail and in the retry detail's
     * afSLLookupIptype; declaration order doesn't follow them, so compare by getValue(), never by
     * ordinal().
     */
    public enum IpSourceType {
        TYPE_NONE(0),
        TYPE_FROM_HARD_CODE(6),
        TYPE_FROM_CONFIG(7),
        TYPE_FROM_DNS(3),
        TYPE_FROM_LONGLINK(8),
        TYPE_FROM_HTTPDNS(2),
        TYPE_FROM_GSLB(1),
        TYPE_FROM_LOCAL_DEBUG(5);
        private int value;

        IpSourceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Deprecated
    @SneakyThrows
    public static List<InetAddress> resolveIps(String host, List<String> ipList, boolean shuffle) {
        List<InetAddress> resolveIps = new ArrayList<>();
        if (ipList != null && ipList.size() > 0) {
            // 启用shuffle 打散后再组装ip列表
            if (shuffle) {
                Collections.shuffle(ipList);
            }

            for (String ip : ipList) {
                if (IpUtils.isIp(ip)) {
                    resolveIps.add(InetAddress.getByName(ip));
                } else {
                    Logger.e("Pdd.HttpDns", "invalid ip hostname:" + host + " ip:" + ip);
                }
            }
        }
        return resolveIps;
    }

    /**
     * Reads the IPs preset for this host from the Options tag on the call's request; returns null
     * when there is no call, request or tag.
     */
    private List<String> getPreResolveIps(Call call, String host) {
        if (call != null && call.request() != null) {
            Options options = call.request().tag(Options.class);
            if (options != null) {
                return options.getPreResolveIps(host);
            }
        }
        return null;
    }

    /**
     * Sends one custom report with host, ips and ipType as string tags and the cost as a long
     * field, writing "null" for a null host or ips; on failure lookup passes
     * "UnknownHostException" as ips. Nothing is sent unless the flow-control check passes.
     */
    private static void reportDnsPerformance(String host, String ips, int ipType, long resolveCost) {
        if (!AbTest.instance().isFlowControl("ab_monitor_dns_performance_4730", true)) {
            return;
        }
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("host", host == null ? "null" : host);
        reportMap.put("ips", ips == null ? "null" : ips);
        reportMap.put("ipType", ipType + "");
        Map<String, Long> longMap = new HashMap<>();
        longMap.put("resolveCost", resolveCost);
        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setReportId(10095L)
                .setTags(reportMap)
                .setLongFields(longMap)
                .build();
        ITracker.PMMReport().report(customReport);
        Logger.d("Pdd.HttpDns", "monitorDns groupId:%d, reportMap:%s, LongMap:%s", 10095, reportMap, longMap);
    }

    /**
     * Delegates with a null call, so the request-bound stages (preset IPs, multi-active backup)
     * are skipped and GSLB sees an empty path; an UnknownHostException from the two-argument
     * lookup propagates.
     */
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        Pair<DnsDetail, List<InetAddress>> pair = lookup(hostname, null);
        return pair.second;
    }

    /**
     * Announces only the IPs this host has not announced before. For example, [a, b] and then [b,
     * c] for one host produce callbacks with [a, b] and then [c]. Empty strings are skipped, and
     * if nothing new remains no callback is made.
     */
    private void notifyListener(IpSourceType ipType, String hostname, List<String> listIp) {
        if (listener == null) {
            Logger.d("Pdd.HttpDns", "notifyListener but listener null.");
            return;
        }

        if (TextUtils.isEmpty(hostname)) {
            Logger.d("Pdd.HttpDns", "notifyListener but host empty.");
            return;

        }

        if (listIp == null || listIp.isEmpty()) {
            Logger.i("Pdd.HttpDns", "notifyListener host:%s, ip empty", hostname);
            return;
        }
        List<String> notNotifiedIp = new ArrayList<>();
        // putIfAbsent keeps a single set per host even when two threads create one at once.
        CopyOnWriteArrayList<String> alreadyNotifiedIps = notifiedIps.get(hostname);
        if (alreadyNotifiedIps == null) {
            CopyOnWriteArrayList<String> created = new CopyOnWriteArrayList<>();
            alreadyNotifiedIps = notifiedIps.putIfAbsent(hostname, created);
            if (alreadyNotifiedIps == null) {
                alreadyNotifiedIps = created;
            }
        }
        for (String ip : listIp) {
            if (TextUtils.isEmpty(ip)) {
                continue;
            }
            // addIfAbsent checks and records in one atomic step, so two threads reporting the same
            // IP for one host can't both announce it.
            if (alreadyNotifiedIps.addIfAbsent(ip)) {
                notNotifiedIp.add(ip);
            }
        }
        if (!notNotifiedIp.isEmpty()) {
            Logger.v("Pdd.HttpDns", "notifyListener host:%s, listIp:%s", hostname, notNotifiedIp.toString());
            // The static field is copied to a local so the null check and the call see the same
            // listener even if the field changes in between.
            DnsResolveListener dnsResolveListener = listener;
            if (dnsResolveListener != null) {
                dnsResolveListener.onIpsResolved(ipType, hostname, notNotifiedIp);
            }
        }

    }

    /**
     * Turns addresses into their text form so system DNS results can go through the string-based
     * DnsFilterManager and merge steps.
     */
    private static List<String> toIpStrings(List<InetAddress> ipList) {
        List<String> result = new LinkedList<>();
        for (InetAddress address : ipList) {
            result.add(SensitiveApiGuard.getHostAddress(address));
        }
        return result;
    }

    /**
     * Puts a comma after every address, the last one included: two addresses give "A,B,", and null
     * gives "". The result is used for logs and the performance report.
     */
    private static String joinAddresses(List<InetAddress> ipList) {
        if (ipList == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (InetAddress address : ipList) {
            builder.append(SensitiveApiGuard.getHostAddress(address));
            builder.append(",");
        }
        return builder.toString();
    }

    /**
     * String counterpart of joinAddresses, with the same trailing comma, used to log config and
     * hard-coded lists.
     */
    private static String joinIpStrings(List<String> ipList) {
        if (ipList == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String address : ipList) {
            builder.append(address);
            builder.append(",");
        }
        return builder.toString();
    }

    /**
     * Splits literal IPs into IPv4 and IPv6 lists, logs and drops empty or invalid entries,
     * optionally shuffles each list, then merges them. With v4 [a, b, c] and v6 [x]: IPv6 first
     * gives x, a, b, c; IPV4IPV6IPV4IPV6 gives a, x, b, c; IPV4IPV4IPV4IPV6 gives a, b, c, x; any
     * other mode gives a, b, c and uses x only when there is no IPv4. Null or empty input yields
     * an empty list, not null.
     */
    private static List<InetAddress> mergeIpsByMode(boolean isIpv6First, int mergeModeWhenNotIpv6First, boolean shuffle, String hostname, List<String> ipList) throws UnknownHostException {
        List<InetAddress> mergedIpList = new ArrayList<>();
        List<InetAddress> ipv4List = new ArrayList<>();
        List<InetAddress> ipv6List = new ArrayList<>();
        if (ipList != null && ipList.size() > 0) {
            for (String ip : ipList) {
                if (!TextUtils.isEmpty(ip)) {
                    if (IpUtils.isIpv4(ip)) {
                        ipv4List.add(InetAddress.getByName(ip));
                    } else if (IpUtils.isIpv6(ip)) {
                        ipv6List.add(InetAddress.getByName(ip));
                    } else {
                        Logger.e("Pdd.HttpDns", "invalid ip hostname:" + hostname + " ip:" + ip);
                    }
                } else {
                    Logger.e("Pdd.HttpDns", "invalid ip hostname:" + hostname + " ip is null");
                }
            }
            // Each family is shuffled on its own before merging, so the family pattern chosen
            // below is kept.
            if (shuffle) {
                if (ipv4List.size() > 0) {
                    Collections.shuffle(ipv4List);
                }
                if (ipv6List.size() > 0) {
                    Collections.shuffle(ipv6List);
                }
            }
            // The loops run to the longer list's length and skip indexes past the end of the
            // shorter one, so the rest of the longer family comes last.
            int maxSize = Math.max(ipv4List.size(), ipv6List.size());
            if (isIpv6First) {
                for (int i = 0; i < maxSize; ++i) {
                    if (i < ipv6List.size()) {
                        mergedIpList.add(ipv6List.get(i));
                    }
                    if (i < ipv4List.size()) {
                        mergedIpList.add(ipv4List.get(i));
                    }
                }
            } else {
                // ip type 不是ip6优先，需要看merge模式
                if (mergeModeWhenNotIpv6First == IpControlLogic.MergeMode.IPV4IPV6IPV4IPV6.getValue()) {
                    for (int i = 0; i < maxSize; ++i) {
                        if (i < ipv4List.size()) {
                            mergedIpList.add(ipv4List.get(i));
                        }
                        if (i < ipv6List.size()) {
                            mergedIpList.add(ipv6List.get(i));
                        }
                    }
                } else if (mergeModeWhenNotIpv6First == IpControlLogic.MergeMode.IPV4IPV4IPV4IPV6.getValue()) {
                    if (!ipv4List.isEmpty()) {
                        mergedIpList.addAll(ipv4List);
                    }
                    if (!ipv6List.isEmpty()) {
                        mergedIpList.addAll(ipv6List);
                    }
                } else {
                    // 默认模式IPV4_ONLY_IF_HAS
                    if (!ipv4List.isEmpty()) {
                        mergedIpList.addAll(ipv4List);
                    }
                    if (mergedIpList.isEmpty() && !ipv6List.isEmpty()) {
                        mergedIpList.addAll(ipv6List);
                    }
                }
            }
        }
        return mergedIpList;
    }

    /**
     * Gives the encoded path used in the GSLB decision: "" when there is no call, request or URL,
     * and null if reading it throws.
     */
    private static String getCallPath(Call call) {
        String path = "";
        try {
            if (call != null && call.request() != null && call.request().url() != null) {
                path = call.request().url().encodedPath();
            }
        } catch (Throwable e) {
            Logger.e("Pdd.HttpDns","getPathFromCall:%s", e.getMessage());
            path = null;
        }
        return path;
    }

    @Override
    public Pair<DnsDetail, List<InetAddress>> lookup(String hostname, Call call) throws UnknownHostException {
        // The retry detail may be null. When it is present it gets the id now and, on each
        // successful return, the source code as afSLLookupIptype.
        RequestDetailModel.RetryDetailModel single = RequestDetailUtils.getRetryDetail(call);
        String uuid = UUID.randomUUID().toString();
        if (single != null) {
            single.afSLLookupIptypeUniqueId = uuid;
        }

        boolean forceIpv6First = IpControlLogic.getInstance().isForceIpv6First(hostname);
        int mergeModeWhenNotIpv6First = IpControlLogic.getInstance().getMergeMode(hostname);
        int ipStackType = DnsDelegateProvider.getInstance().getIpStackType();
        boolean shuffle = IpControlLogic.getInstance().isShuffle(hostname);
        // gslb/本地dns/httpdns是否要ipv6优先取决于IP栈类型
        boolean realIpv6First = ipStackType == 2 || (forceIpv6First && ipStackType == 3);
        // realIpv6First is true for stack type 2 in every case, and for type 3 only with
        // forceIpv6First. For example, type 3 without force, or any other type even with force,
        // orders IPs by mergeModeWhenNotIpv6First instead.
        Logger.i("Pdd.HttpDns", "start dns host:%s,ipv6First:%s,mergeModeWhenNotIpv6First:%d,ipStackType:%d,shuffle:%s,realIpv6First:%s"
                , hostname, forceIpv6First, mergeModeWhenNotIpv6First, ipStackType, shuffle, realIpv6First);

        // Preset IPs take priority over every other source. They are returned merged but without
        // filtering or a performance report, and are tagged with the hard-code source code. If
        // none survive merging, lookup goes on to the next source.
        List<String> preResolveIps = getPreResolveIps(call, hostname);
        if (preResolveIps != null && preResolveIps.size() > 0) {
            List<String> tmpPreResolveIps = new ArrayList<>(preResolveIps);
            List<InetAddress> resolveIps = mergeIpsByMode(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostname, tmpPreResolveIps);
            if (resolveIps != null && resolveIps.size() > 0) {
                if (single != null) {
                    single.afSLLookupIptype = String.valueOf(IpSourceType.TYPE_FROM_HARD_CODE.getValue());
                }
                Logger.i("Pdd.HttpDns", "ipType:%s, host:%s preResolveIps lookup result:%s", IpSourceType.TYPE_FROM_HARD_CODE, hostname, joinAddresses(resolveIps));
                return new Pair<>(new DnsDetail(IpSourceType.TYPE_FROM_HARD_CODE.getValue(), uuid, new HashMap()), resolveIps);
            }
        }
        // Debug override addresses are returned exactly as given, with no merge, filtering or
        // report.
        if (DebugIpOverride.getInstance().isEnabled()) {
            List<InetAddress> debugAddress = DebugIpOverride.getInstance().lookupHost(hostname);
            if (debugAddress != null) {
                Logger.i("Pdd.HttpDns", "hit force debug ip:" + debugAddress.toString());
                if (single != null) {
                    single.afSLLookupIptype = String.valueOf(IpSourceType.TYPE_FROM_LOCAL_DEBUG.getValue());
                }
                return new Pair<>(new DnsDetail(IpSourceType.TYPE_FROM_LOCAL_DEBUG.getValue(), uuid, new HashMap()), debugAddress);
            }
        }

        // 如果host是附加的备份多活域名则取备份多活域名的ip来解析
        if (call != null) {
            Request request = call.request();
            String multiActiveHost = "";
            RequestDetailModel requestDetail = RequestDetailUtils.getRequestDetail(call);
            if (requestDetail != null && requestDetail.multiActiveInfo != null) {
                multiActiveHost = requestDetail.multiActiveInfo.backupHost;
            }
            // Backup IPs apply only when this host equals the call's backup host; with
            // TextUtils.equals, a null backup host never matches a non-null hostname. The result
            // is tagged as GSLB and carries the request's extras.
            if (request != null && TextUtils.equals(multiActiveHost, hostname)) {
                if (requestDetail != null && requestDetail.multiActiveInfo != null && requestDetail.multiActiveInfo.backupIps != null && requestDetail.multiActiveInfo.backupIps.size() > 0) {
                    List<InetAddress> resolveIps = mergeIpsByMode(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostname, requestDetail.multiActiveInfo.backupIps);
                    if (resolveIps != null && resolveIps.size() > 0) {
                        Logger.i("Pdd.HttpDns", "ipType:%s, host:%s multiActive lookup result:%s", IpSourceType.TYPE_FROM_GSLB, hostname, joinAddresses(resolveIps));
                        if (single != null) {
                            single.afSLLookupIptype = String.valueOf(IpSourceType.TYPE_FROM_GSLB.getValue());
                        }
                        return new Pair<>(new DnsDetail(IpSourceType.TYPE_FROM_GSLB.getValue(), uuid, requestDetail.requestExtras), resolveIps);
                    }
                }
            }
        }

        // Any GSLB failure, including exceptions thrown while merging, is logged and swallowed, so
        // lookup falls through to the DNS stages.
        if (DnsDelegateProvider.getInstance().shouldUseGslb(hostname, getCallPath(call))) {
            try {
                long start = System.currentTimeMillis();
                // 多活相关配置参数
                String region = "";
                String unit = "";
                String zeusScene = "";
                // 多活Ip缓存
                List<String> cacheIps = new ArrayList<>();
                // Multi-active region, unit, scene and cached IPs are passed to GSLB when the
                // request has them; otherwise empty strings and an empty list are passed.
                RequestDetailModel detailModel = RequestDetailUtils.getRequestDetail(call);
                if (detailModel != null && detailModel.multiActiveInfo != null) {
                    region = detailModel.multiActiveInfo.region;
                    unit = detailModel.multiActiveInfo.unit;
                    zeusScene = detailModel.multiActiveInfo.zeusScene;
                    cacheIps = detailModel.multiActiveInfo.cacheIps;
                }
                GslbIpResult gslbIps = DnsDelegateProvider.getInstance().lookupGslb(hostname, region, unit, zeusScene, cacheIps, realIpv6First);
                List<InetAddress> resolveIps = null;
                if (gslbIps != null && gslbIps.ips != null && gslbIps.ips.size() > 0) {
                    Logger.i("Pdd.HttpDns", "ipType:%s, host:%s gslb lookup result:%s, resovle cost:%s", IpSourceType.TYPE_FROM_GSLB, hostname, gslbIps.ips, (System.currentTimeMillis() - start));
                    resolveIps = mergeIpsByMode(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostname, gslbIps.ips);
                } else {
                    Logger.i("Pdd.HttpDns", "host:%s,gslbIps is null,cost:%d", hostname, System.currentTimeMillis() - start);
                }
                // A GSLB answer whose IPs all fail validation merges to an empty list and is
                // treated as no answer. The source code reported is GSLB's own ipType, not a fixed
                // enum value.
                if (null != gslbIps && resolveIps != null && resolveIps.size() > 0) {
                    reportDnsPerformance(hostname, joinAddresses(resolveIps), gslbIps.ipType, System.currentTimeMillis() - start);
                    if (single != null) {
                        single.afSLLookupIptype = String.valueOf(gslbIps.ipType);
                    }
                    return new Pair<>(new DnsDetail(gslbIps.ipType, uuid, gslbIps.extraInfo), resolveIps);
                }
            } catch (Throwable throwable) {
                Logger.i("Pdd.HttpDns", "error:%s", throwable.getMessage());
            }
        }

        List<InetAddress> ipList = null;
        // When config IPs are preferred the delegate lookup is skipped, but the HTTP DNS stage
        // below still runs before the config map is used.
        boolean preferConfigIpToDnsIp = DnsDelegateProvider.getInstance().isPreferConfigIp(hostname);
        // 应用冷启动时只使用配置中心下发的IP，忽略ipv6属性
        if (!preferConfigIpToDnsIp) {
            ipList = DnsDelegateProvider.getInstance().lookupIps(hostname);
        } else {
            Logger.w("Pdd.HttpDns", "cold start ignore hostName:%s ipv6 feature!", hostname);
        }

        // Delegate results are returned as they are: no merge, filter, listener notice or report,
        // and a null extra map.
        if (ipList != null && ipList.size() > 0) {
            if (single != null) {
                single.afSLLookupIptype = String.valueOf(IpSourceType.TYPE_FROM_DNS.getValue());
            }
            return new Pair<>(new DnsDetail(IpSourceType.TYPE_FROM_DNS.getValue(), uuid, null), ipList);
        }

        Map<String, String> extraInfo = null;
        // Timing for the report starts here, so resolveCost leaves out GSLB and the earlier
        // stages. ipType stays HTTP DNS unless a later source wins, so a total failure is reported
        // with code 2.
        long start = System.currentTimeMillis();
        IpSourceType ipType = IpSourceType.TYPE_FROM_HTTPDNS; // 默认为HTTP DNS
        DomainInfo domainInfo = null;
        // HTTP DNS is consulted if either the cache's switch or the delegate's switch is on.
        if (DnsCache.getInstance().isEnabled() || DnsDelegateProvider.getInstance().isHttpDnsEnabled()) {
            boolean allowExpired = IpControlLogic.getInstance().isAllowExpiredForHttpDns(hostname);
            boolean isSync = IpControlLogic.getInstance().isSyncForHttpDns(hostname);
            if (realIpv6First) {
                // With IPv6 first, the cache is asked for the type-2 entry first. extraInfo
                // follows whichever entry was read last, even if its IPs are later filtered out.
                domainInfo = DnsCache.getInstance().getDomainInfoAllowExpired(hostname, allowExpired, false, 2, isSync, 0L, true);
                if (domainInfo != null) {
                    extraInfo = domainInfo.extraMap;
                    Logger.i("Pdd.HttpDns", "IPV6 First host:" + hostname + " domainInfo:" + domainInfo);
                }
            }
            // 没有获取到对应IP类型的HTTPDNS对象，就获取UNKNOWN的IP类型
            if (domainInfo == null || domainInfo.ip == null || domainInfo.ip.size() == 0) {
                domainInfo = DnsCache.getInstance().getDomainInfoAllowExpired(hostname, allowExpired, false, 0, isSync, 0L, false);
                if (domainInfo != null) {
                    extraInfo = domainInfo.extraMap;
                }
            }
            if (domainInfo != null && domainInfo.ip != null) {
                // The filtered list replaces domainInfo.ip, so the check below sees only IPs that
                // passed DnsFilterManager; if every IP is rejected, lookup falls through to the
                // fallbacks.
                List<String> newList = DnsFilterManager.filter(IpSourceType.TYPE_FROM_HTTPDNS, hostname, domainInfo.ip);
                domainInfo.ip = newList;
                if (newList == null || newList.isEmpty()) {
                    Logger.e("Pdd.HttpDns", "lookup hostname:%s, httpDnsIpInvalid", hostname);
                }
            }
        }

        if (domainInfo != null && domainInfo.ip != null && domainInfo.ip.size() != 0) {
            // 通知已经解析到的ips
            notifyListener(IpSourceType.TYPE_FROM_HTTPDNS, hostname, domainInfo.ip);
            ipType = IpSourceType.TYPE_FROM_HTTPDNS;
            ipList = mergeIpsByMode(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostname, domainInfo.ip);
        } else {
            boolean resolved = false;
            // Config IPs are preferred only after HTTP DNS gave nothing. They skip filtering and
            // the listener notice, and a missing entry falls through to system DNS.
            if (preferConfigIpToDnsIp) {
                List<String> configIps = configHostIps != null ? configHostIps.get(hostname) : null;
                if (configIps != null && configIps.size() > 0) {
                    if (AbTest.instance().isFlowControl("ab_config_dns_result_shuffle_4930", false)) {
                        // This shuffles a copy, so the shared static list keeps its order.
                        configIps = new ArrayList<>(configIps);
                        Collections.shuffle(configIps);
                    }
                    Logger.i("Pdd.HttpDns", "host:%s, use preferConfigIps %s", hostname, joinIpStrings(configIps));
                    ipType = IpSourceType.TYPE_FROM_CONFIG;
                    ipList = mergeIpsByMode(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostname, configIps);
                    resolved = true;
                } else {
                    Logger.w("Pdd.HttpDns", "preferConfigIpToDnsIp return true, but not used, HOST_IP_MAP_FROM_CONFIG:%s", configHostIps);
                }
            }
            if (!resolved) {
                List<InetAddress> localDnsIp = null;
                try {
                    long startTime = SystemClock.elapsedRealtime();
                    Logger.i("Pdd.HttpDns", "start localDns:%s", hostname);
                    // A system DNS error is logged and treated as no result.
                    localDnsIp = Dns.SYSTEM.lookup(hostname);
                    long endTime = SystemClock.elapsedRealtime();
                    Logger.i("Pdd.HttpDns", "end localDns:%s , cost:%s", hostname, endTime - startTime);

                } catch (Exception e) {
                    Logger.e("Pdd.HttpDns", "hostname:" + hostname + "dns look up exception: " + Log.getStackTraceString(e));
                }
                if (localDnsIp != null && localDnsIp.size() > 0) {
                    Logger.i("Pdd.HttpDns", "host:%s, use dns ips:%s", hostname, joinAddresses(localDnsIp));
                    List<String> newList = toIpStrings(localDnsIp);
                    // System DNS answers are filtered with the DNS source type; if none pass, the
                    // config and hard-coded IPs are tried next.
                    List<String> filter = DnsFilterManager.filter(IpSourceType.TYPE_FROM_DNS, hostname, newList);
                    if (filter == null || filter.isEmpty()) {
                        Logger.w("Pdd.HttpDns", "host:%s has been filtered all ips", hostname);
                    } else {
                        // 通知已经解析到的ips
                        notifyListener(IpSourceType.TYPE_FROM_DNS, hostname, filter);
                        ipType = IpSourceType.TYPE_FROM_DNS;
                        ipList = mergeIpsByMode(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostname, filter);
                        resolved = true;
                    }
                }
            }
            if (!resolved) {
                // Config map IPs are announced to the listener and merged here without
                // DnsFilterManager; the hard-coded map is tried only when this host has no entry.
                List<String> centerDispatchIps = configHostIps != null ? configHostIps.get(hostname) : null;
                if (centerDispatchIps != null && centerDispatchIps.size() > 0) {
                    Logger.i("Pdd.HttpDns", "host:%s, use config center dispatched ips:%s, containAliyunIp:%s", hostname, joinIpStrings(centerDispatchIps), AliyunIpFilter.hasInvalidIp(centerDispatchIps));
                    // 通知已经解析到的ips
                    notifyListener(IpSourceType.TYPE_FROM_CONFIG, hostname, centerDispatchIps);
                    ipType = IpSourceType.TYPE_FROM_CONFIG;
                    ipList = mergeIpsByMode(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostname, centerDispatchIps);
                } else {
                    List<String> hardCodeDispatchIps = hardCodeIps != null ? hardCodeIps.get(hostname) : null;
                    if (hardCodeDispatchIps != null && hardCodeDispatchIps.size() > 0) {
                        Logger.w("Pdd.HttpDns", "host:%s, use hardcode ips:%s, containAliyunIp:%s", hostname, joinIpStrings(hardCodeDispatchIps), AliyunIpFilter.hasInvalidIp(hardCodeDispatchIps));
                        // 通知已经解析到的ips
                        notifyListener(IpSourceType.TYPE_FROM_HARD_CODE, hostname, hardCodeDispatchIps);
                        ipType = IpSourceType.TYPE_FROM_HARD_CODE;
                        ipList = mergeIpsByMode(realIpv6First, mergeModeWhenNotIpv6First, shuffle, hostname, hardCodeDispatchIps);
                    } else {
                        // ipList stays null here; unless filterIps below returns addresses, lookup
                        // throws.
                        ipList = null;
                    }
                }
            }
        }

        // Every result from the HTTP DNS stage onward passes the delegate's filterIps. A null or
        // empty outcome is reported with the current ipType and ends in UnknownHostException.
        List<InetAddress> filterIpList = DnsDelegateProvider.getInstance().filterIps(hostname, ipList);
        if (filterIpList == null || filterIpList.isEmpty()) {
            long resolveCost = System.currentTimeMillis() - start;
            Logger.e("Pdd.HttpDns", "host:%s lookup null, resolveCost:%d", hostname, resolveCost);
            reportDnsPerformance(hostname, "UnknownHostException", ipType.getValue(), resolveCost);
            throw new java.net.UnknownHostException("host:" +hostname + " lookup null");
        } else {
            String ips = joinAddresses(filterIpList);
            long resolveCost = System.currentTimeMillis() - start;
            reportDnsPerformance(hostname, ips, ipType.getValue(), resolveCost);
            Logger.i("Pdd.HttpDns", "ipType:%s, host:%s lookup result:%s, resovle cost:%s", ipType, hostname, ips, resolveCost);
        }
        if (single != null) {
            single.afSLLookupIptype = String.valueOf(ipType.getValue());
        }
        // The returned detail never has a null extra map; it is empty when the HTTP DNS cache gave
        // no entry.
        if (extraInfo == null) {
            extraInfo = new HashMap<>();
        }
        return new Pair<>(new DnsDetail(ipType.getValue(), uuid, extraInfo), filterIpList);
    }
}
