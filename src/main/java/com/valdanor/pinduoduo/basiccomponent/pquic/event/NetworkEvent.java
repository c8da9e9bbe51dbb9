/*
 * Watches device network changes for the pquic layer. After RegisterNetworkEvent, every change
 * callback schedules a status read 500 ms later on the Network thread handler. That read gathers
 * env code, type code, net info and wifi ids into a NetStatus and compares it with lastNetStatus.
 * Only a differing status is forwarded to PquicNetChangeHandler and then saved, so repeated
 * callbacks for an unchanged network are dropped. netInfo always contains ", ", so it never equals
 * the initial empty string and the first read after registering is always forwarded.
 */
package com.valdanor.pinduoduo.basiccomponent.pquic.event;

import com.melvetor.android.common.util.NetUtils;
import com.valdanor.basiccomponent.connectivity.NetworkChangeListener;
import com.valdanor.core.log.PddLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.AppContext;
import com.valdanor.pinduoduo.basiccomponent.pquic.PquicNetChangeHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

public class NetworkEvent {
    private static final String TAG = "PquicNetworkEvent";

    /**
     * Env codes as returned by NetUtils.getNetEnv; here they serve only to name the value in logs.
     */
    private static final int UNINET = 1;
    private static final int UNIWAP = 2;
    private static final int WAP_3G = 3;
    private static final int NET_3G = 4;
    private static final int CMNET = 6;
    private static final int CMWAP = 5;
    private static final int LTE = 10;
    private static final int NR = 11;
    private static final int CTNET = 8;
    private static final int CTWAP = 7;
    private static final int WIFI = 0;
    private static final int NON_NETWORK = -1;
    private static final int MOBILE = 9;

    /**
     * Type codes as returned by NetUtils.getNetType; NETTYPE_WIFI also decides whether wifi ids
     * are collected.
     */
    private static final int NETTYPE_UNKNOWN = 0;
    private static final int NETTYPE_WIFI = 1;
    private static final int NETTYPE_2G = 2;
    private static final int NETTYPE_3G = 3;
    private static final int NETTYPE_4G = 4;
    private static final int NETTYPE_WAP = 5;
    private static final int NETTYPE_5G = 6;
    private static final int NETTYPE_NON = -1;

    public static final int PUB_NETTYPE_NON = NETTYPE_NON;

    /**
     * Defaults of -1 and empty strings describe "nothing known yet" and act as the baseline for
     * the first comparison.
     */
    public static class NetStatus
    {
        public int netEnv = NETTYPE_NON;
        public int netType = NETTYPE_NON;
        public String netInfo = "";
        public String wifiInfo = "";

        /**
         * Capitalised and not an override, so string concatenation and logging of a NetStatus use
         * Object.toString, not this.
         */
        public String ToString() {
            return "{NetEnv:" + NetEnvString(netEnv) + ", NetType:" + NetTypeString(netType) + ", NetInfo:[" + netInfo + "], WifiInfo:[" + wifiInfo + "]}";
        }
    }

    // Re-reads the network state off the main thread after a short delay and forwards real changes
    private static final NetworkChangeListener networkChangeListener = () -> ThreadPoolManager.getInstance().getHandler(ThreadBiz.Network).postDelayed("PquicNetworkEvent#onNetworkChanged", () -> {
        // The 500 ms delay lets the system settle before state is sampled; the read and the
        // compare-and-save of lastNetStatus both run inside this one posted task.
        NetStatus cur_net_status = GetNetStatus();
        PddLogger.info(TAG, "curNetEnv:%s, curNetType:%s", NetEnvString(cur_net_status.netEnv), NetTypeString(cur_net_status.netType));
        if (!IsSameNetStatus(cur_net_status)) {
            PquicNetChangeHandler.onNetworkChanged(cur_net_status.netEnv, cur_net_status.netType);
            // Saved only after forwarding, so a change that is equal to the saved status is never
            // sent twice in a row.
            lastNetStatus = cur_net_status;
        }

    }, 500);

    /**
     * Shared baseline read and replaced by the delayed task; replaced as a whole object, never
     * mutated in place.
     */
    private static NetStatus lastNetStatus = new NetStatus();

    public static void RegisterNetworkEvent()
    {
        NetUtils.registerNetworkChangeListener(networkChangeListener);
    }

    /**
     * Builds a fresh snapshot on each call and leaves lastNetStatus untouched, so callers may
     * query it at any time.
     */
    public static NetStatus GetNetStatus()
    {
        NetStatus net_status = new NetStatus();
        net_status.netEnv = NetUtils.getNetEnv(AppContext.getContext());
        net_status.netType = NetUtils.getNetType();

        net_status.netInfo = NetUtils.getNetInfo(AppContext.getContext()) + ", " + NetUtils.getNetInfo(AppContext.getContext());
        // For any other type wifiInfo stays empty, so moving from wifi to mobile changes wifiInfo
        // as well as netType.
        if (net_status.netType == NETTYPE_WIFI) {
            net_status.wifiInfo = NetUtils.getWifiSsid(AppContext.getContext(), "com.valdanor.pinduoduo.basiccomponent.pquic.event.NetworkEvent") + ',' + NetUtils.getWifiBssid(AppContext.getContext(), "com.valdanor.pinduoduo.basiccomponent.pquic.event.NetworkEvent");
        }

        PddLogger.info(TAG, "netstatus:%s", net_status.ToString());
        return net_status;
    }

    /**
     * All four fields must match; safeEquals keeps a null string from throwing.
     */
    private static boolean IsSameNetStatus(NetStatus new_net_status) {
        return new_net_status.netEnv == lastNetStatus.netEnv && new_net_status.netType == lastNetStatus.netType &&
                SafeCalls.safeEquals(new_net_status.netInfo, lastNetStatus.netInfo) &&
                SafeCalls.safeEquals(new_net_status.wifiInfo, lastNetStatus.wifiInfo);
    }

    /**
     * Maps an env code to a log name, for example 10 gives "LTE" and any unlisted code gives
     * "UNKNOWN".
     */
    private static String NetEnvString(int net_env) {
        switch (net_env) {
            case UNINET:        return "UNINET";
            case UNIWAP:        return "UNIWAP";
            case WAP_3G:          return "WAP_3G";
            case NET_3G:          return "NET_3G";
            case CMNET:         return "CMNET";
            case CMWAP:         return "CMWAP";
            case LTE:           return "LTE";
            case NR:           return "NR";
            case CTNET:         return "CTNET";
            case CTWAP:         return "CTWAP";
            case WIFI:          return "WIFI";
            case NON_NETWORK:   return "NON_NETWORK";
            case MOBILE:        return "MOBILE";
            default:            return "UNKNOWN";
        }
    }

    private static String NetTypeString(int net_type) {
        switch (net_type)
        {
            case NETTYPE_2G:
                return "2G";
            case NETTYPE_3G:
                return "3G";
            case NETTYPE_4G:
                return "4G";
            case NETTYPE_5G:
                return "5G";
            case NETTYPE_WIFI:
                return "WIFI";
            case NETTYPE_WAP:
                return "WAP";
            case NETTYPE_UNKNOWN:
                return "UNKNOWN";
            case NETTYPE_NON:
                return "NON";
            default:
                // Separate from "UNKNOWN" so logs tell an unlisted code apart from NETTYPE_UNKNOWN
                // (0).
                return "DEFAULE_UNKNOWN";
        }
    }
}
