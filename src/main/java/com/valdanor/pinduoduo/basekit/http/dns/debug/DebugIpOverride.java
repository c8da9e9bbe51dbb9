/*
 * Debug hook for DNS resolution: lookupHost answers a host with one configured IP from hostIpMap
 * instead of a real lookup. All callers share one lazily created instance, and the static enabled
 * flag gates every answer; a null return means no override applies.
 */
package com.valdanor.pinduoduo.basekit.http.dns.debug;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description 更改目标host结果的ip跳转
 */
public class DebugIpOverride {
    public static String TAG = "DebugChangeHostIp.";
    private static DebugIpOverride instance;
    private static boolean enabled = false;
    private ConcurrentHashMap<String, String> hostIpMap = new ConcurrentHashMap<>();

    public static DebugIpOverride getInstance() {
        if (instance == null) {
            synchronized (DebugIpOverride.class) {
                if (instance == null) {
                    instance = new DebugIpOverride();
                }
            }
        }

        return instance;
    }

    /**
     * 解析Host，如果命中会更改result为特定ip
     *
     * @param host 作为key获取ip
     * @return result
     * @throws UnknownHostException
     */
    public List<InetAddress> lookupHost(String host) throws UnknownHostException {
        // Null, not an empty list, tells the caller that no override applies, so its normal
        // resolution should go ahead.
        if (!enabled || TextUtils.isEmpty(host)) {
            return null;
        }
        List<InetAddress> result = null;
        long startTime = System.currentTimeMillis();
        String ip = null;
        if (hostIpMap.containsKey("all")) {
            ip = hostIpMap.get("all");
        }
        if (hostIpMap.containsKey(host)) {
            ip = hostIpMap.get(host);
        }
        if (!TextUtils.isEmpty(ip) && IpUtils.isIp(ip)) {
            result = new ArrayList<>();
            // getByName on an IP literal only checks its format, so no DNS query is made here.
            result.add(InetAddress.getByName(ip));
            Logger.i(TAG, "changeIp:host:" + host + "\tip:" + ip);
            long endTime = System.currentTimeMillis();
            Logger.i(TAG, "timeout:" + (endTime - startTime));
        }

        return result;

    }

    public boolean isEnabled() {
        return enabled;
    }
}
