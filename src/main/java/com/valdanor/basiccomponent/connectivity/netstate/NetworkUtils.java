/*
 * Static facade for network queries: each getter answers from NetworkCacheUtils when called on the
 * main thread and from NetworkInfoRepository on any other thread. Loading the class starts an IO
 * task that registers NetworkMonitor and then requests a refresh tagged register_end.
 * notifyNetworkChanged passes a source tag and subtype straight to NetworkInfoRepository.refresh.
 * The wifi helpers read the SSID, BSSID, RSSI or link speed from whichever WifiInfo the thread
 * rule yields, giving null or 0 when there is none.
 */
package com.valdanor.basiccomponent.connectivity.netstate;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.melvetor.android.common.network.NetworkMonitor;
import com.valdanor.basiccomponent.connectivity.NetworkChangeListener;
import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.wifi.WifiInfoApiAdapter;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class NetworkUtils {

    /**
     * Public and not final; NetworkInfoHelper copies its value once when that class loads.
     */
    public static String NON_NETWORK_NAME = "NON_NETWORK";

    static {
        // Runs once, when NetworkUtils is first used, but the work itself happens later on the IO
        // pool, so early getter calls can run before registration and the register_end refresh
        // have finished.
        ThreadPool.getInstance().ioTask(ThreadBiz.BC, "NetworkUtils#register", new Runnable() {
            @Override
            public void run() {
                NetworkMonitor.getInstance().register();
                notifyNetworkChanged("register_end", null);
            }
        });
    }

    public static void notifyNetworkChanged(String source, NetworkChangeNotifierAutoDetect.d subtype) {
        NetworkInfoRepository.refresh(source, subtype);
    }

    public static String getNetTypeString(Context context) {
        // Main-thread callers get the cached snapshot and other threads go to
        // NetworkInfoRepository; every getter below repeats this split.
        if (isMainThread()) {
            return NetworkCacheUtils.getNetTypeString();
        } else {
            return NetworkInfoRepository.getInstance().getNetTypeString();
        }
    }

    public static int getNetWorkType(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.getNetWorkType();
        } else {
            return NetworkInfoRepository.getInstance().getNetWorkType();
        }
    }

    public static int getNetType(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.getNetType();
        } else {
            return NetworkInfoRepository.getInstance().getNetType();
        }
    }

    public static boolean isMobile(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.isMobile();
        } else {
            return NetworkInfoRepository.getInstance().isMobile();
        }
    }

    public static boolean isWap(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.isWap();
        } else {
            return NetworkInfoRepository.getInstance().isWap();
        }
    }

    public static boolean isWifi(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.isWifi();
        } else {
            return NetworkInfoRepository.getInstance().isWifi();
        }
    }

    public static WifiInfo getWifiInfo(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.getWifiInfo();
        } else if (AbTest.instance().isFlowControl("ab_get_wifi_info_with_biz_scene", false)) {
            return NetworkInfoRepository.getWifiInfo(null);
        } else {
            return NetworkInfoRepository.getWifiInfo("network");
        }
    }

    public static boolean isConnected(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.isConnected();
        } else {
            return NetworkInfoRepository.getInstance().isConnected();
        }
    }

    public static String getNetTypeStringForStat() {
        if (isMainThread()) {
            return NetworkCacheUtils.getNetTypeStringForStat();
        } else {
            return NetworkInfoRepository.getInstance().getNetTypeStringForStat();
        }
    }

    public static int getStatisticsNetType() {
        if (isMainThread()) {
            return NetworkCacheUtils.getStatisticsNetType();
        } else {
            return NetworkInfoRepository.getInstance().getStatisticsNetType();
        }
    }

    public static String getWifiProperty(Context context, String method) {
        // The SSID from the cached or repository network info wins; the WifiInfo lookup happens
        // only when that is null or empty.
        String ssid = getSsidFromNetwork(context);
        if (!TextUtils.isEmpty(ssid)) {
            return ssid;
        }

        WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
        if (wifiInfo == null) {
            return null;
        }

        return WifiInfoApiAdapter.getSsid(wifiInfo, method);
    }

    static String getSsidFromNetwork(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.getSsidFromNetwork();
        } else {
            return NetworkInfoRepository.getInstance().getSsidFromNetwork();
        }
    }

    public static String getWifiString(Context context, String method) {
        WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
        if (wifiInfo == null) {
            return null;
        }
        return WifiInfoApiAdapter.getBssid(wifiInfo, method);
    }

    public static int getWifiInt(Context context, String method) {
        WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
        if (wifiInfo == null) {
            // 0 is returned both when there is no WifiInfo and when the adapter reports 0, so
            // callers cannot tell these apart.
            return 0;
        }
        return WifiInfoApiAdapter.getRssi(wifiInfo, method);
    }

    public static int getWifiIntValue(Context context, String method) {
        WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
        if (wifiInfo == null) {
            return 0;
        }
        return WifiInfoApiAdapter.getLinkSpeed(wifiInfo, method);
    }

    public static boolean isMainThread() {
        // A thread with no Looper gets null from myLooper and counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void registerNetworkListener(NetworkChangeListener networkChangeListener) {
        // Listeners are held and notified by NetworkMonitor, not by this class.
        NetworkMonitor.getInstance().addListener(networkChangeListener);
    }

    public static void unregisterNetworkListener(NetworkChangeListener networkChangeListener) {
        NetworkMonitor.getInstance().removeListener(networkChangeListener);
    }
}
