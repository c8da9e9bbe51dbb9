/*
 * Takes a snapshot of device, display, locale and app build facts once, in the constructor, from
 * the page's activity. The public fields are not refreshed afterwards.
 */
package com.valdanor.station.web.module;

import android.os.Build;

import com.valdanor.pinduoduo.amui.util.DisplayUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.web.JsApiContext;

import java.util.Locale;

public class JsApiSystemInfo {
    /**
     * Filled by field initializers, which run before the constructor body.
     */
    public String brand = Build.BRAND;
    public String model = Build.MODEL;
    public float pixelRatio;
    public int screenWidth;
    public int screenHeight;
    public int windowHeight;
    public int windowWidth;
    public int statusBarHeight;
    public String language;
    public String systemVersion;
    public String appVersion;
    public String ip;
    public String platform;

    /**
     * Reads context.activity directly, so context must be non-null. language is the default
     * locale's language code, for example "en".
     */
    public JsApiSystemInfo(JsApiContext context) {
        pixelRatio = DisplayUtil.getDensity(context.activity);
        screenWidth = ScreenUtil.getDisplayWidth(context.activity);
        screenHeight = ScreenUtil.getDisplayHeight(context.activity);
        windowHeight = DisplayUtil.getWindowHeight(context.activity);
        windowWidth = DisplayUtil.getWindowWidth(context.activity);
        statusBarHeight = DisplayUtil.getStatusBarHeight();
        language = Locale.getDefault().getLanguage();
        systemVersion = Build.VERSION.RELEASE;
        appVersion = AppInfo.getBuildName();
        platform = "Android";
    }
}
