package com.melvetor.android.common.util;

import android.app.PddActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.melvetor.android.common.network.NetworkMonitor;
import com.valdanor.basiccomponent.connectivity.NetworkChangeListener;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's current connection as the system reports it, and the hook for being told when it
 * changes (through NetworkMonitor).
 */
public class NetworkUtils {
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_WIFI = 1;
    public static final int LEVEL_2G = 2;
    public static final int LEVEL_3G = 3;
    public static final int LEVEL_4G = 4;
    public static final int LEVEL_5G = 5;
    /**
     * Connected, by something that is neither Wi-Fi nor a known mobile generation (ethernet...).
     */
    public static final int LEVEL_OTHER = 6;

    private static NetworkInfo activeInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifi(Context context) {
        return isWifiConnected(context);
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * One of the LEVEL_ values for the connection in use.
     */
    public static int getNetType(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) {
            return LEVEL_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return LEVEL_WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return LEVEL_OTHER;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return LEVEL_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return LEVEL_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return LEVEL_5G;
            default:
                return LEVEL_3G;
        }
    }

    /**
     * getNetType of the running application.
     */
    public static int getNetworkLevel() {
        return getNetType(PddActivityThread.getApplication());
    }

    /**
     * "NONE", "WIFI", "2G", "3G", "4G", "5G" or "OTHER".
     */
    public static String getNetworkType(Context context) {
        switch (getNetType(context)) {
            case LEVEL_NONE:
                return "NONE";
            case LEVEL_WIFI:
                return "WIFI";
            case LEVEL_2G:
                return "2G";
            case LEVEL_3G:
                return "3G";
            case LEVEL_4G:
                return "4G";
            case LEVEL_5G:
                return "5G";
            default:
                return "OTHER";
        }
    }

    /**
     * The first non-loopback IPv4 address of an interface that is up, "" when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // no interface to read: no address
        }
        return "";
    }

    public static void addNetworkListener(NetworkChangeListener listener) {
        NetworkMonitor.getInstance().addListener(listener);
    }

    public static void removeNetworkListener(NetworkChangeListener listener) {
        NetworkMonitor.getInstance().removeListener(listener);
    }
}
