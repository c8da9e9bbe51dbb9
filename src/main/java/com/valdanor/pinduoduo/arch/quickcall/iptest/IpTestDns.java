/*
 * Resolves host names for IP-probe calls, either pinning a call to one reserved IP carried on its
 * request or looking the host up normally. For the normal lookup, a host-to-IP list from
 * QuickCallBizLogic is tried first (logged as httpdns), and the system resolver is used when that
 * list is null or empty. lookupWithIpType pairs the addresses with an IpTypeInfo of type 7 for a
 * pinned IP or 2 otherwise, each with a fresh random UUID. resolveIps turns lookup failures into
 * an empty list of strings. A lazily created singleton is handed out by getsInstance.
 */
package com.valdanor.pinduoduo.arch.quickcall.iptest;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.dns.IpTypeDns;
import com.valdanor.pinduoduo.dns.IpTypeInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.Dns;

public class IpTestDns implements IpTypeDns {
    private final static String TAG = "IpTestDns";
    /**
     * Null until the first getsInstance call, then set once under the class lock.
     */
    private static IpTestDns sInstance = null;

    @Override
    public Pair<IpTypeInfo, List<InetAddress>> lookupWithIpType(String host, Call call) throws UnknownHostException {
        // Pinning is considered only when the flow-control check passes and a Call is given; a
        // null call goes straight to the normal lookup.
        if (AbTest.instance().isFlowControl("ab_enable_probe_dns_6300", true) && call != null) {
            IpTestManager.ProbeHttpRequest request = call.request().tag(IpTestManager.ProbeHttpRequest.class);
            // A ProbeHttpRequest tag with a non-empty reserveIp overrides resolution: the host
            // name is ignored and the result holds just that one address.
            if (request != null && !TextUtils.isEmpty(request.reserveIp)) {
                List<InetAddress> resultIpList = new ArrayList<>();
                // isIp is checked first so that getByName only parses a literal instead of
                // resolving a name. A value that is not an IP fails the lookup with
                // UnknownHostException rather than falling back to the host lookup.
                if (IpUtils.isIp(request.reserveIp)) {
                    resultIpList.add((InetAddress.getByName(request.reserveIp)));
                } else {
                    throw new UnknownHostException("invalid ip:" + request.reserveIp);
                }
                return new Pair<>(new IpTypeInfo(7, UUID.randomUUID().toString()), resultIpList);
            }
        }

        return new Pair<>(new IpTypeInfo(2, UUID.randomUUID().toString()), lookup(host));
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        long time = System.currentTimeMillis();
        // A null or empty list falls through to Dns.SYSTEM, which throws UnknownHostException if
        // the host cannot be resolved.
        List<String> ipListQueryFromDns = QuickCallBizLogic.getInstance().lookupIpForHost(hostname);
        List<InetAddress> result;
        if (ipListQueryFromDns != null && ipListQueryFromDns.size() > 0) {
            // Entries that fail isIp are dropped, so this result can be empty even though the
            // queried list was not.
            result = stringListToInetAddresList(hostname, ipListQueryFromDns);
            Logger.i(TAG, "from httpdns,lookup host:%s, cost:%d, result:%s", hostname, (System.currentTimeMillis()) - time, inetAddressListToStringList(result).toString());
        } else {
            result = Dns.SYSTEM.lookup(hostname);
            Logger.i(TAG, "from localdns,lookup host:%s, cost:%d, result:%s", hostname, (System.currentTimeMillis()) - time, inetAddressListToStringList(result).toString());
        }

        return result;
    }

    public List<String> resolveIps(String host) {
        List<String> ipList = new ArrayList<>();
        try {
            // Any exception from lookup, including UnknownHostException, is logged and leaves
            // ipList empty instead of propagating.
            ipList.addAll(inetAddressListToStringList(lookup(host)));
        } catch (Exception e) {
            Logger.i(TAG, "IpTestDns error:%s", e.getMessage());
        }

        return ipList;
    }


    /**
     * Double-checked creation: the first, unlocked test skips the lock once the instance exists,
     * and the second test stops two racing threads from both creating one.
     */
    public static IpTestDns getsInstance() {
        if (sInstance == null) {
            synchronized (IpTestDns.class) {
                if (sInstance == null) {
                    sInstance = new IpTestDns();
                }
            }
        }
        return sInstance;
    }

    private IpTestDns() {

    }

    private static List<String> inetAddressListToStringList(List<InetAddress> addressList) {
        List<String> ipList = new LinkedList<>();
        for (InetAddress address : addressList) {
            ipList.add(address.getHostAddress());
        }
        return ipList;
    }

    /**
     * Only strings that pass IpUtils.isIp reach getByName; its checked
     * UnknownHostException is rethrown without a throws clause.
     */
    @SneakyThrows
    public static List<InetAddress> stringListToInetAddresList(String hostName, List<String> ipList) {
        // Valid entries keep the order they had in ipList.
        List<InetAddress> result = new ArrayList<>();
        for (String ip : ipList) {
            if (IpUtils.isIp(ip)) {
                result.add(InetAddress.getByName(ip));
            } else {
                Logger.e(TAG, "invalid ip hostname:" + hostName + " ip:" + ip);
            }
        }
        return result;
    }

}
