/*
 * Lazily built singleton that reads host settings once, from the configuration key
 * "live.host_config". That value is a JSON object whose "host_config" string holds the
 * PlayerHostConfig JSON, and defaults are used when it is absent or unreadable. getIpDirectUrl
 * checks a URL against the direct-IP prefixes and, with IPv6 on, also the IPv6 prefixes. It then
 * resolves the host through DnsAdapter and builds a PlayerHost from the first returned IP. Every
 * ineligible, empty or failed case yields null.
 */
package com.valdanor.pdd_av_fundation.pddplayer.extension;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.media.tronplayer.net.DnsUtils;
import com.media.tronplayer.net.PlayerNetManager;
import com.valdanor.pdd_av_foundation.adapter.ConfigAdapter;
import com.valdanor.pdd_av_foundation.adapter.DnsAdapter;
import com.valdanor.pdd_av_foundation.adapter.JsonAdapter;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PlayerHostConfigManager {

    private static final String TAG = "LiveHostConfigManager";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PlayerHostConfigManager mInstance;

    private PlayerHostConfigManager() {
        String configCache = ConfigAdapter.getInstance().getConfiguration("live.host_config", "");
        if (!TextUtils.isEmpty(configCache)) {
            try {
                JSONObject jsonObject = new JSONObject(configCache);
                String configStr = jsonObject.optString("host_config");
                // If parsing throws, the field stays null and the default config below is used
                // instead.
                mLiveHostConfig = JsonAdapter.getInstance().fromJson(configStr, PlayerHostConfig.class);
            } catch (Exception e) {
                PlayerLogger.i(TAG, "", Log.getStackTraceString(e));
                e.printStackTrace();
            }
        }
        if (mLiveHostConfig == null) {
            mLiveHostConfig = new PlayerHostConfig();
        }
        PlayerLogger.i(TAG, "", "parseLiveHostConfig " + mLiveHostConfig);
    }

    public static PlayerHostConfigManager getInstance() {
        if (mInstance == null) {
            synchronized (PlayerHostConfigManager.class) {
                if (mInstance == null) {
                    mInstance = new PlayerHostConfigManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Field initializers run before the constructor body whatever their position, so this is
     * already true when the constructor runs.
     */
    protected boolean mIsUseHttpDns = true;
    private PlayerHostConfig mLiveHostConfig;


    public boolean isUseHttpDns() {
        return mIsUseHttpDns;
    }

    public PlayerHost getIpDirectUrl(String originUrl) {

        if (!getInstance().isInIPDirectHostConfig(originUrl)) {
            return null;
        }

        try {
            URL tempUrl = new URL(originUrl);
            // Response codes: 1 means the DNS result carried no flag, 2 a false flag, 3 a true
            // flag.
            int httpDnsResp = 1;

            boolean isEnableIPV6 = DnsUtils.isEnableIPV6();
            PlayerLogger.i(TAG, "", "isEnableIPV6:" + isEnableIPV6 + " isForbidIPV6:" + PlayerNetManager.getInstance().isForbidIPV6());

            if (isEnableIPV6) {
                // With IPv6 enabled, a URL missing from the IPv6 list gets no direct-IP host at
                // all; there is no IPv4 fallback.
                if (!isInIPV6HostConfig(originUrl)) return null;
            }

            // 1 asks for IPv6 results and 0 for IPv4. The same value picks the list that
            // DnsUtils.parseIpList extracts.
            int netType = isEnableIPV6 ? 1 : 0;
            String domainUrl = DnsAdapter.getInstance().resolveHost(tempUrl.getHost(), !DnsUtils.isSyncResolve(), false,
                    0, netType, netType > 0);
            Pair<List<String>, Boolean> pair = DnsUtils.parseIpList(domainUrl, netType);
            if (pair == null) return null;
            // 1: no result flag, 2: flag false, 3: flag true
            if (null != pair.second) {
                httpDnsResp = (Boolean) pair.second ? 3 : 2;
            }

            List<String> ipArray = pair.first;
            if (ipArray != null && ipArray.size() > 0) {
                // Only the first resolved IP is used; any others are ignored.
                String ip = ipArray.get(0);
                if (TextUtils.isEmpty(ip)) {
                    PlayerLogger.i(TAG, "", "host cache is empty");
                    return null;
                }
                // 5 is PlayerHost.Type.HTTP_DNS.
                return new PlayerHost(originUrl, ip, 5, isEnableIPV6, httpDnsResp);
            } else {
                PlayerLogger.i(TAG, "", "host cache is empty");
                return null;
            }

        } catch (Throwable t) {
            // Any Throwable, including a MalformedURLException from new URL, is logged and ends in
            // the null below.
            PlayerLogger.w(TAG, "", "get live dns cache error " + Log.getStackTraceString(t));
        }

        return null;
    }


    public static String connectUrl(String originUrl, String ip) {
        StringBuilder mStringBuilder = new StringBuilder(originUrl);
        mStringBuilder.insert(6, "/" + ip);
        return mStringBuilder.toString();
    }

    public boolean isInIPDirectHostConfig(String url) {
        // Matching is a plain prefix test: the "http" check also admits "https", and the first
        // configured entry the URL starts with decides.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            if (mLiveHostConfig != null) {
                List<String> ipDirectHosts = mLiveHostConfig.getIpDirectHosts();
                if (ipDirectHosts != null) {
                    Iterator<String> iterator = SafeCalls.iterator(ipDirectHosts);
                    while (iterator.hasNext()) {
                        String ipDirectUrl = iterator.next();
                        if (url.startsWith(ipDirectUrl)) {
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }

    /**
     * Uses the same test against the IPv6 list. That list is null unless the config sets
     * "ipv6_host", and a null list returns false.
     */
    public boolean isInIPV6HostConfig(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            if (mLiveHostConfig != null) {
                List<String> ipv6Hosts = mLiveHostConfig.getIpv6Hosts();
                if (ipv6Hosts != null) {
                    Iterator<String> iterator = SafeCalls.iterator(ipv6Hosts);
                    while (iterator.hasNext()) {
                        String ipDirectUrl = iterator.next();
                        if (url.startsWith(ipDirectUrl)) {
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }
}
