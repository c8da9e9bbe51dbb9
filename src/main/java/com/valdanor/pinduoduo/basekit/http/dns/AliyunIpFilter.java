/*
 * Checks HTTP-DNS results against a configured list of IPs and reports any match. The list is read
 * once from the Network.aliyun_ips config as a JSON string array, with a built-in default. It is
 * parsed with Gson and cached in a static field, and both public methods load it through the same
 * synchronized loader. reportInvalidIp validates its inputs, then logs and tracks an error event
 * with the host, the result and the raw response when the result contains a listed IP.
 * hasInvalidIp only answers whether any given IP does.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 阿里云 ip 过滤
 */
public class AliyunIpFilter {

    /**
     * Filled lazily by getAliyunIpList and shared by both public methods; it stays null while the
     * config fails to parse, so the next call reads and parses it again.
     */
    private static ArrayList<String> aliyunIpList;

    /**
     * 下发的 ip 是否在 AliyunIpList
     *
     * @param host              请求的 host
     * @param rawJsonResult     下发报文
     * @param rawHeaderString   下发报文的头部
     * @param currHttpdnsResult 当前下发的 IP
     */
    public static void reportInvalidIp(String host, String rawJsonResult, String rawHeaderString, String currHttpdnsResult) {
        // An empty host, raw response or result ends the check with an error log and no report;
        // rawHeaderString is not checked and may be empty.
        if (TextUtils.isEmpty(host)) {
            Logger.e("HttpDNSMonitor", "onRecvHttpDnsResult but host is empty");
            return;
        }
        if (TextUtils.isEmpty(rawJsonResult)) {
            Logger.e("HttpDNSMonitor", "onRecvHttpDnsResult but jsonResult is empty");
            return;
        }
        if (TextUtils.isEmpty(currHttpdnsResult)) {
            Logger.e("HttpDNSMonitor", "onRecvHttpDnsResult but ip is empty");
            return;
        }
        List<String> invalidIps = getAliyunIpList();
        // A report is made only when the list loaded, is non-empty and has at least one entry
        // found in the result; otherwise the method returns silently.
        if (invalidIps == null || invalidIps.isEmpty() || !containsAnyOf(currHttpdnsResult, invalidIps)) {
            return;
        }

        Logger.w("HttpDNSMonitor", "host:%s, contain invalid ip:%s, invalidIpsForHost:%s", host, currHttpdnsResult, invalidIps.toString());

        Map<String, String> tags = new HashMap<>();
        tags.put("host", host);
        tags.put("httpdnsResultIp", currHttpdnsResult);
        tags.put("configInvalidIp", invalidIps.toString());
        tags.put("rawJsonResult", rawJsonResult);
        tags.put("rawHeaderString", rawHeaderString);
        // The host is set as the event tag in addition to being in the payload map.
        ITracker.error().module(30021).context(NewBaseApplication.getContext()).setTag(host).errorCode(10).payload(tags).track();

    }

    /**
     * remote 中是否含有 aliyunIpList 中的 IP
     *
     * @param remote 当前 ip 列表
     * @return boolean
     */
    public static boolean hasInvalidIp(List<String> remote) {

        // Returns true at the first IP that contains any listed entry; an empty list returns
        // false.
        for (String ip : remote) {
            // As in reportInvalidIp, a null list from the loader is skipped here.
            List<String> invalidIpsForHost = getAliyunIpList();

            if (invalidIpsForHost != null && containsAnyOf(ip, invalidIpsForHost)) {
                return true;
            }
        }
        return false;
    }


    private synchronized static List<String> getAliyunIpList() {
        // Synchronized, so concurrent first callers wait while one of them parses and then all see
        // the cached list.
        if (aliyunIpList == null) {
            String content = Configuration.getInstance().getConfiguration("Network.aliyun_ips",
                    "[\n" +
                            "    \"218.11.1.159\",\n" +
                            "    \"180.97.162.22\",\n" +
                            "    \"120.55.238.169\"\n" +
                            "]");
            try {
                aliyunIpList = new Gson().fromJson(content, new TypeToken<ArrayList<String>>() {
                }.getType());
            } catch (Exception e) {
                Logger.i("HttpDNSMonitor", "exception happened when parsing aliyunIpList:" + e.getMessage());
                ITracker.error().context(NewBaseApplication.getContext()).module(30021).errorCode(11).msg(Log.getStackTraceString(e)).track();
            }
            Logger.i("HttpDNSMonitor", "aliyunIpList:%s", aliyunIpList == null ? "null" : aliyunIpList.toString());
        }
        return aliyunIpList;
    }

    /**
     * Substring test, so a string holding several joined IPs matches when any listed IP appears
     * anywhere in it.
     */
    private static boolean containsAnyOf(String text, List<String> ips) {
        for (String candidate : ips) {
            if (text.contains(candidate)) {
                return true;
            }
        }
        return false;
    }
}
