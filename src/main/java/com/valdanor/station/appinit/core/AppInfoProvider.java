/*
 * Answers app identity and environment questions for the core library through AppInfoDelegate.
 * Each getter reads on every call from the app session, the static AppInfo fields,
 * RequestInfoUtils or network state, and nothing is cached.
 */
package com.valdanor.station.appinit.core;

import android.app.PddActivityThread;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.common.appinfo.AppInfo;

import xmg.mobilebase.core.common.appinfo.AppInfoDelegate;

public class AppInfoProvider implements AppInfoDelegate {
    @Override
    public String getBasekitId() {
        return AppSession.getInstance().getUid();
    }

    @Override
    public String getVersionCode() {
        return String.valueOf(AppInfo.versionCode);
    }

    @Override
    public String getAppVersion() {
        return AppInfo.versionName;
    }

    @Override
    public String getSessionId() {
        return RequestInfoUtils.getSessionId();
    }

    @Override
    public long getStartTime() {
        return RequestInfoUtils.getStartTime();
    }

    @Override
    public String getUserId() {
        return RequestInfoUtils.getUserId();
    }

    @Override
    public String getAppName() {
        // Returns the network type string for the current application context, not an application
        // name.
        return NetworkUtils.getNetworkType(PddActivityThread.currentApplication());
    }

    @Override
    public String getChannelName() {
        // getChannelName returns the mobile number stored in UserSession.
        return AppSession.getInstance().getAuthProvider().getMobile();
    }

    @Override
    public String getEnvironment() {
        // Environment values below 2 report "prod" and 2 or above report "test". For example, 0
        // and 1 give "prod" and 3 gives "test".
        return ServiceEnv.getEnv() < 2 ? "prod" : "test";
    }
}
