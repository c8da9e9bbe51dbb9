package com.valdanor.basiccomponent.connectivity.netstate;

import android.app.PddActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.core.log.Logger;

/**
 * Reads the network's state from the system for background-thread readers. Each refresh takes a
 * new reading, keeps it, and hands it to NetworkCacheUtils for main-thread readers.
 */
public class NetworkInfoRepository {

    private static final String TAG = "NetworkUtils.NetworkInfoRepository";

    private static final NetworkInfoRepository INSTANCE = new NetworkInfoRepository();

    private volatile CachedNetworkInfo info;

    public static NetworkInfoRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Takes a new reading; the subtype is the change that caused it, when there was one.
     */
    public static void refresh(String source, NetworkChangeNotifierAutoDetect.d subtype) {
        Logger.i(TAG, "refresh from %s, state:%s", source, subtype);
        INSTANCE.read();
    }

    /**
     * The wifi connection's details through the wifi manager, null when they can't be had.
     */
    public static WifiInfo getWifiInfo(String method) {
        Context context = PddActivityThread.getApplication();
        return context == null ? null : NetworkInfoHelper.getWifiInfo(context, method);
    }

    private synchronized CachedNetworkInfo read() {
        CachedNetworkInfo reading = new CachedNetworkInfo();
        Context context = PddActivityThread.getApplication();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            NetworkCapabilities caps = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                caps = network == null ? null : cm.getNetworkCapabilities(network);
            }
            reading.netTypeString = NetworkInfoHelper.getNetworkTypeName(ni);
            reading.netWorkType = NetworkInfoHelper.getNetworkClass(ni);
            reading.netType = NetworkInfoHelper.getNetworkType(ni);
            reading.connected = ni != null && NetworkInfoHelper.isValidated(ni, caps);
            reading.mobile = ni != null && NetworkInfoHelper.isCellular(ni, caps);
            reading.wifi = ni != null && NetworkInfoHelper.isWifiNetwork(reading.netWorkType, caps);
            reading.wap = NetworkInfoHelper.isLowSpeedType(reading.netWorkType);
            reading.netTypeStringForStat = NetworkInfoHelper.getNetTypeStringForStat(ni);
            reading.statisticsNetType = NetworkInfoHelper.getStatisticsNetType(ni, caps);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && caps != null && caps.getTransportInfo() instanceof WifiInfo) {
                reading.ssid = ((WifiInfo) caps.getTransportInfo()).getSSID();
            }
        }
        info = reading;
        NetworkCacheUtils.init(reading);
        NetworkCacheUtils.setWifiInfo(reading.wifi ? getWifiInfo("network") : null);
        return reading;
    }

    private CachedNetworkInfo current() {
        CachedNetworkInfo reading = info;
        return reading != null ? reading : read();
    }

    public String getNetTypeString() {
        return current().netTypeString;
    }

    public int getNetWorkType() {
        return current().netWorkType;
    }

    public int getNetType() {
        return current().netType;
    }

    public boolean isMobile() {
        return current().mobile;
    }

    public boolean isWap() {
        return current().wap;
    }

    public boolean isWifi() {
        return current().wifi;
    }

    public boolean isConnected() {
        return current().connected;
    }

    public String getNetTypeStringForStat() {
        return current().netTypeStringForStat;
    }

    public int getStatisticsNetType() {
        return current().statisticsNetType;
    }

    public String getSsidFromNetwork() {
        return current().ssid;
    }
}
