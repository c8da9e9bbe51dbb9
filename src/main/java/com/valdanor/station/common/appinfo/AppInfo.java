/*
 * Holds build and runtime settings as static fields that any class can read or write. The static
 * block runs after every field initializer above it, so initConstants overwrites most declared
 * defaults; for example, configVersion goes from 27 to 30 and packageName is replaced. appTag,
 * channel, deviceToken and regionCode are not touched by initConstants and keep their initial
 * values. buildCode and buildName are private and can only be read through their getters.
 */
package com.valdanor.station.common.appinfo;

public class AppInfo {
    public static boolean debugEnabled;
    public static String packageName = "com.valdanor.staion";
    public static String buildType = "release";
    public static String appTag = "";
    public static int versionCode = 0;
    public static String versionName = "";
    public static String channel = "";
    public static boolean isTestBuild = false;
    public static String deviceToken = "";
    public static String branchCode = "";
    public static String gitHash = "";
    public static String extraKey = "";
    public static boolean isOffline = false;
    public static boolean isPda = false;
    public static String scope = "";
    private static String buildName = "";
    public static String regionCode="";
    public static String buildFlavor;
    public static String gitFullHash="";
    private static int buildCode = 0;
    public static int configVersion = 27;
    public static boolean isSilent = false;
    public static boolean isEnabled = false;
    public static String networkType="";
    public static int errorCode = 0;
    public static long buildTimestamp = 0L;

    static {
        initConstants();
    }
    public static boolean isPda() {
        return isPda;
    }
    public static boolean isSilent() {
        return isSilent;
    }
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Sets versionCode and buildCode to the same 53101, and versionName and buildName to the same
     * "5.31.1". The public fields and the private getter-backed ones therefore agree until
     * something reassigns the public fields.
     */
    private static void initConstants() {
        packageName = "com.valdanor.station";
        isEnabled = true;
        isSilent = false;
        buildType = "release";
        gitHash = "e81d02030123992275728abade74d3d797ebeb9f";
        extraKey = "";
        debugEnabled = false;
        isTestBuild = false;
        branchCode = "00001";
        isOffline = false;
        networkType = "none";
        errorCode = 0;
        isPda = false;
        scope = "all";
        buildCode = 53101;
        buildName = "5.31.1";
        configVersion = 30;
        gitFullHash = "e81d02030123992275728abade74d3d797ebeb9f";
        versionCode = 53101;
        versionName = "5.31.1";
        buildTimestamp = 1793344242079L;
        buildFlavor = "";
    }

    public static int getBuildCode() {
        return buildCode;
    }

    public static String getBuildName() {
        return buildName;
    }
}
