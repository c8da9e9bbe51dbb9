/*
 * Static helpers that turn a NetworkInfo and, from API 23 on, NetworkCapabilities into names,
 * numeric classes and flags. getNetworkClass maps a network to a class code: -1 for none, 0 for
 * wifi, 1 to 8 for recognised extra-info names, 11 for 5G, 10 for LTE and 9 otherwise;
 * isLowSpeedType, isWifiNetwork and getStatisticsNetType build on those codes. getNetworkTypeKey
 * and getNetworkTypeName(int) form a pair that encodes a mobile subtype as subtype times 1000 and
 * decodes it to a label. Most helpers answer a null NetworkInfo with -1, 999, the no-network name,
 * an empty string or false.
 */
package com.valdanor.basiccomponent.connectivity.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.phoneinfo.adapter.PhoneInfoAdapters;
import com.valdanor.pinduoduo.wifi.WifiInfoProvider;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

class NetworkInfoHelper {
    /**
     * Fetched lazily from the application context on the first getWifiInfo call and reused
     * afterwards.
     */
    private static WifiManager wifiManager;
    /**
     * Copied once when the class loads; NON_NETWORK_NAME is not final, so a later reassignment is
     * not seen here.
     */
    private static final String unknownNetworkName = NetworkUtils.NON_NETWORK_NAME;

    /** 获取网络的描述 */
    static String getNetworkDescription(Context context, NetworkInfo ni) {
        // Wifi gives just the type name. Any other type gives "TypeName [value#Subtype]", where
        // value is what PhoneInfoAdapters.getImei returns; if that is empty or the call throws, it
        // becomes "TypeName [Subtype]".
        String networkInfo = "";

        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                networkInfo = ni.getTypeName();
            } else {
                StringBuilder sb = new StringBuilder();

                sb.append(ni.getTypeName()).append(" [");

                try {
                    networkInfo = PhoneInfoAdapters.getImei(context, "com.valdanor.basiccomponent.connectivity.util.InnerNetworkUtils");
                } catch (Throwable th) {
                    Logger.e("NetworkUtils.InnerNetworkUtils", "getNetworkInfo throw " + th);
                }

                if (!TextUtils.isEmpty(networkInfo)) {
                    sb.append(networkInfo).append("#");
                }
                sb.append(ni.getSubtypeName()).append("]");
                networkInfo = sb.toString();
            }
        }

        return networkInfo;
    }


    static String getNetworkTypeName(NetworkInfo ni) {
        if (ni == null) {
            return unknownNetworkName;
        }

        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else {
            // A non-null extra info is returned as the name; otherwise a non-wifi network is
            // reported as MOBILE.
            if (SensitiveApiGuard.getNetworkExtraInfo(ni) != null) {
                return SensitiveApiGuard.getNetworkExtraInfo(ni);
            } else {
                return "MOBILE";
            }
        }
    }

    static int getNetworkType(NetworkInfo ni) {
        if (ni == null) {
            return -1;
        }
        return ni.getType();
    }

    static int getNetworkClass(NetworkInfo ni) {
        if (ni == null) {
            return -1;
        }
        // Check order decides ties: a named match such as cmnet on a 5G subtype gives 6, not 11,
        // and is5G runs before the LTE check, so an NR subtype gives 11 even if the extra info
        // reads LTE. When the extra info is null, even a 5G network falls to 9.
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return 0;
        }
        if (SensitiveApiGuard.getNetworkExtraInfo(ni) != null) {
            if (NullSafeOps.safeStringEqualsIgnoreCase("uninet", SensitiveApiGuard.getNetworkExtraInfo(ni)))
                return 1;
            if (NullSafeOps.safeStringEqualsIgnoreCase("uniwap", SensitiveApiGuard.getNetworkExtraInfo(ni)))
                return 2;
            if (NullSafeOps.safeStringEqualsIgnoreCase("3gwap", SensitiveApiGuard.getNetworkExtraInfo(ni)))
                return 3;
            if (NullSafeOps.safeStringEqualsIgnoreCase("3gnet", SensitiveApiGuard.getNetworkExtraInfo(ni)))
                return 4;
            if (NullSafeOps.safeStringEqualsIgnoreCase("cmwap", SensitiveApiGuard.getNetworkExtraInfo(ni)))
                return 5;
            if (NullSafeOps.safeStringEqualsIgnoreCase("cmnet", SensitiveApiGuard.getNetworkExtraInfo(ni)))
                return 6;
            if (NullSafeOps.safeStringEqualsIgnoreCase("ctwap", SensitiveApiGuard.getNetworkExtraInfo(ni)))
                return 7;
            if (NullSafeOps.safeStringEqualsIgnoreCase("ctnet", SensitiveApiGuard.getNetworkExtraInfo(ni)))
                return 8;
            if (is5G(ni))
                return 11;
            if (NullSafeOps.safeStringEqualsIgnoreCase("LTE", SensitiveApiGuard.getNetworkExtraInfo(ni)))
                return 10;
            return 9;
        } else
            return 9;
    }

    static boolean isCellular(NetworkInfo networkInfo, NetworkCapabilities networkCapabilities) {
        // Capabilities are consulted only on M and above; otherwise any non-null NetworkInfo whose
        // type is not wifi counts as cellular.
        if (networkCapabilities != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true;
                }
            }
        }

        return networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI;
    }

    static boolean isSlowNetwork(NetworkInfo networkInfo) {
        // True only for a non-wifi network whose subtype is EDGE, GPRS or CDMA.
        return networkInfo != null
                && networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                && (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE
                || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
                || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA);
    }

    static boolean isThreeG(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        // && binds tighter than ||, so this is subtype in [EVDO_0, LTE), that is 5 to 12, or
        // subtype UMTS (3), which lies below that range.
        return networkInfo.getSubtype() >= TelephonyManager.NETWORK_TYPE_EVDO_0 && networkInfo.getSubtype()
                < TelephonyManager.NETWORK_TYPE_LTE
                || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS;
    }

    static boolean isFourGOrAbove(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        if (is5G(networkInfo)) {
            return false;
        }

        // With 5G excluded above, this is true for subtype codes 13 (LTE) through 19.
        return networkInfo.getSubtype() >= TelephonyManager.NETWORK_TYPE_LTE;
    }

    static boolean is5G(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        // NR is subtype 20; any higher code also counts.
        return networkInfo.getSubtype() >= TelephonyManager.NETWORK_TYPE_NR;
    }

    // the codes of the wap classes from getNetworkClass
    public static boolean isLowSpeedType(int netWorkType) {
        // Wifi class 0, the catch-all 9, LTE 10 and 5G 11 all give false.
        return netWorkType == 2
                || netWorkType == 5
                || netWorkType == 7
                || netWorkType == 3;
    }

    /**
     * Class code 0 from getNetworkClass also counts, covering pre-M devices and null capabilities.
     */
    public static boolean isWifiNetwork(int netWorkType,NetworkCapabilities networkCapabilities) {
        if (networkCapabilities != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                }
            }
        }

        return netWorkType == 0;
    }

    /**
     * False for null capabilities or below M, so a false result does not by itself show roaming.
     */
    public static boolean hasNotRoamingCapability(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean notRoaming = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
                return notRoaming;
            }
        }
        return false;
    }

    /**
     * Requires only NET_CAPABILITY_INTERNET, not VALIDATED; without capabilities it falls back to
     * NetworkInfo.isConnected.
     */
    static boolean isValidated(NetworkInfo networkInfo, NetworkCapabilities networkCapabilities) {
        if (networkCapabilities != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            }
        }

        return networkInfo != null && networkInfo.isConnected();
    }

    static boolean hasValidatedInternet(NetworkCapabilities networkCapabilities) {
        // Stricter than isValidated: both INTERNET and VALIDATED must be present, and it never
        // falls back to NetworkInfo.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && networkCapabilities != null
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

    }



    static int getNetworkTypeKey(NetworkInfo networkInfo) {
        // Examples: null gives 999, wifi gives 1, LTE subtype 13 gives 13000, and an unknown
        // subtype 0 gives 999.
        if (networkInfo == null) {
            return 999;
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }

        int subType = networkInfo.getSubtype();
        if (subType == 0) {
            return 999;
        } else {
            return subType * 1000;
        }
    }

    static String getNetworkTypeName(int networkTypeKey) {
        // Decodes getNetworkTypeKey: 13000 gives LTE, while 999 or any unlisted key gives UNKNOWN.
        switch (networkTypeKey) {
            case 1:
                return "WIFI";
            case TelephonyManager.NETWORK_TYPE_1xRTT * 1000:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA * 1000:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE * 1000:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0 * 1000:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A * 1000:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_GPRS * 1000:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA * 1000:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA * 1000:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP * 1000:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_HSUPA * 1000:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_IDEN * 1000:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_LTE * 1000:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_UMTS * 1000:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_NR * 1000:
                return "NR";
            case TelephonyManager.NETWORK_TYPE_EVDO_B * 1000:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_EHRPD * 1000:
                return "EHPRD";
            default:
                return "UNKNOWN";
        }

    }

    static int getStatisticsNetType(NetworkInfo networkInfo, NetworkCapabilities networkCapabilities) {
        // Order matters. EDGE on a wap class returns 2 before the wap check at 5; LTE returns 4;
        // wifi passes the first four mobile-only checks and returns 1; a wap class on an unmatched
        // subtype returns 5; anything else returns 0.
        int networkClass = getNetworkClass(networkInfo);
        if (networkClass == -1) {
            return -1;
        }

        if (NetworkInfoHelper.isSlowNetwork(networkInfo)) {
            return 2;
        }
        if (NetworkInfoHelper.isThreeG(networkInfo)) {
            return 3;
        }
        if (NetworkInfoHelper.is5G(networkInfo)) {
            return 6;
        }

        if (NetworkInfoHelper.isFourGOrAbove(networkInfo)) {
            return 4;
        }
        if (NetworkInfoHelper.isWifiNetwork(networkClass, networkCapabilities)) {
            return 1;
        }

        if (NetworkInfoHelper.isLowSpeedType(networkClass)) {
            return 5;
        }

        return 0;
    }

    static String getNetTypeStringForStat(NetworkInfo networkInfo) {
        // Only on API 27 and above, and only for a connected network of class 0, is the extra info
        // returned; every other case yields an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (networkInfo != null && networkInfo.isConnected() && getNetworkClass(networkInfo) == 0) {
                return SensitiveApiGuard.getNetworkExtraInfo(networkInfo);
            }
        }
        return "";
    }

    static WifiInfo getWifiInfo(Context context, String method) {
        // Any Throwable, such as a failed service lookup, is logged and turned into null; the
        // method tag goes unchanged to WifiInfoProvider.
        try {
            if (wifiManager == null) {
                wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            return WifiInfoProvider.getWifiInfo(wifiManager, method);
        } catch (Throwable throwable) {
            Logger.i("NetworkUtils.InnerNetworkUtils", "getWifiInfo throw:" + throwable);
        }
        return null;
    }

    static boolean isVpnConnected(NetworkCapabilities networkCapabilities) {
        try {
            // On M and above this checks TRANSPORT_VPN on the given capabilities; older releases
            // query ConnectivityManager for a TYPE_VPN NetworkInfo instead. Any Throwable yields
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } else {
                ConnectivityManager cm = (ConnectivityManager) NewBaseApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                return networkInfo != null && networkInfo.isConnected();
            }
        } catch (Throwable throwable) {
        }
        return false;
    }



}
