/*
 * Builds the app's user-agent string on first use and caches it in a static buffer. The base is
 * the system http.agent property or, when that is empty, a Mozilla-style string built from Build
 * fields. After the base come app version, package name, device type and app name, plus brand and
 * model on PDA devices. getBizUserAgent adds business line, site code and elder mode on each call
 * without caching them.
 */
package com.melvetor.android.common.useragent;

import android.app.Application;
import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.common.appinfo.AppInfo;

public class UserAgentHelper {

    /**
     * Null until the first call; once filled it is returned unchanged, so later changes to AppInfo
     * or the device type are not reflected.
     */
    private static StringBuffer userAgent;

    /**
     * Synchronized so that concurrent first calls cannot both append onto the shared buffer.
     */
    public static synchronized String getUserAgent() {
        Application application = PddActivityThread.getApplication();


        // Built once, then served from the cached buffer
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent.toString();
        }
        if (TextUtils.isEmpty(userAgent)) {
            String systemUa = System.getProperty("http.agent");
            if (!TextUtils.isEmpty(systemUa)) {
                userAgent = new StringBuffer(systemUa);
            }

        }

        // Fallback for when the system property is missing or empty.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = new StringBuffer();
            userAgent.append("Mozilla/5.0 (Linux; Android ").append(Build.VERSION.RELEASE)
                    .append("; ").append(Build.MODEL).append(" Build/").append(Build.ID)
                    .append(")");
        }


        userAgent.append("station_android_version/").append(AppInfo.versionName)
                .append(" PackegeName/")
                .append(application == null ? "com.valdanor.station" : NullSafeOps.safeGetPackageName(application))
                .append(" AppVersion/").append(AppInfo.versionName);


        // PDA builds report DeviceType/PDA, and all others report DeviceType/Mobile.
        if (AppInfo.isPda()) {
            userAgent.append(" DeviceType/PDA");
        } else {
            userAgent.append(" DeviceType/Mobile");
        }
        userAgent.append(" AppName/DDStore");
        // Brand and model are added only for PDA devices.
        if (AppInfo.isPda()) {
            userAgent.append(" DeviceBrand/").append(Build.BRAND);
            userAgent.append(" DeviceModel/").append(Build.MODEL);
        }
        userAgent.append(" pstation_android_version/").append(AppInfo.versionName);


        // Logged only when the string is built, not on cached returns.
        Logger.i("UserAgentHelper", userAgent.toString());

        return userAgent.toString();
    }

    public static String getBizUserAgent() {
        // A business-line type of 2 maps to Country, and any other value maps to City.
        String bizLine = AppSession.getInstance().getUserInfo().getBizLineType() == 2 ? "Country" : "City";
        // String.concat throws on null, so loadDeviceId must return a non-null value; these
        // segments are appended to a fresh copy, leaving the cached base untouched.
        return getUserAgent().concat(" BizLine/").concat(bizLine)
                .concat(" SiteCode/").concat(DeviceInfoStore.loadDeviceId())
                .concat(" ElderMode/").concat(AppSession.getInstance().getUserInfo().isElderMode() ? "1" : "0");
    }


}
