/*
 * Static cache of network facts that NetworkUtils reads for main-thread callers. Every getter
 * returns a field of the CachedNetworkInfo given to init, except getWifiInfo, which returns the
 * WifiInfo set separately by setWifiInfo. Before init, getters log a message and return the values
 * of a freshly constructed CachedNetworkInfo instead of failing.
 */
package com.valdanor.basiccomponent.connectivity.netstate;

import android.net.wifi.WifiInfo;

import com.valdanor.core.log.Logger;

public class NetworkCacheUtils {

    //网络缓存帮助类
    private static CachedNetworkInfo cachedNetInfo = new CachedNetworkInfo();

    /**
     * Independent of init; stays null until setWifiInfo is called.
     */
    private static WifiInfo cachedWifiInfo = null;

    private static boolean initialized = false;

    /**
     * Replaces the whole snapshot object; passing null makes every later getter except getWifiInfo
     * throw NullPointerException.
     */
    public static void init(CachedNetworkInfo info) {
        initialized = true;
        cachedNetInfo = info;
    }

    public static void setWifiInfo(WifiInfo info) {
        cachedWifiInfo = info;
    }

    public static String getNetTypeString() {
        checkInitialized("getNetTypeString");
        return cachedNetInfo.netTypeString;
    }

    public static int getNetWorkType() {
        checkInitialized("getNetWorkType");
        return cachedNetInfo.netWorkType;
    }

    public static int getNetType() {
        checkInitialized("getNetType");
        return cachedNetInfo.netType;
    }

    public static boolean isMobile() {
        checkInitialized("isMobile");
        return cachedNetInfo.mobile;
    }

    public static boolean isWap() {
        checkInitialized("isWap");
        return cachedNetInfo.wap;
    }

    public static boolean isWifi() {
        checkInitialized("isWifi");
        return cachedNetInfo.wifi;
    }

    public static WifiInfo getWifiInfo() {
        checkInitialized("getWifiInfo");
        return cachedWifiInfo;
    }

    public static boolean isConnected() {
        checkInitialized("isConnected");
        return cachedNetInfo.connected;
    }

    public static String getNetTypeStringForStat() {
        checkInitialized("getNetTypeStringForStat");
        return cachedNetInfo.netTypeStringForStat;
    }

    public static int getStatisticsNetType() {
        checkInitialized("getStatisticsNetType");
        return cachedNetInfo.statisticsNetType;
    }

    static String getSsidFromNetwork() {
        checkInitialized("getSsidFromNetwork");
        return cachedNetInfo.ssid;
    }

    /**
     * Only logs, never throws, so reads before init still return values.
     */
    private static void checkInitialized(String method) {
        if (!initialized) {
            Logger.i("NetworkUtils.NetworkCacheUtils", "%s from NetworkCacheUtils but cache not init", method);
        }
    }
}
