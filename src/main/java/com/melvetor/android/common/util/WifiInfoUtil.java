package com.melvetor.android.common.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.valdanor.pinduoduo.wifi.WifiInfoApiAdapter;
import com.valdanor.pinduoduo.wifi.WifiInfoProvider;

/**
 * The current Wi-Fi connection's fields, read through the guarded wifi adapters. The connection
 * info is cached for a few seconds, so callers that read several fields in a row (Titan's network
 * info) query the system once.
 */
public class WifiInfoUtil {
    private static final long CACHE_MS = 5000L;
    private static WifiInfo cachedInfo;
    private static long cachedAt;

    private static synchronized WifiInfo getInfo(Context context, String caller) {
        long now = SystemClock.elapsedRealtime();
        if (cachedInfo == null || now - cachedAt > CACHE_MS) {
            WifiManager wifiManager = context == null ? null
                    : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            cachedInfo = wifiManager == null ? null : WifiInfoProvider.getWifiInfo(wifiManager, caller);
            cachedAt = now;
        }
        return cachedInfo;
    }

    public static String getSsid(Context context, String caller) {
        WifiInfo info = getInfo(context, caller);
        return info == null ? "" : WifiInfoApiAdapter.getSsid(info, caller);
    }

    public static String getBssid(Context context, String caller) {
        WifiInfo info = getInfo(context, caller);
        return info == null ? "" : WifiInfoApiAdapter.getBssid(info, caller);
    }

    public static int getRssi(Context context, String caller) {
        WifiInfo info = getInfo(context, caller);
        return info == null ? 0 : WifiInfoApiAdapter.getRssi(info, caller);
    }

    public static int getNetworkId(Context context, String caller) {
        WifiInfo info = getInfo(context, caller);
        return info == null ? -1 : info.getNetworkId();
    }
}
