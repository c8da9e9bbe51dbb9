/*
 * Holds build metadata in mutable static fields that class loading fills once and other code
 * reads, as ProcessInfo does with packageName. Loading runs in order: the field initializers, then
 * the static block, then applyReleaseDefaults and applyLimits, and each later step overwrites the
 * earlier ones. After load, packageName is "com.valdanor.station", versionName is "5.31.1",
 * maxThreadCount is 8 and soDependencyJson is "{}". The addSoBuildInfos methods append fixed
 * native-library entries for the v7 and v64 sets to a list the caller supplies.
 */
package com.melvetor.android.common.build;

import java.util.List;

public class AppBuildConfig
{

    public static String abiName;
    public static String buildBranch;
    public static String buildHash;
    public static String buildHost;
    public static long buildTimestamp;
    public static String buildType;
    public static String buildUser;
    public static String channelName;
    public static String extraConfig;
    public static String flavor;
    public static boolean isBeta;
    public static boolean isDebugBuild;
    /**
     * Set to false in the static block; isPublicRelease reads enabled instead of this flag.
     */
    public static boolean isPublicRelease2;
    /**
     * The store (GP) build, which takes no dex components; this build is not one.
     */
    public static boolean isSafeMode;
    /**
     * Both limits are first set to 50 in the static block, then lowered to 8 by applyLimits.
     */
    public static int maxPoolSize;
    public static int maxThreadCount;
    public static String packageName;
    public static String soDependencyJson;
    private static int versionCode;
    private static String versionName;

    /**
     * versionCode has no setter; after class load it holds 53101, set by applyReleaseDefaults.
     */
    public static int getVersionCode()
    {
        return versionCode;
    }

    public static String getVersionName()
    {
        return versionName;
    }

    /**
     * With the values from class load (enabled true, isBeta false), this returns true.
     */
    public static boolean isPublicRelease()
    {
        return enabled && !isBeta;
    }

    /**
     * Each entry passes, in order, virtualVersion, soName, an empty compatVersion, md5, version,
     * uniqueName and type, where 3 is TYPE_SO_DYNAMIC and 2 is TYPE_SO_BUILD_IN. The list is
     * appended to and never cleared, so calling the method twice adds duplicate entries.
     */
    public static void addSoBuildInfosV7(List<SoBuildInfo> list)
    {
        list.add(new SoBuildInfo("1764215543729", "MinosPnnWrapper", "", "e9eda967819b837f6b327fe5c72af9c5", "0.44.0", "com.valdanor.pinduoduo.v7alibMinosPnnWrapper", 3));
        list.add(new SoBuildInfo("1768713972791", "dyncommon", "", "83b77d8c739b341b8d8f23815dbd84d1", "4.35.0", "com.valdanor.pinduoduo.v7alibdyncommon", 3));
        list.add(new SoBuildInfo("1743597146669", "minosTask", "", "696a3e0ce39f7a31ba37dd2de200e7d3", "1.45.0", "com.valdanor.pinduoduo.v7alibminosTask", 3));
        list.add(new SoBuildInfo("1743597146670", "minosTaskExt", "", "3fd5f356e9ef22f080595a3e7907e8c4", "0.21.0", "com.valdanor.pinduoduo.v7alibminosTaskExt", 3));
        list.add(new SoBuildInfo("1755001723593", "tronavx", "", "4548b338feab8f81877804558eeafaf0", "1.12.0", "com.valdanor.pinduoduo.v7alibtronavx", 3));
        list.add(new SoBuildInfo("1755007461320", "tronnap", "", "0705e64c9cc7645a3238083327c677ff", "6.42.0", "com.valdanor.pinduoduo.v7alibtronnap", 3));
        list.add(new SoBuildInfo("1766128783423", "phone_ocr", "", "aca30739659f7783aac15d3531c9f156", "1.68.0", "com.valdanor.pinduoduo.v7alibphone_ocr", 2));
        list.add(new SoBuildInfo("1749614226427", "pnn", "", "33ed765f5763552d7338a715b48a6038", "6.78.0", "com.valdanor.pinduoduo.v7alibpnn", 2));
    }

    /**
     * Uses the same eight names as the v7 list, each with its own md5, and uniqueName takes the
     * v64lib prefix. The versions differ for dyncommon (4.38.0 vs 4.35.0), tronavx (0.82.0 vs
     * 1.12.0) and pnn (6.72.0 vs 6.78.0).
     */
    public static void addSoBuildInfosV64(List<SoBuildInfo> list)
    {
        list.add(new SoBuildInfo("1764215543662", "MinosPnnWrapper", "", "d8f5c72874bb8b419a8e7768e2a780d0", "0.44.0", "com.valdanor.pinduoduo.v64libMinosPnnWrapper", 3));
        list.add(new SoBuildInfo("1768713972718", "dyncommon", "", "0fc453550cedbf174fd3371234841bb9", "4.38.0", "com.valdanor.pinduoduo.v64libdyncommon", 3));
        list.add(new SoBuildInfo("1743597146441", "minosTask", "", "e278dcf4d3cc61aa02528959b4ed7cde", "1.45.0", "com.valdanor.pinduoduo.v64libminosTask", 3));
        list.add(new SoBuildInfo("1743597146552", "minosTaskExt", "", "aefeecebb7f5bb5d4bd5a8431ad0180b", "0.21.0", "com.valdanor.pinduoduo.v64libminosTaskExt", 3));
        list.add(new SoBuildInfo("1755001723603", "tronavx", "", "9a986f94a385e6da570f8a5206c66e87", "0.82.0", "com.valdanor.pinduoduo.v64libtronavx", 3));
        list.add(new SoBuildInfo("1755007461313", "tronnap", "", "f38d4491e3a2b464f29d12588364420a", "6.42.0", "com.valdanor.pinduoduo.v64libtronnap", 3));
        list.add(new SoBuildInfo("1766128783423", "phone_ocr", "", "1b2873ccad534529575e51a7405bfe1d", "1.68.0", "com.valdanor.pinduoduo.v64libphone_ocr", 2));
        list.add(new SoBuildInfo("1749614226422", "pnn", "", "78c8135fa0de46120c4c1de6e38889c5", "6.72.0", "com.valdanor.pinduoduo.v64libpnn", 2));
    }

    public static SoBuildInfo findSoBuildInfo(String s)
    {
        return null;
    }

    public static SoBuildInfo findSoBuildInfoByName(String s)
    {
        return null;
    }

    /**
     * Called near the end of the static block, so its values win: packageName goes from
     * "com.valdanor.pinduoduo" to "com.valdanor.station", and soDependencyJson goes to "{}".
     */
    private static void applyReleaseDefaults()
    {
        packageName = "com.valdanor.station";
        buildType = "release";
        gitCommitHash = "e81d02030123992275728abade74d3d797ebeb9f";
        // commitId copies gitCommitHash, so this line must come after that assignment.
        commitId = gitCommitHash;
        isBeta = false;
        isDevBuild = false;
        buildNumber = "00001";
        debugEnabled = false;
        updateChannel = "none";
        buildFlag = 0;
        targetScope = "all";
        versionCode = 53101;
        // The deprecated legacy fields mirror the current version code and name.
        legacyVersionCode = 53101;
        versionName = "5.31.1";
        legacyVersionName = "5.31.1";
        // Replaces the field initializer's value of 27.
        minSdkLevel = 30;
        buildTimestamp = 1793344242079L;
        soDependencyJson = "{}";
    }

    /**
     * Runs last in the static block, after applyReleaseDefaults.
     */
    private static void applyLimits()
    {
        maxThreadCount = 8;
        maxPoolSize = 8;
    }

    public static boolean enabled;
    /**
     * Java runs static initializers in textual order, so these run before the static block below,
     * and applyReleaseDefaults later overwrites updateChannel, buildNumber, gitCommitHash,
     * targetScope, commitId and minSdkLevel.
     */
    public static String flag = "";
    public static String versionNameAlias = "";
    public static String updateChannel = "";
    public static String buildNumber = "";
    public static String gitCommitHash = "";
    public static String targetScope = "";
    public static String commitId = "";
    public static int minSdkLevel = 27;
    public static String runtimeTag = "";
    public static String configV;
    public static String configW;
    public static String configX;
    public static String configY;
    public static String configZ;
    public static boolean isDevBuild;
    public static boolean debugEnabled;
    public static boolean isCrashReport;
    public static int buildFlag;
    public static boolean isTitanEnabled;
    public static boolean isGrayBuild;
    public static boolean isLiteBuild;
    public static boolean isInternalBuild;
    public static boolean isAutoTestBuild;
    public static boolean isPatchBuild;
    public static boolean isProfiling;
    public static boolean isLocalBuild;
    public static boolean isOffline;
    @Deprecated
    public static int legacyVersionCode;
    @Deprecated
    public static String legacyVersionName;

    static 
    {
        isTitanEnabled = false;
        abiName = "";
        isDebugBuild = false;
        maxThreadCount = 50;
        maxPoolSize = 50;
        channelName = "";
        packageName = "com.valdanor.pinduoduo";
        buildType = "release";
        buildUser = "";
        extraConfig = "";
        flavor = "";
        versionName = "";
        configV = "";
        configW = "";
        configX = "";
        configY = "";
        configZ = "";
        buildHash = "";
        isPublicRelease2 = false;
        buildTimestamp = 1L;
        isBeta = false;
        legacyVersionName = "";
        legacyVersionCode = 0;
        buildBranch = "";
        buildHost = "";
        // This dependency map does not survive class load, because applyReleaseDefaults, called at
        // the end of this block, replaces it with "{}".
        soDependencyJson = "{\"sargeras\":[\"fdk_aac\"],\"almighty_ai_session\":[\"pnn\"],\"aipin_wrapper\":[\"pnn\"],\"soft264_native_encoder\":[\"soft264\"],\"image_search_mobile\":[\"almighty_ai_session\",\"pnn\"],\"face_anti_spoofing\":[\"pnn\"],\"pdd_pnn_plugins\":[\"pnn\"]}";
        enabled = true;
        debugEnabled = false;
        isCrashReport = false;
        runtimeTag = "";
        // These two calls must stay last, or the assignments above would undo their values.
        applyReleaseDefaults();
        applyLimits();
    }
}
