/*
 * Reports device and network facts by querying Android system services through the injected
 * AppTools: model, brand, OS release, SIM operator, network type and screen size. xInfo folds
 * these facts and the app identity into a query string and returns it as a name/value pair. Many
 * query failures are caught and mapped to sentinel strings such as none or UNKNOWN instead of
 * being thrown. The AppTools supplier is read once, in the constructor, and the appId fallback is
 * fixed there too. Every other part of the pair is recomputed each time xInfo is called.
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
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceToolsImpl implements DeviceTools {
    private final AppTools tools;
    private final Foundation.InitProvider provider;
    /**
     * Lambda-backed, so each get re-reads every field. Only appId is captured once.
     */
    private final Supplier<Pair<String, String>> xInfo;

    public DeviceToolsImpl(Supplier<AppTools> tools, Foundation.InitProvider provider) {
        this.tools = tools.get();
        this.provider = provider;
        // Uses the package name when the provider's appId is null or empty. For example, an empty
        // appId puts the package name in the appId field.
        final String appId = TextUtils.isEmpty(provider.appId()) ? this.tools.packageName() : provider.appId();
        // Most string values pass through encode, while numeric fields such as osVersionCode,
        // buildNo and internalNo are appended directly. Fields appear in the order written here.
        xInfo = () -> Pair.create("PDD-X-INFO",
                "deviceId="+encode(this.tools.deviceId())+
                        "&appId="+appId+
                        "&model="+encode(model())+
                        "&brand="+encode(brand())+
                        "&platform="+platform()
                        +"&osVersion="+encode(oSVersion())
                        +"&osVersionCode="+Build.VERSION.SDK_INT
                        +"&channel="+encode(this.tools.channelComposite())
                        +"&network="+simpleNetworkString()
                        +"&operator="+encode(operator())
                        +"&buildNo="+this.tools.versionCode()
                        +"&version="+encode(this.tools.versionName())
                        +"&subType="+encode(this.tools.subtype())
                        +"&internalNo="+Long.toString(this.tools.internalNo())
                        +"&screen="+resolution()
        );
    }

    @Override
    public String simpleNetworkString() {
        try {
            // Any exception in this block, including a null manager, falls through to the none
            // result below.
            ConnectivityManager cm = (ConnectivityManager) tools.systemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return "wifi";

                    case ConnectivityManager.TYPE_MOBILE:
                        return "cellular";

                    default:
                        // Other transport types use the platform type name in lower case, e.g.
                        // ETHERNET becomes ethernet. String.valueOf turns a null name into the
                        // text null.
                        return String.valueOf(info.getTypeName()).toLowerCase();
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return "none";
    }

    @Override
    public String operator() {
        String ret = null;
        try {
            TelephonyManager manager = (TelephonyManager) tools.systemService(Context.TELEPHONY_SERVICE);
            // Only SecurityException is caught here. A null operator becomes UNKNOWN, but an empty
            // string is returned as is.
            ret = manager.getSimOperator();
        } catch (SecurityException e) {
            // ignore
        }

        return ret == null ? "UNKNOWN" : ret;
    }

    /**
     * URL-encodes as UTF-8, e.g. a space becomes a plus sign. If the encoding is reported
     * unsupported, the raw input is returned.
     */
    private static String encode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    @Override
    public String oSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String platform() {
        return "Android";
    }

    @Override
    public String model() {
        return Build.MODEL;
    }

    @Override
    public String brand() {
        return Build.BRAND;
    }

    @Override
    public String resolution() {
        // No try block here, so a failure to get the window service reaches the caller. UNKNOWN
        // only covers a null display.
        WindowManager m = (WindowManager) tools.systemService(Context.WINDOW_SERVICE);
        Display disp = m.getDefaultDisplay();
        if (disp != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            // Metrics are filled through SafeActivityManager rather than directly on the display.
            // The result is width by height in pixels, e.g. 1080x2340.
            SafeActivityManager.getMetrics(disp, metrics);
            return metrics.widthPixels + "x" + metrics.heightPixels;
        }
        return "UNKNOWN";
    }

    @Override
    public boolean isConnectedOrConnecting() {
        try {
            ConnectivityManager manager = (ConnectivityManager) tools.systemService(Context.CONNECTIVITY_SERVICE);
            // Both a null active network and a SecurityException mean not connected.
            final NetworkInfo info = SafeActivityManager.getActiveNetworkInfo(manager);
            return info != null && info.isConnectedOrConnecting();
        } catch (SecurityException e) {
            return false;
        }
    }

    @Deprecated
    @Override
    public Pair<String, String> xInfo() {
        // Each call rebuilds the whole string, so network type and channel reflect the state at
        // call time.
        return xInfo.get();
    }
}
