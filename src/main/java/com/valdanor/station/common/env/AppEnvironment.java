package com.valdanor.station.common.env;

import com.valdanor.station.common.appinfo.AppInfo;

/**
 * The build and device facts of {@link AppInfo} under the names these callers read.
 */
public class AppEnvironment extends AppInfo {
    public static final String appVersion = AppInfo.versionName;

    public static boolean isDebugBuild() {
        return isDebugEnabled();
    }

    /**
     * The silent (test) build.
     */
    public static boolean isTestBuild() {
        return isSilent();
    }

    /**
     * Whether the app's runtime checks (such as the start-up permission check) are switched on.
     */
    public static boolean needCheck() {
        return isEnabled;
    }
}
