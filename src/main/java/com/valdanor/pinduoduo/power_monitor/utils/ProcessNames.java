/*
 * Turns the current connection into a code (1 for Wi-Fi, 2 for mobile, 0 otherwise) and turns
 * codes back into names.
 */
package com.valdanor.pinduoduo.power_monitor.utils;

import android.content.Context;

import com.valdanor.basiccomponent.connectivity.netstate.NetworkUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

public class ProcessNames {

    /**
     * 获取当前网络类型
     */
    public static int getNetworkType() {
        Context context = NewBaseApplication.getContext();
        // Wi-Fi is checked first, so it wins if both checks would pass.
        if (NetworkUtils.isWifi(context)) {
            return 1;
        } else if (NetworkUtils.isMobile(context)) {
            return 2;
        }
        return 0;
    }

    /**
     * 根据网络类型码返回名称
     */
    public static String getNetworkTypeName(int type) {
        // Any code other than 1 or 2, including 0, gives "none".
        if (type == 2) {
            return "mobile";
        } else if (type == 1) {
            return "wifi";
        }
        return "none";
    }
}
