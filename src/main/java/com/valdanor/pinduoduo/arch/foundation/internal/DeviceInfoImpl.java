/*
 * Reports device facts from Build constants and from system services fetched through
 * AppTools.getExtra, and combines them with AppTools values into one "PDD-X-INFO" header pair. The
 * AppTools supplier is resolved once in the constructor. The header supplier is not memoized, so
 * each get rebuilds the string and picks up the current network type and operator.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceInfo;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class DeviceInfoImpl implements DeviceInfo {
    private final AppTools appTools;
    private final Foundation.InitConfig configProvider;
    private final Supplier<Pair<String, String>> infoHeader;

    public DeviceInfoImpl(Supplier<AppTools> appToolsSupplier, Foundation.InitConfig config) {
        this.appTools = appToolsSupplier.get();
        this.configProvider = config;
        // Evaluated once here: a null or empty user id from the config falls back to the package
        // name, and the result goes into the header's appId field.
        String userId = TextUtils.isEmpty(config.getUserId()) ? appTools.getPackageName() : config.getUserId();
        this.infoHeader = () -> buildInfoHeader(userId);
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    @Override
    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getBrand() {
        return Build.BRAND;
    }

    @Override
    public String getScreen() {
        // getExtra casts the system service to WindowManager.
        WindowManager manager = appTools.getExtra(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            DisplayMetrics dm = new DisplayMetrics();
            SafeActivityManager.getDisplayMetrics(display, dm);
            // Example: a display reporting 1080 by 2340 pixels gives "1080x2340"; without a
            // default display the result is "UNKNOWN".
            return dm.widthPixels + "x" + dm.heightPixels;
        }
        return "UNKNOWN";
    }

    @Override
    public String getOperator() {
        String operator = null;
        try {
            TelephonyManager telephonyManager = appTools.getExtra(Context.TELEPHONY_SERVICE);
            // A SecurityException or a null operator gives "UNKNOWN"; other exceptions still
            // propagate.
            operator = SensitiveApiGuard.getSimOperator(telephonyManager);
        } catch (SecurityException ignore) {
        }
        return operator != null ? operator : "UNKNOWN";
    }

    @Override
    public String getNetworkType() {
        String networkType;
        try {
            ConnectivityManager connectivityManager = appTools.getExtra(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                // Mobile maps to "cellular", Wi-Fi to "wifi", and any other type to its lowercased
                // type name, for example "ETHERNET" to "ethernet"; String.valueOf turns a null
                // name into "null".
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_MOBILE: {
                        networkType = "cellular";
                        break;
                    }
                    case ConnectivityManager.TYPE_WIFI: {
                        networkType = "wifi";
                        break;
                    }
                    default: {
                        networkType = String.valueOf(info.getTypeName()).toLowerCase();
                        break;
                    }
                }
            } else {
                networkType = "none";
            }
        } catch (Exception exception) {
            // Any failure, including a null connectivity manager, is reported as "none", the same
            // as having no active network.
            networkType = "none";
        }

        return networkType;
    }


    /**
     * Field order is fixed. Free-text values go through urlEncode, but appId, platform, network,
     * screen and the numeric fields are appended raw, so an appId containing "&" or "=" would
     * split into extra fields.
     */
    private Pair buildInfoHeader(String userId) {
        return Pair.create("PDD-X-INFO",
                "deviceId=" + DeviceInfoImpl.urlEncode(appTools.getAppId()) +
                        "&appId=" + userId +
                        "&model=" + DeviceInfoImpl.urlEncode(getModel()) +
                        "&brand=" + DeviceInfoImpl.urlEncode(getBrand()) +
                        "&platform=" + getPlatform() +
                        "&osVersion=" + DeviceInfoImpl.urlEncode(getOsVersion()) +
                        "&osVersionCode=" + android.os.Build.VERSION.SDK_INT +
                        "&channel=" + DeviceInfoImpl.urlEncode(appTools.getProcessName()) +
                        "&network=" + getNetworkType() +
                        "&operator=" + DeviceInfoImpl.urlEncode(getOperator()) +
                        "&buildNo=" + appTools.getVersionCode() +
                        "&version=" + DeviceInfoImpl.urlEncode(appTools.getVersionName()) +
                        "&subType=" + DeviceInfoImpl.urlEncode(appTools.getDeviceId()) +
                        "&internalNo=" + Long.toString(appTools.getInternalNo()) +
                        "&screen=" + getScreen());
    }

    /**
     * Encodes form-style, with spaces becoming "+": "Pixel 7" gives "Pixel+7". UTF-8 is a charset
     * every JVM must support, and if encoding ever fails the raw text is returned.
     */
    private static String urlEncode(String text) {
        String encoded;
        try {
            encoded = URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException encodingException) {
            encoded = text;
        }
        return encoded;
    }
}
