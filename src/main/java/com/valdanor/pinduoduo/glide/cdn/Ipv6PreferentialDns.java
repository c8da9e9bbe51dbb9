/*
 * Resolves hosts for OkHttp in a fixed order. First, hosts listed by StrategyManager are handed to
 * resolveIps as literal addresses. Next comes HTTP DNS, either an IPv6-first mix or IPv4 only when
 * the host is downgraded. Last, the system resolver runs on a pool thread with a timeout. The
 * StringCallback tag on the request carries the loadId used in logs and receives ipStack and
 * dnsParseType, which records the source that answered. Each answer pairs a DnsDetail naming the
 * source type with the address list, and downgradedHosts is shared by all lookups on one instance
 * so a downgraded host's report is not repeated.
 */
package com.valdanor.pinduoduo.glide.cdn;

import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.fork.ForkUtil;
import com.bumptech.glide.load.callback.StringCallback;
import com.bumptech.glide.util.LogTime;
import com.valdanor.basiccomponent.cdn.config.StrategyManager;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorCounter;
import com.valdanor.basiccomponent.cdn.util.WeightedPicker;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.http.dns.DnsCache;
import com.valdanor.pinduoduo.basekit.http.dns.DnsDelegateProvider;
import com.valdanor.pinduoduo.basekit.http.dns.DomainInfo;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.basekit.http.dns.model.IPListPackage;
import com.valdanor.pinduoduo.glide.component.ComponentCounter;
import com.valdanor.pinduoduo.glide.config.ImageConfigManager;
import com.valdanor.pinduoduo.glide.config.ImageFlowControl;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.monitor.ImageReportUtil;
import com.valdanor.pinduoduo.glide.monitor.ReportIdManager;
import com.valdanor.pinduoduo.http.DnsDetail;
import com.valdanor.pinduoduo.http.HttpDns;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

class Ipv6PreferentialDns implements HttpDns {

    /**
     * Hosts already sent to the downgrade report; entries are only ever added with true, and the
     * map is checked before reporting so repeat downgrades of the same host skip the report.
     */
    private final ConcurrentHashMap<String, Boolean> downgradedHosts = new ConcurrentHashMap<>();

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // With no Call there is no callback tag, so loadId stays -1, nothing is recorded in a
        // callback, and only the address half of the pair is returned.
        return lookup(hostname, null).second;
    }

    @Override
    public Pair<DnsDetail, List<InetAddress>> lookup(String host, Call call) throws UnknownHostException {
        long loadId = -1L;
        StringCallback stringCallback = null;

        // The tag is optional; without it loadId stays -1 and every setLoadSource call below is a
        // no-op.
        if (call != null && call.request() != null) {
            stringCallback = call.request().tag(StringCallback.class);
            if (stringCallback != null) {
                loadId = stringCallback.loadId;
            }
        }

        // The host string itself is the only entry given to resolveIps; if that yields addresses
        // they are returned as the hard-coded source and no DNS runs, otherwise the normal path
        // below continues.
        if (StrategyManager.isDomainListed(host)) {
            List<String> ipList = new ArrayList<>();
            ipList.add(host);
            List<InetAddress> addressList = HttpDnsResolver.resolveIps(host, ipList, true);
            if (addressList != null && NullSafeOps.safeListSize(addressList) > 0) {
                Logger.i("Image.IPV6Dns", "lookup with downgrade ip success, loadId:%d, host:%s",
                    loadId, host);
                setLoadSource(stringCallback, "alreadyIp");
                return new Pair<>(
                    new DnsDetail(
                        HttpDnsResolver.IpSourceType.TYPE_FROM_HARD_CODE.getValue(),
                        UUID.randomUUID().toString(), new HashMap<>()),
                    addressList);
            }
        }

        int ipStack = DnsDelegateProvider.getInstance().getIpStackType(); // 当前ip栈类型，1 - 只有ipv4，2 - 只有ipv6
        if (stringCallback != null) {
            stringCallback.ipStack = ipStack;
        }
        Pair<DnsDetail, List<InetAddress>> result = null;
        try {
            // Set to http before trying, and overwritten to local only when HTTP DNS gives
            // nothing.
            setLoadSource(stringCallback, "http");
            // Both branches return null when they find no addresses, and lookupHttpDns may throw
            // UnknownHostException, which is swallowed here; either case falls through to the
            // system resolver.
            if (shouldDowngradeIpv4(loadId, ipStack, host)) {
                result = lookupIpv4Downgrade(loadId, ipStack, host);
            } else {
                result = lookupHttpDns(loadId, ipStack, host);
            }
        } catch (UnknownHostException unknownHostException) {
            // http dns失败时走本地dns
        }

        if (result != null) {
            return result;
        }

        setLoadSource(stringCallback, "local");
        // Failure here is not caught, so UnknownHostException reaches OkHttp.
        result = lookupLocalDns(loadId, host, ipStack);
        return result;
    }

    /**
     * Waits on a latch for at most the configured local timeout while Dns.SYSTEM runs on the
     * ImageLocalDns pool. The worker hands back its result through a synchronized list and a
     * one-slot exception array.
     */
    private Pair<DnsDetail, List<InetAddress>> lookupLocalDns(long loadId, final String host,
                                                              int ipStack) throws UnknownHostException {
        long startTime = LogTime.getLogTime();
        final List<List<InetAddress>> ipList = Collections.synchronizedList(new ArrayList<>());
        // One-element array because the lambda can only capture effectively final locals, so the
        // exception is passed back through its slot.
        final UnknownHostException[] unknownHostE = new UnknownHostException[1];
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        NoLogRunnable getLocalDnsTask = () -> {
            try {
                List<InetAddress> localIpList = Dns.SYSTEM.lookup(host);
                ipList.add(localIpList);
            } catch (UnknownHostException e) {
                unknownHostE[0] = e;
            } finally {
                // Counting down in finally releases the waiter on success and on
                // UnknownHostException; a runtime exception also releases it, leaving both list
                // and slot empty.
                countDownLatch.countDown();
            }
        };

        // The Future is kept only so a task still running after the wait can be cancelled.
        Future<?> future = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.ImageLocalDns)
            .submit("IPV6PreferentialDns#localDnsLookup", getLocalDnsTask);

        boolean isInterrupted = false;
        try {
            long dnsTimeOut = GlideOptimizeParams.getInstance().getLocalDnsTimeout();
            // The await result is ignored; completion versus timeout is told apart afterwards by
            // whether ipList is empty.
            countDownLatch.await(dnsTimeOut, TimeUnit.MILLISECONDS);
            // A resolver failure recorded before the wait ended is rethrown unchanged.
            if (unknownHostE[0] != null) {
                Logger.w("Image.IPV6Dns", "localDnsLookup unknownHostE, loadId:%d, ipStack:%d, cost:%d, host:%s",
                    loadId, ipStack, ForkUtil.getElapsedMillis(LogTime.getLogTime(), startTime), host);
                throw unknownHostE[0];
            }
        } catch (InterruptedException e) {
            isInterrupted = true;
        }
        // Nothing resolved yet means timeout, interruption or a failed task; a still-running task
        // is cancelled with an interrupt request.
        if (NullSafeOps.safeListSize(ipList) == 0) {
            if (!future.isDone()) {
                boolean cancelResult = future.cancel(true);
                Logger.i("Image.IPV6Dns",
                    "localDns future.cancel, loadId:%d, cancelResult:%b, ipStack:%d, host:%s",
                    loadId, cancelResult, ipStack, host);
            }

            // On interruption the lookup fails at once as an unknown host.
            if (isInterrupted) {
                Logger.w("Image.IPV6Dns", "localDns isInterrupted loadId:%d, ipStack:%d, cost:%d, host:%s",
                    loadId, ipStack, ForkUtil.getElapsedMillis(LogTime.getLogTime(), startTime), host);
                throw new UnknownHostException(host);
            }
        }

        // Also covers a plain timeout that was not interrupted: with no list the host is reported
        // unknown.
        if (NullSafeOps.safeListSize(ipList) < 1) {
            throw new UnknownHostException(host);
        }

        // The task adds at most one list, so only index 0 is used.
        List<InetAddress> ips = NullSafeOps.safeListGet(ipList, 0);
        Pair<Boolean, List<InetAddress>> reIpResult = reorderLocalDns(ips);
        Logger.i("Image.IPV6Dns", "localDns loadId:%d, ipStack:%d, isReorder:%b, cost:%d, host:%s, ipList:%s",
            loadId, ipStack, reIpResult.first, ForkUtil.getElapsedMillis(LogTime.getLogTime(), startTime), host,
            ipListToString(reIpResult.second));

        return new Pair<>(
            new DnsDetail(HttpDnsResolver.IpSourceType.TYPE_FROM_DNS.getValue(),
                UUID.randomUUID().toString(), new HashMap<>()),
            reIpResult.second);
    }

    /**
     * 重排为1个ipv6+1个ipv4+至多重试次数个ipv6+至多重试次数个ipv4；前两个ip已是ipv6、ipv4时原样返回
     */
    private Pair<Boolean, List<InetAddress>> reorderLocalDns(List<InetAddress> ipList) {
        // Stays false on every early return; only the rebuilt list is returned with true.
        boolean needReorder = false;
        // Two or fewer addresses are returned untouched.
        if (ipList == null || NullSafeOps.safeListSize(ipList) <= 2) {
            return new Pair<>(needReorder, ipList);
        }
        long startTime = LogTime.getLogTime();
        List<String> ipv6List = new ArrayList<>();
        List<String> ipv4List = new ArrayList<>();
        int currentIndex = -1;
        // R, the retry count from ImageConfigManager, caps how many extra addresses per family
        // follow the first IPv6 and IPv4.
        int retryCount = ImageConfigManager.getInstance().getOkHttpRetryRouteTimes();
        boolean validIpv6 = false;
        boolean validIpv4 = false;

        for (int i = 0; i < NullSafeOps.safeListSize(ipList); i++) {
            InetAddress address = NullSafeOps.safeListGet(ipList, i);
            // Null entries and entries with an empty host address are skipped and do not advance
            // currentIndex, so the first-two check looks only at valid entries.
            if (address == null || TextUtils.isEmpty(SensitiveApiGuard.getHostAddress(address))) {
                continue;
            }
            currentIndex++;
            String ip = SensitiveApiGuard.getHostAddress(address);
            boolean isIpv4 = IpUtils.isIpv4(ip);

            if (currentIndex == 0) {
                validIpv6 = !isIpv4;
            }
            if (currentIndex == 1) {
                validIpv4 = isIpv4;
            }

            // validIpv6 is fixed at index 0 and validIpv4 at index 1, so this can only succeed on
            // the second valid entry: IPv6 then IPv4 returns the original list.
            if (validIpv6 && validIpv4) {
                return new Pair<>(needReorder, ipList);
            }
            if (isIpv4) {
                ipv4List.add(ip);
            } else {
                ipv6List.add(ip);
            }
            // Scanning stops once at least R IPv6 and one IPv4 are collected; addresses after that
            // point are left out of the rebuilt list.
            if (NullSafeOps.safeListSize(ipv6List) >= retryCount && NullSafeOps.safeListSize(ipv4List) > 0) {
                break;
            }
        }

        int ipv6Size = NullSafeOps.safeListSize(ipv6List);
        int ipv4Size = NullSafeOps.safeListSize(ipv4List);
        // A list holding one family only cannot be interleaved and is returned as is.
        if (ipv6Size <= 0 || ipv4Size <= 0) {
            return new Pair<>(needReorder, ipList);
        }
        // Example with R=2 and input [v4a, v6a, v6b, v6c, v4b]: the scan stops after v6b with
        // ipv6=[v6a, v6b] and ipv4=[v4a], so the result is [v6a, v4a, v6b].
        List<InetAddress> result = new ArrayList<>();
        // The strings came from getHostAddress, so getByName parses literals; any failure falls
        // back to the original list.
        try {
            result.add(InetAddress.getByName(ipv6List.get(0)));
            result.add(InetAddress.getByName(ipv4List.get(0)));
            if (ipv6Size > 1) {
                for (int i = 1; i < ipv6Size; i++) {
                    result.add(InetAddress.getByName(ipv6List.get(i)));
                    // The check comes after the add, so indices 1 through at most R are added,
                    // giving up to R extra addresses per family.
                    if (i >= retryCount) {
                        break;
                    }
                }
            }
            if (ipv4Size > 1) {
                for (int i = 1; i < ipv4Size; i++) {
                    result.add(InetAddress.getByName(ipv4List.get(i)));
                    if (i >= retryCount) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            Logger.w("Image.IPV6Dns", "reorder localDns ip occur e:" + e);
            return new Pair<>(needReorder, ipList);
        }
        Logger.d("Image.IPV6Dns", "localDns after reorder, cost:" + ForkUtil.getElapsedMillis(LogTime.getLogTime(), startTime));
        return new Pair<>(true, result);
    }

    /**
     * Builds the HTTP DNS answer as one picked IPv6 address followed by the resolved IPv4
     * addresses; null means nothing usable, so lookup falls to local DNS.
     */
    private Pair<DnsDetail, List<InetAddress>> lookupHttpDns(long loadId, int ipStack,
                                                             String host) throws UnknownHostException {
        long startTime = LogTime.getLogTime();
        Map<String, String> extraInfo = new HashMap<>();
        IPListPackage ipListPackage = new IPListPackage();
        // For ipStack 1 or 2 each fetch helper skips the absent family. Otherwise a single
        // DnsCache query returns a mixed list, which is split by IpUtils.isIpv6, with anything not
        // IPv6 treated as IPv4.
        if (ipStack == 1 || ipStack == 2) {
            fetchIpv6HttpDns(ipStack, host, ipListPackage, extraInfo);
            // Runs after the IPv6 fetch, so where both answers' extraMaps share a key the IPv4
            // value ends up in extraInfo.
            fetchIpv4HttpDns(ipStack, host, ipListPackage, extraInfo);
        } else {
            long timeout = GlideOptimizeParams.getInstance().getHttpDnsTimeout();
            DomainInfo domainInfo =
                DnsCache.getInstance().getDomainInfoAllowExpired(host, false, false, 2, true,
                    timeout, true);
            if (domainInfo != null) {
                if (!EmptyCheckUtils.isEmpty(domainInfo.ip)) {
                    List<String> ipv6List = new ArrayList<>();
                    List<String> ipv4List = new ArrayList<>();
                    Iterator<String> iterator = NullSafeOps.safeListIterator(domainInfo.ip);
                    while (iterator.hasNext()) {
                        String ip = iterator.next();
                        if (IpUtils.isIpv6(ip)) {
                            ipv6List.add(ip);
                        } else {
                            ipv4List.add(ip);
                        }
                    }
                    // Both halves carry the expired flag of the single query.
                    ipListPackage.setIpv6(new Pair<>(ipv6List, domainInfo.expired));
                    ipListPackage.setIpv4(new Pair<>(ipv4List, domainInfo.expired));
                }
                if (domainInfo.extraMap != null) {
                    extraInfo.putAll(domainInfo.extraMap);
                }
            }
        }

        String ipv6 = "";
        List<InetAddress> resultList = new ArrayList<>();
        Pair<List<String>, Boolean> ipv6ListPair = ipListPackage.getIpv6();
        if (ipv6ListPair != null && ipv6ListPair.first != null) {
            List<String> ipv6List = ipv6ListPair.first;
            int listSize = NullSafeOps.safeListSize(ipv6List);
            if (listSize > 0) {
                // Only one IPv6 address is used, chosen by WeightedPicker from listSize entries; a
                // string IpUtils does not accept as an IP adds nothing.
                int ipIndex = WeightedPicker.getInstance().nextInt(listSize);
                ipv6 = NullSafeOps.safeListGet(ipv6List, ipIndex);
                InetAddress inetAddress = parseIpv6Address(ipv6);
                if (inetAddress != null) {
                    resultList.add(inetAddress);
                }
            }
        }

        List<String> ipv4List = null;
        Pair<List<String>, Boolean> ipv4ListPair = ipListPackage.getIpv4();
        if (ipv4ListPair != null && ipv4ListPair.first != null) {
            ipv4List = ipv4ListPair.first;
            // Every IPv4 string goes to resolveIps, and the results follow the IPv6 pick in
            // resultList.
            List<InetAddress> ipv4Addresses = HttpDnsResolver.resolveIps(host, ipv4List, true);
            resultList.addAll(ipv4Addresses);
        }

        // An empty result returns null rather than throwing, so lookup moves on to local DNS.
        if (NullSafeOps.safeListSize(resultList) <= 0) {
            return null;
        }
        // ipv6 is still empty when no IPv6 was picked, so the log then lists IPv4 entries only.
        Logger.i("Image.IPV6Dns", "getIPV6 loadId:%d, ipStack:%d, cost:%d, host:%s, ipList:%s",
            loadId, ipStack, ForkUtil.getElapsedMillis(LogTime.getLogTime(), startTime), host, formatIpList(ipv6, ipv4List));

        return new Pair<>(
            new DnsDetail(HttpDnsResolver.IpSourceType.TYPE_FROM_HTTPDNS.getValue(),
                UUID.randomUUID().toString(), extraInfo),
            resultList);
    }

    /**
     * Returns true when flow control forces the downgrade, or when the host's IPv6 failure count
     * from CdnMonitorCounter reaches the configured threshold. For example, a threshold of 3 with
     * a count of 3 downgrades, while a count of 2 does not.
     */
    private boolean shouldDowngradeIpv4(long loadId, int ipStack, String host) {
        if (host == null) {
            return false;
        }
        // A forced downgrade returns before counting or reporting.
        if (ImageFlowControl.getInstance().isForceDowngradeIpv4()) {
            return true;
        }
        long ipv6FailedCount = CdnMonitorCounter.getCounter(host);
        boolean useDowngrade =
            ipv6FailedCount >= GlideOptimizeParams.getInstance().getIpv6FailedCount();
        // The report branch also runs when the downgrade level is positive and ComponentCounter is
        // over its limit, but the return value is only useDowngrade.
        if (useDowngrade || (ImageFlowControl.getInstance().getIpv4DowngradeLevel() > 0 && ComponentCounter.isOverLimit())) {
            Logger.i("Image.IPV6Dns", "downgradeIpv4 loadId:%d, ipStack:%d, failedCount:%d, host:%s",
                loadId, ipStack, ipv6FailedCount, host);
            // The host is marked before the permission check, so even when ImageReportUtil
            // declines, later downgrades of that host send no report.
            Boolean cacheResult = NullSafeOps.safeConcurrentMapGet(downgradedHosts, host);
            if (cacheResult != null && UnboxGuard.unboxBoolean(cacheResult)) {
                // 已经report过 不再report
            } else {
                NullSafeOps.safeConcurrentMapPut(downgradedHosts, host, true);
                if (ImageReportUtil.isCdnAllowed(5, false)) {
                    Map<String, String> params = new HashMap<>();
                    NullSafeOps.safeMapPut(params, "hostname", host);
                    NullSafeOps.safeMapPut(params, "failedCount", ipv6FailedCount + "");
                    ImageReportUtil.reportPmmSimple(ReportIdManager.getReportIdB(),
                        -6, params);
                }
            }
        }

        return useDowngrade;
    }

    /**
     * IPv4-only form of lookupHttpDns; it declares no exception and returns null when nothing
     * resolves, which sends lookup to local DNS.
     */
    private Pair<DnsDetail, List<InetAddress>> lookupIpv4Downgrade(long loadId, int ipStack,
                                                                   String host) {
        long startTime = LogTime.getLogTime();
        Map<String, String> extraInfo = new HashMap<>();
        IPListPackage ipListPackage = new IPListPackage();
        // With ipStack 2 this fetch does nothing, so on an IPv6-only stack a downgrade ends in
        // local DNS.
        fetchIpv4HttpDns(ipStack, host, ipListPackage, extraInfo);
        List<String> ipv4List = null;
        List<InetAddress> resultList = new ArrayList<>();
        Pair<List<String>, Boolean> ipv4ListPair = ipListPackage.getIpv4();
        if (ipv4ListPair != null && ipv4ListPair.first != null) {
            ipv4List = ipv4ListPair.first;
            List<InetAddress> ipv4Addresses = HttpDnsResolver.resolveIps(host, ipv4List, true);
            resultList.addAll(ipv4Addresses);
        }
        if (NullSafeOps.safeListSize(resultList) <= 0) {
            return null;
        }
        Logger.i("Image.IPV6Dns",
            "getIPV4Downgrade loadId:%d, ipStack:%d, cost:%d, host:%s, ipList:%s",
            loadId, ipStack, ForkUtil.getElapsedMillis(LogTime.getLogTime(), startTime), host, formatIpList("", ipv4List));

        return new Pair<>(
            new DnsDetail(HttpDnsResolver.IpSourceType.TYPE_FROM_HTTPDNS.getValue(),
                UUID.randomUUID().toString(), extraInfo),
            resultList);
    }

    /**
     * Fills only the IPv4 slot and merges the answer's extraMap into extraInfo; for ipStack 2 it
     * does nothing.
     */
    private void fetchIpv4HttpDns(int ipStack, String host, IPListPackage ipListPackage,
                                  Map<String, String> extraInfo) {
        if (ipStack != 2) {
            long timeout = GlideOptimizeParams.getInstance().getHttpDnsTimeout();
            DomainInfo domainInfo =
                DnsCache.getInstance().getDomainInfo(host, false, false, 0, true, timeout);
            if (domainInfo != null) {
                ipListPackage.setIpv4(new Pair<>(domainInfo.ip, domainInfo.expired));
                if (domainInfo.extraMap != null) {
                    extraInfo.putAll(domainInfo.extraMap);
                }
            }
        }
    }

    /**
     * Fills only the IPv6 slot and merges extraMap; for ipStack 1 it does nothing.
     */
    private void fetchIpv6HttpDns(int ipStack, String host, IPListPackage ipListPackage,
                                  Map<String, String> extraInfo) {
        if (ipStack != 1) {
            long timeout = GlideOptimizeParams.getInstance().getHttpDnsTimeout();
            DomainInfo domainInfo =
                DnsCache.getInstance().getDomainInfo(host, false, false, 1, true, timeout);
            if (domainInfo != null) {
                ipListPackage.setIpv6(new Pair<>(domainInfo.ip, domainInfo.expired));
                if (domainInfo.extraMap != null) {
                    extraInfo.putAll(domainInfo.extraMap);
                }
            }
        }
    }

    /**
     * A non-IP string returns null, so getByName is only given strings IpUtils accepts as IPs.
     */
    private InetAddress parseIpv6Address(String ip) throws UnknownHostException {
        if (IpUtils.isIp(ip)) {
            return InetAddress.getByName(ip);
        }
        return null;
    }

    /**
     * Gives "empty" only when there is no IPv6 and the IPv4 list is null; an empty non-null list
     * gives "[]".
     */
    private String formatIpList(String ipv6, List<String> ipv4List) {
        if (TextUtils.isEmpty(ipv6) && ipv4List == null) {
            return "empty";
        }
        List<String> ipList = new ArrayList<>();
        if (!TextUtils.isEmpty(ipv6)) {
            ipList.add(ipv6);
        }
        if (ipv4List != null && NullSafeOps.safeListSize(ipv4List) > 0) {
            ipList.addAll(ipv4List);
        }
        return ipList.toString();
    }

    /**
     * Each entry is rendered with SensitiveApiGuard.getHostAddress; a null or empty list gives
     * "empty".
     */
    private String ipListToString(List<InetAddress> ipList) {
        if (ipList == null || NullSafeOps.safeListSize(ipList) == 0) {
            return "empty";
        }
        List<String> ipStrList = new ArrayList<>();
        Iterator<InetAddress> it = NullSafeOps.safeListIterator(ipList);
        while (it.hasNext()) {
            InetAddress address = it.next();
            ipStrList.add(SensitiveApiGuard.getHostAddress(address));
        }

        return ipStrList.toString();
    }

    /**
     * A null callback, as in the one-argument lookup, means the source is not recorded.
     */
    private void setLoadSource(StringCallback callback, String loadSource) {
        if (callback != null) {
            callback.dnsParseType = loadSource;
        }
    }
}
