package com.valdanor.pinduoduo.secure;

import android.content.Context;

import com.valdanor.pinduoduo.secure.common.InfoLogger;

/**
 * Stand-in for the Java side of the app's native security SDK: the context and package name the
 * SDK's native checks run against. The native library can't be loaded here, so they are only kept.
 * Only the members the project calls.
 */
public class AppContext {

    private static volatile Context context;
    private static volatile String packageName;

    public static void initContext(Context appContext, String appPackageName) {
        context = appContext == null ? null : appContext.getApplicationContext();
        packageName = appPackageName;
        InfoLogger.logInfo("Secure.AppContext", "initContext: " + appPackageName);
    }
}
