/*
 * Static entry points for Wi-Fi details that forward to one cached WifiInfoApi. On first use the
 * adapter tries to build implClass through Reflector. It falls back to DefaultWifiInfoApi when
 * implClass is null or construction throws. The default reads each value through SensitiveApiGuard
 * and ignores the caller label. Connection info is not offered here; WifiInfoProvider reaches it
 * with its own cached instance built the same way.
 */
package com.valdanor.pinduoduo.wifi;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valdanor.pinduoduo.reflect.Reflector;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class WifiInfoApiAdapter {

    /**
     * Package-private so WifiInfoProvider can build its instance from the same class.
     */
    static Class<WifiInfoApi> implClass;
    private static WifiInfoApi impl;

    public static String getSsid(WifiInfo wi, String caller) {
        return getImpl().getSsid(wi, caller);
    }

    public static String getBssid(WifiInfo wi, String caller) {
        return getImpl().getBssid(wi, caller);
    }

    public static int getRssi(WifiInfo wi, String caller) {
        return getImpl().getRssi(wi, caller);
    }

    public static int getLinkSpeed(WifiInfo wi, String caller) {
        return getImpl().getLinkSpeed(wi, caller);
    }

    private static WifiInfoApi getImpl() {
        // Once impl is set it is never replaced, so changes to implClass after the first call have
        // no effect.
        if (impl == null) {
            if (implClass != null) {
                try {
                    Reflector reflector = Reflector.of(implClass, "LocationApiAdapter#getLocation");
                    impl = (WifiInfoApi) reflector.newInstance();
                } catch (Exception ignore) {
                }
            }
            // Reached when implClass is null or its construction threw. That exception is dropped
            // without logging, so impl is never null after this method.
            if (impl == null) {
                impl = new DefaultWifiInfoApi();
            }
        }
        return impl;
    }

    /**
     * Package-private so WifiInfoProvider can use it as its fallback too.
     */
    static class DefaultWifiInfoApi implements WifiInfoApi {

        @Override
        public String getSsid(WifiInfo wi, String caller) {
            return SensitiveApiGuard.getWifiSsid(wi);
        }

        @Override
        public String getBssid(WifiInfo wi, String caller) {
            return SensitiveApiGuard.getWifiBssid(wi);
        }

        @Override
        public int getRssi(WifiInfo wi, String caller) {
            return SensitiveApiGuard.getRssi(wi);
        }

        @Override
        public int getLinkSpeed(WifiInfo wi, String caller) {
            return SensitiveApiGuard.getLinkSpeed(wi);
        }

        @Override
        public WifiInfo getConnectionInfo(WifiManager wifiManager, String caller) {
            return SensitiveApiGuard.getConnectionInfo(wifiManager);
        }
    }

}
