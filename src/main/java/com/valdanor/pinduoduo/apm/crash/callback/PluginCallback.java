/*
 * Lets the host app configure and extend crash and ANR reporting; each method has a default, so a
 * host overrides only what it needs. Most methods are switches or limits, and most switches
 * default to off, while isReportEnabled, isCrashEnabled, shouldClearLargeFields and getRegion
 * default to on. Some defaults do real work: onReportFailed schedules the report process to end,
 * reportStartUp records a throttled startup event whose last time is kept in shared preferences,
 * reportEvent forwards a metrics record, and startForeground puts a report service in the
 * foreground. getFrequentUploadInterval and getMaxUploadCountOneDay fall back to getDelayMillis
 * and getRetryLimit, so overriding those two also moves the upload limits.
 */
package com.valdanor.pinduoduo.apm.crash.callback;

import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.anr.cause.AnrCauseConfig;
import com.valdanor.pinduoduo.apm.anr.cause.parser.MsgLogCauseParser;
import com.valdanor.pinduoduo.apm.anr.cause.parser.PendingMessageCauseParser;
import com.valdanor.pinduoduo.apm.anr.cause.parser.ThreadStackCauseParser;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.api.StorageHelper;
import com.valdanor.pinduoduo.apm.common.upload.ReportParams;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.processexit.ProcessExitConfig;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.util.LinkedHashMap;
import java.util.Map;

public interface PluginCallback {

    /**
     * The four string getters from here default to an empty string, not null.
     */
    default String getCrashTag() {
        return "";
    }

    default String getProcessName() {
        return "";
    }

    default String getVersionName() {
        return "";
    }

    default String getChannel() {
        return "";
    }

    default void appendRuntimeInfo(int previousReportCount, LinkedHashMap<String, String> crashTagSection, LinkedHashMap<String, String> crashSection) {
    }

    /**
     * The default returns null rather than an empty map.
     */
    default Map<String, String> getCustomInfo(int previousReportCount) {
        return null;
    }

    default void appendCustomInfo(LinkedHashMap<String, String> crashTagSection, LinkedHashMap<String, String> apmSection) {
    }

    default boolean isReportEnabled() {
        return true;
    }

    default boolean isCrashEnabled() {
        return true;
    }

    /**
     * ANR capture is off by default even though crash capture through isCrashEnabled is on.
     */
    default boolean isAnrEnabled() {
        return false;
    }

    default boolean isProcessWhitelisted(String processName) {
        return false;
    }

    default boolean isDebugMode() {
        return false;
    }

    /**
     * The default is 12000 ms, that is 12 seconds; unlike getTimeoutSeconds this one is in
     * milliseconds.
     */
    default long getReportTimeoutMillis() {
        return 12000L;
    }

    default boolean isNativeCrashEnabled() {
        return false;
    }

    default boolean isJavaCrashEnabled() {
        return false;
    }

    default boolean isLowMemoryEnabled() {
        return false;
    }

    default boolean isOomEnabled() {
        return false;
    }

    default boolean isMainThreadBlockEnabled() {
        return false;
    }

    default boolean isThreadLeakEnabled() {
        return false;
    }

    default boolean isFdLeakEnabled() {
        return false;
    }

    default boolean isStackTraceEnabled() {
        return false;
    }

    default boolean isAsyncReportEnabled() {
        return false;
    }

    default boolean isUploadOnWifiOnly() {
        return false;
    }

    default boolean isLogEnabled() {
        return false;
    }

    default boolean isCompressEnabled() {
        return false;
    }

    default boolean isSafeModeEnabled() {
        return false;
    }

    default int getMaxReportCount() {
        return 100;
    }

    /**
     * The default is no listener at all: null, not an empty CrashEventListener.
     */
    default CrashEventListener getCrashListener() {
        return null;
    }

    /**
     * Type 4 gets a limit of 3 and every other type 100; for example, getRetryLimit(4) is 3 and
     * getRetryLimit(1) is 100.
     */
    default int getRetryLimit(int reportType) {
        return reportType == 4 ? 3 : 100;
    }

    /**
     * The default adds no delay for any retry count.
     */
    default long getDelayMillis(int retryCount) {
        return 0L;
    }

    default long getStartUpIntervalSeconds() {
        return 0L;
    }

    default long getTimeoutSeconds() {
        return 30L;
    }

    default void onReportFinished(boolean success, boolean hasData) {
    }

    default boolean shouldSkipReport(ExceptionBean exceptionBean) {
        return false;
    }

    /**
     * The default only writes a debug line and does nothing with the context or intent.
     */
    default void onBackgroundReport(Context context, Intent intent) {
        Log2.debug("Papm.Crash.Plugin.Callback", "un-implement background crash report method!");
    }

    /**
     * Waits 5000 ms on the work thread, then logs and passes Runtime.getRuntime() with status 0 to
     * SensitiveApiGuard.exitRuntime.
     */
    default void onReportFailed(Service service) {
        WorkThreadManager.getInstance().postDelayedTask(new Runnable() {
            @Override
            public void run() {
                Log2.debug("Papm.Crash.Plugin.Callback", "report not succeed, exit report process!");
                SensitiveApiGuard.exitRuntime(Runtime.getRuntime(), 0);
            }
        }, 5000L);
    }

    default void onCrashPrepared() {
    }

    default boolean isDumpEnabled() {
        return false;
    }

    default void onProcessExit(ApplicationExitInfo exitInfo) {
    }

    default boolean isBackgroundReportEnabled() {
        return false;
    }

    default boolean isExitReportEnabled() {
        return false;
    }

    default ProcessExitConfig getProcessExitHandler() {
        return null;
    }

    /**
     * Throttles in seconds: the last report time in seconds is kept in shared preferences under
     * lastStartUpReportTime and read as 0 when absent.
     */
    default void reportStartUp(String tag, boolean reportSensitiveInfo) {
        ApmConfig config = PapmContext.getInstance().getConfig();

        long lastReportTime = PapmContext.getInstance().getSharedPrefs().getLong("lastStartUpReportTime", 0L);

        // For example, with the last report at 1000 s, now at 1030 s and an interval of 60 s, 30 <
        // 60, so nothing is recorded; with the default interval of 0 this returns only if the
        // clock reads earlier than the saved time.
        if ((config.getCurrentTimeMillis() / 1000 - lastReportTime) < getStartUpIntervalSeconds()) {
            Log2.debug("Papm.Crash.Plugin.Callback", "startUp report too frequent, return.");
            return;
        }

        Map<String, String> reportData = ReportParams.createDataMap();

        Map<String, String> reportTags = ReportParams.createTagMap();

        String launchType = tag;

        // The same launch type goes into the data map as launch_type and into the tag map as
        // t_launch_type.
        NullSafeOps.safeMapPut(reportData, "launch_type", launchType);

        NullSafeOps.safeMapPut(reportTags, "t_launch_type", launchType);

        // Records under group 10332 with null for the fourth map, passing reportSensitiveInfo
        // through unchanged.
        config.onRecord(10332L, reportTags, reportData, null, reportSensitiveInfo);

        Log2.debug("Papm.Crash.Plugin.Callback", "reportUsageInfo");

        // The time is saved only after onRecord returns, so if onRecord throws, the old time stays
        // and the next call is not throttled by this one; apply() writes in the background.
        PapmContext.getInstance().getSharedPrefs().edit().putLong("lastStartUpReportTime", config.getCurrentTimeMillis() / 1000).apply();
    }

    default void onRuntimeMemoryInfo(MemoryUtils.RuntimeMemoryInfo runtimeMemoryInfo) {
    }

    default boolean isFeatureEnabled() {
        return false;
    }

    default void appendTimingInfo(Map<String, String> crashTagSection, Map<String, Long> apmSection) {
    }

    default StorageHelper getReportConfig() {
        return null;
    }

    default AnrCauseConfig createReportBean() {
        // Unlike its neighbouring getters, which return null, this one builds a fresh
        // AnrCauseConfig on every call.
        return new AnrCauseConfig();
    }

    default MsgLogCauseParser getFilterConfig() {
        return null;
    }

    default PendingMessageCauseParser getUploadConfig() {
        return null;
    }

    default ThreadStackCauseParser isCrashReportDisabledConfig() {
        return null;
    }

    default boolean isCrashReportDisabled() {
        return false;
    }

    /** Shortest time, in ms, between two uploads of reports of this crash type. */
    default long getFrequentUploadInterval(int crashType) {
        // The default passes the crash type to getDelayMillis as its argument, so the interval is
        // 0 ms unless getDelayMillis is overridden.
        return getDelayMillis(crashType);
    }

    /** Most uploads of reports of this crash type in one day. */
    default int getMaxUploadCountOneDay(int crashType) {
        // The default reuses getRetryLimit: 3 for crash type 4 and 100 for any other type.
        return getRetryLimit(crashType);
    }

    default boolean isBuddyReportEnabled() {
        return false;
    }

    default boolean isCheckBroadcastDeliverErrorEnabled() {
        return false;
    }

    /** Sends a metrics record (tags, string data) through the host's tracker. */
    default void reportEvent(long groupId, Map<String, String> tags, Map<String, String> extras) {
        // Calls the host config's onRecord with null for the fourth map and sensitive info turned
        // off.
        PapmContext.getInstance().getConfig().onRecord(groupId, tags, extras, null, false);
    }

    /**
     * Makes the report service a foreground service, as a service started in the foreground
     * must, with a quiet notification on its own channel.
     */
    default void startForeground(Service service) {
        // The manager may be null; the channel step is then skipped, but the builder still names
        // the channel.
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification must name a channel, so the channel is created before the
        // builder that refers to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel("papm_report", "Reports", NotificationManager.IMPORTANCE_MIN));
            }
            builder = new Notification.Builder(service, "papm_report");
        } else {
            builder = new Notification.Builder(service);
        }
        // Uses the app's own icon as the small icon, which a notification needs before it can be
        // shown.
        builder.setSmallIcon(service.getApplicationInfo().icon);
        // Every call uses the same id, so repeated calls replace one notification instead of
        // adding more.
        service.startForeground(0x7a11, builder.build());
    }

    /** Whether an ANR report taken from cache may have its foreground flag corrected. */
    default boolean isRectifyForegroundEnabled() {
        return false;
    }

    default void onForegroundRectified(boolean rawForeground, boolean rectifiedForeground) {
    }

    /** Whether a report the server found too large may be sent again without its big fields. */
    default boolean shouldClearLargeFields() {
        return true;
    }

    /**
     * Whether the core data the capture wrote into an ANR trace ("basicData") may stand in for
     * missing custom data.
     */
    default boolean getRegion() {
        return true;
    }
}
