package com.valdanor.station.base.config;

import android.app.ActivityThread;
import android.app.Application;

import com.valdanor.station.R;

/**
 * The app's settings for WeChat's open platform, from its resources (res/values/settings_base.xml):
 * the app id that sharing, sign-in, pay and mini-program launches register with, and the
 * mini program's original id. Empty when the build sets none or before the application exists.
 */
public class AppConfig {

    /** The WeChat app id; its callers know it under several names. */
    public static String getAppId() {
        return setting(R.string.wechat_app_id);
    }

    public static String getWechatAppId() {
        return getAppId();
    }

    public static String getWeChatAppId() {
        return getAppId();
    }

    public static String getWxAppId() {
        return getAppId();
    }

    public static String getMiniProgramUserName() {
        return setting(R.string.wechat_mini_program_user_name);
    }

    private static String setting(int id) {
        Application app = ActivityThread.currentApplication();
        return app == null ? "" : app.getString(id);
    }
}
