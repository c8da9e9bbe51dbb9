/*
 * Reports network state for APM data: the first routable local address of the requested IP family,
 * and a connection type label derived from the active NetworkInfo. getActiveNetworkInfo feeds both
 * isNetworkConnected and getNetworkType, and isWifiConnected is built on getNetworkType, so all of
 * them answer from the same ConnectivityManager lookup. Address, host and extra-info reads go
 * through SensitiveApiGuard instead of the platform calls.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.safe.SystemServices;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class RuntimeUtils {

    /**
     * Get local ip address
     */
    public static String getLocalIpAddress(boolean wantIPv6Addr) {
        // Walks interfaces in enumeration order and returns the first address of the wanted family
        // that is not wildcard, link-local or loopback. It returns null when none qualifies or the
        // interface list can't be read, and logs the elapsed time in both cases.
        long start = System.currentTimeMillis();
        try {
            InetAddress ipAddr = null;
            Enumeration<NetworkInterface> enNetIFs = NetworkInterface.getNetworkInterfaces();
            InetAddress inetAddress = null;
            while (null != enNetIFs && enNetIFs.hasMoreElements()) {
                NetworkInterface netIF = enNetIFs.nextElement();
                Enumeration<InetAddress> enInetAddrs = SensitiveApiGuard.getInetAddresses(netIF);
                while (null != enInetAddrs && enInetAddrs.hasMoreElements()) {
                    inetAddress = enInetAddrs.nextElement();
                    if ((wantIPv6Addr && inetAddress instanceof Inet6Address) ||
                            (!wantIPv6Addr && inetAddress instanceof Inet4Address)) {
                        if (!isNonRoutableAddress(inetAddress)) {
                            ipAddr = inetAddress;
                            // This break only leaves the address loop; the ipAddr check below then
                            // ends the interface loop.
                            break;
                        }
                    }
                }
                if (ipAddr != null) {
                    break;
                }
                // The result is read from inetAddress, not ipAddr, so it is cleared after an
                // interface with no match; otherwise the last address examined would be reported
                // even though it didn't qualify.
                inetAddress = null;
            }
            String hostAddress = null;
            if (inetAddress != null) {
                hostAddress = SensitiveApiGuard.getHostAddress(inetAddress);
                // Drops an IPv6 scope suffix, e.g. "2001:db8::1%wlan0" becomes "2001:db8::1"; a
                // '%' at index 0 is left in place.
                int ipV6Pos = hostAddress.indexOf('%');
                if (ipV6Pos > 0) {
                    hostAddress = SafeOperations.safeSubstringRange(hostAddress, 0, ipV6Pos);
                }
            }
            long diff = System.currentTimeMillis() - start;
            Log2.debug("Papm.NetUtils", SafeCalls.formatSafely("getLocalIPAddress cost:%d, v6:%s ipAddr:%s", diff, wantIPv6Addr, hostAddress));
            return hostAddress;

        } catch (SocketException ex) {
            Log2.debug("Papm.NetUtils", SafeCalls.formatSafely("getNetworkInterfaces cost:%d e:%s", System.currentTimeMillis() - start, ex.toString()));
        }
        return null;
    }

    /**
     * 判断当前网络是否为wifi
     */
    public static boolean isWifiConnected() {
        // True only for a Wi-Fi type network; no network or any other type gives false.
        String netType = getNetworkType();
        if (NullSafeOps.safeStringEquals("WIFI", netType)) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前网络是否连接
     */

    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    /**
     * 获取当前活动的网络信息
     */

    public static NetworkInfo getActiveNetworkInfo() {
        // Returns null when the service is unavailable or the lookup throws, which callers treat
        // as no network.
        ConnectivityManager conn = (ConnectivityManager) SystemServices.getSystemService("connectivity");
        if (conn == null)
            return null;
        try {
            return conn.getActiveNetworkInfo();
        } catch (Throwable t) {
            Log2.warnWithCause("Papm.NetUtils", "getActiveNetworkInfo error!", t);
        }

        return null;
    }

    /**
     * 获取网络类型 NON_NETWORK WIFI uninet uniwap 3gwap 3gnet cmwap (移动梦网，WAP接入) cmnet（移动互联网接入）ctwap ctnet LTE MOBILE
     */

    public static String getNetworkType() {
        // Checks run in order: no active network gives "NON_NETWORK", and Wi-Fi type wins over any
        // extra info. The extra info is then compared case-insensitively to a fixed list and
        // returned in the list's spelling, so "CMNET" gives "cmnet". Anything else, including a
        // mobile network with no or unknown extra info, is "MOBILE".
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null) {
            return "NON_NETWORK";
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }

        if (SensitiveApiGuard.getNetworkExtraInfo(info) != null) {
            if (NullSafeOps.safeStringEqualsIgnoreCase("uninet", SensitiveApiGuard.getNetworkExtraInfo(info))) {
                return "uninet"; // 联通互联网接入
            }
            if (NullSafeOps.safeStringEqualsIgnoreCase("uniwap", SensitiveApiGuard.getNetworkExtraInfo(info))) {
                return "uniwap"; // 联通wap
            }
            if (NullSafeOps.safeStringEqualsIgnoreCase("3gwap", SensitiveApiGuard.getNetworkExtraInfo(info))) {
                return "3gwap";
            }
            if (NullSafeOps.safeStringEqualsIgnoreCase("3gnet", SensitiveApiGuard.getNetworkExtraInfo(info))) {
                return "3gnet";
            }
            if (NullSafeOps.safeStringEqualsIgnoreCase("cmwap", SensitiveApiGuard.getNetworkExtraInfo(info))) {
                return "cmwap"; // 移动梦网，WAP接入
            }
            if (NullSafeOps.safeStringEqualsIgnoreCase("cmnet", SensitiveApiGuard.getNetworkExtraInfo(info))) {
                return "cmnet"; // 移动互联网接入
            }
            if (NullSafeOps.safeStringEqualsIgnoreCase("ctwap", SensitiveApiGuard.getNetworkExtraInfo(info))) {
                return "ctwap";
            }
            if (NullSafeOps.safeStringEqualsIgnoreCase("ctnet", SensitiveApiGuard.getNetworkExtraInfo(info))) {
                return "ctnet";
            }

            if (NullSafeOps.safeStringEqualsIgnoreCase("LTE", SensitiveApiGuard.getNetworkExtraInfo(info))) {
                return "LTE";
            }

        }

        return "MOBILE";
    }

    /**
     * 判断地址是否为通配、链路本地或回环地址，不可作为外网使用
     *
     * @param addr 地址
     */
    private static boolean isNonRoutableAddress(InetAddress addr) {
        // Site-local private ranges such as 192.168.x.x are not excluded, so getLocalIpAddress can
        // return them.
        return addr.isAnyLocalAddress() || addr.isLinkLocalAddress() || addr.isLoopbackAddress();
    }
}
