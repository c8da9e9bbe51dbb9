package com.valdanor.pinduoduo.apm.common.api;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the host app tells the apm modules: who it is (app id, versions, user, channel), where
 * reports go, and the extra data put into every report. The host implements it once and hands it
 * to {@link PapmContext#init}; every method has a default built from the running app, so a host
 * only overrides what it knows better.
 */
public interface ApmConfig {

    /** Session id of this process run, one per process. */
    String SESSION_ID = UUID.randomUUID().toString().replace("-", "");

    default String getAppId() {
        return "";
    }

    default String getAppKey() {
        return getAppId();
    }

    default String getAppEnv() {
        return isTestEnvironment() ? "test" : "prod";
    }

    default boolean isTestEnvironment() {
        return false;
    }

    /** A release build: the app is not debuggable. */
    default boolean isRelease() {
        Application app = PapmContext.getInstance().getApplication();
        return app == null || (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /** Whether this run was started by an automated test. */
    default boolean isFromAutoTest() {
        return false;
    }

    /** Whether FinalizeWatcher runs its finalize callbacks on the apm worker thread rather than its own. */
    default boolean isFinalizeAsync() {
        return false;
    }

    /** The host's page stack, oldest first, one map of page facts per page. */
    default List<Map<String, String>> getPageStack() {
        return Collections.emptyList();
    }

    /** The app's version name, for example "5.12.0". */
    default String getAppVersion() {
        Application app = PapmContext.getInstance().getApplication();
        if (app == null) {
            return "";
        }
        try {
            String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Throwable t) {
            return "";
        }
    }

    default String getVersion() {
        return getAppVersion();
    }

    /** The version without its dots: "5.12.0" gives "5120". */
    default String getVersionNoDots() {
        String version = getVersion();
        return version == null ? "" : version.replace(".", "");
    }

    default String getDetailVersionCode() {
        Application app = PapmContext.getInstance().getApplication();
        if (app == null) {
            return "";
        }
        try {
            return String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        } catch (Throwable t) {
            return "";
        }
    }

    default String getInternalNo() {
        return getDetailVersionCode();
    }

    default String getUserId() {
        return "";
    }

    default String getUid() {
        return getUserId();
    }

    default String getToken() {
        return "";
    }

    default String getChannel() {
        return "";
    }

    default String getChannelId() {
        return getChannel();
    }

    default String getDeviceBrand() {
        return Build.BRAND;
    }

    default String getModel() {
        return Build.MODEL;
    }

    default String getDeviceModel() {
        return Build.MODEL;
    }

    default String getSessionId() {
        return SESSION_ID;
    }

    default String getSubType() {
        return "";
    }

    default String getTaskName() {
        return "";
    }

    default String getPageName() {
        Map<String, String> pageInfo = getPageInfoMap();
        String page = pageInfo == null ? null : pageInfo.get("lastPageUrl");
        return page == null ? "" : page;
    }

    default String getPageLog() {
        return "";
    }

    default String getUrlPrefix() {
        return getPageLog();
    }

    default String getProcessStartComp() {
        return "";
    }

    /** Wall-clock time of the host, in milliseconds. */
    default long getCurrentTime() {
        return System.currentTimeMillis();
    }

    default long getCurrentTimeMillis() {
        return getCurrentTime();
    }

    /** When this process started, in milliseconds of wall-clock time. */
    default long getStartTime() {
        return PapmContext.getInstance().getProcessStartWallTime();
    }

    /** Headers sent with every report: fixed device facts. */
    default Map<String, String> getCustomHeaders() {
        return new HashMap<>();
    }

    /** Extra data the host adds to every report. */
    default Map<String, String> getCustomData() {
        return new HashMap<>();
    }

    /** The host's description of the page in front. */
    default Map<String, String> getPageInfoMap() {
        return new HashMap<>();
    }

    default Map<String, String> getTags() {
        return new HashMap<>();
    }

    default Map<String, String> getExtraInfo() {
        return new HashMap<>();
    }

    default Map<String, String> getExternalInfo() {
        return new HashMap<>();
    }

    default String getJsonExtra() {
        return "";
    }

    default List<String> getDisabledModules() {
        return Collections.emptyList();
    }

    /** The host's log, which the apm's log lines go to; null keeps android.util.Log. */
    default com.valdanor.pinduoduo.apm.common.ApmLogPrinter getLogPrinter() {
        return null;
    }

    /** Url the crash and ANR reports are posted to. */
    default String getUploadUrl() {
        return "";
    }

    /** The host's "mmr" report endpoint for the given environment; "" when it names none. */
    default String getMmrUrl(boolean isProd) {
        return "";
    }

    /** The galerie signature endpoint for the apm's file uploads; null keeps galerie's own. */
    default SignatureProvider getSignatureProvider() {
        return null;
    }

    default boolean isEnabled() {
        return true;
    }

    default boolean isCrashEnabled() {
        return true;
    }

    default boolean isAnrEnabled() {
        return true;
    }

    default boolean isReportAllowed() {
        return true;
    }

    default boolean isImmediateMode() {
        return false;
    }

    default boolean isGzipEnabled() {
        return true;
    }

    default boolean isFileCleanEnabled() {
        return true;
    }

    default boolean useVersionSoUuid() {
        return false;
    }

    /** Whether native frames of wrong reports go without their libraries' build ids. */
    default boolean shouldSkipSoUuid() {
        return false;
    }

    default boolean isAppStartByUser() {
        return true;
    }

    default boolean isMainProcess() {
        return PapmContext.getInstance().isMainProcess();
    }

    default boolean isSubProcess() {
        return !isMainProcess();
    }

    default boolean isWifi() {
        Application app = PapmContext.getInstance().getApplication();
        if (app == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Runs a shell command, for example "which su", and gives its process. */
    default Process runCommand(String[] cmd, String caller) throws IOException {
        return Runtime.getRuntime().exec(cmd);
    }

    /** A process to run a shell command, for example logcat. */
    default ProcessBuilder createProcessBuilder(Collection<? extends String> cmd, String caller) {
        return new ProcessBuilder(new ArrayList<String>(cmd));
    }

    /**
     * Hands a metrics record (tags, string data, float data) to the host's tracker; isNow asks for
     * it to be sent on the caller's thread.
     */
    default void onRecord(long groupId, Map<String, String> tags, Map<String, String> extras,
                          Map<String, Float> floats, boolean isNow) {
    }

    /** A short text for the log, such as "uid:...". */
    default String describe() {
        String uid = getUserId();
        return TextUtils.isEmpty(uid) ? getAppId() : getAppId() + ":" + uid;
    }
}
