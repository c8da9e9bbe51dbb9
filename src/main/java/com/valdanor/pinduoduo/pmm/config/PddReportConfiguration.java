/*
 * Holds report tuning values parsed from the config key "pdd_report.report_config" and exposes
 * them through getters with hard-coded fallbacks. registerConfigListener parses the config and
 * subscribes on its first call only; after that, each change to the key re-parses and then
 * notifies the caller. Each getter copies reportConfig into a local, so it works on one snapshot
 * even if a re-parse replaces the field meanwhile. Most getters fall back when nothing is parsed
 * or the value is not positive. The count, interval and init-delay getters fall back only when
 * nothing is parsed, so a parsed 0 is returned as is.
 */
package com.valdanor.pinduoduo.pmm.config;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.pmm.interceptor.PMMInterceptorType;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class PddReportConfiguration {
    private static PddReportConfiguration instance;
    private ReportConfigData reportConfig;
    /**
     * Guards registration, so a callback passed on any later call is never subscribed.
     */
    private boolean listenerRegistered = false;
    private final String TAG = "PddReport.PddReportConfiguration";

    private static class SingletonHolder {
        static PddReportConfiguration INSTANCE = new PddReportConfiguration();
    }

    public static PddReportConfiguration getInstance() {
        if (instance == null) {
            instance = SingletonHolder.INSTANCE;
        }
        return instance;
    }

    public void registerConfigListener(ReportConfigCallback reportConfigCallback) {
        if (!listenerRegistered) {
            // Parses before subscribing so the getters have data before the first change arrives.
            parseReportConfig();
            Configuration.getInstance().registerListener("pdd_report.report_config", new ConfigChangeListener() {
                @Override
                public void onConfigChanged(String key, String oldValue, String newValue) {
                    if (TextUtils.equals(key, "pdd_report.report_config")) {
                        PddReportConfiguration.this.parseReportConfig();
                        // Runs after the re-parse, so the callback already sees the new values.
                        reportConfigCallback.onConfigUpdated();
                    }
                }
            });
            listenerRegistered = true;
        }
    }

    public void parseReportConfig() {
        // This JSON applies only when the key is absent. Any field missing from the parsed JSON
        // stays 0 or null and is handled by the getters.
        String configuration = Configuration.getInstance().getConfiguration("pdd_report.report_config", "{\n    \"report_count\": 15,\n    \"report_interval\": 30,\n    \"init_delay\": 10,\n    \"background_report_count\": 30,\n    \"background_report_interval\": 7200,\n    \"crash_keyword\": \"libcmtreport.so\",\n    \"crash_limit\": 2,\n    \"flush_paths\": [\n        \"/api/pmm/api\",\n        \"/api/pmm/page\",\n        \"/api/pmm/static\",\n        \"/api/pmm/defined\",\n        \"/api/pmm/front_err\",\n        \"/api/cmt/app\"\n    ],\n    \"max_value_length\": 10240,\n    \"background_allow_interval_wifi\": 300,\n    \"background_allow_interval_mobile\": 60,\n    \"storage_size_limit\": 100,\n    \"storage_expires\": 86400,\n    \"interceptor_white_list\": [\n        \"exp\"\n    ]\n}");
        Logger.i(TAG, "parsePddReportConfig, reportConfigStr:" + configuration);
        // If fromJson yields null, every getter returns its hard-coded fallback.
        reportConfig = JSONFormatUtils.fromJson(configuration, ReportConfigData.class);
    }

    public int getReportCount() {
        ReportConfigData reportConfigData = reportConfig;
        // A parsed config that lacks report_count yields 0 here, not 15.
        return reportConfigData != null ? reportConfigData.reportCount : 15;
    }

    public int getReportInterval() {
        ReportConfigData reportConfigData = reportConfig;
        if (reportConfigData != null) {
            return reportConfigData.reportInterval;
        }
        return 30;
    }

    public int getBackgroundReportCount() {
        ReportConfigData reportConfigData = reportConfig;
        if (reportConfigData != null) {
            return reportConfigData.backgroundReportCount;
        }
        // The fallback 15 differs from the built-in JSON value of 30, so it applies only when
        // nothing was parsed.
        return 15;
    }

    public int getBackgroundReportInterval() {
        ReportConfigData reportConfigData = reportConfig;
        if (reportConfigData != null) {
            return reportConfigData.backgroundReportInterval;
        }
        // The fallback 120 differs from the built-in JSON value of 7200.
        return 120;
    }

    public int getInitDelay() {
        ReportConfigData reportConfigData = reportConfig;
        if (reportConfigData != null) {
            return reportConfigData.initDelay;
        }
        return 10;
    }

    public String getCrashKeyword() {
        ReportConfigData reportConfigData = reportConfig;
        // An empty or missing keyword also falls back.
        return (reportConfigData == null || TextUtils.isEmpty(reportConfigData.crashKeyword)) ? "libcmtreport.so" : reportConfigData.crashKeyword;
    }

    public int getCrashLimit() {
        ReportConfigData reportConfigData = reportConfig;
        return (reportConfigData == null || reportConfigData.crashLimit <= 0) ? 2 : reportConfigData.crashLimit;
    }

    public int getMaxValueLength() {
        ReportConfigData reportConfigData = reportConfig;
        // The fallback is 2048, while the built-in JSON gives 10240.
        return (reportConfigData == null || reportConfigData.maxValueLength <= 0) ? 2048 : reportConfigData.maxValueLength;
    }

    public int getBackgroundAllowIntervalWifi() {
        ReportConfigData reportConfigData = reportConfig;
        // The fallback is 60, while the built-in JSON sets 300 for this field.
        return (reportConfigData == null || reportConfigData.backgroundAllowIntervalWifi <= 0) ? 60 : reportConfigData.backgroundAllowIntervalWifi;
    }

    public int getBackgroundAllowIntervalMobile() {
        ReportConfigData reportConfigData = reportConfig;
        // The fallback is 300, while the built-in JSON sets 60 for this field.
        return (reportConfigData == null || reportConfigData.backgroundAllowIntervalMobile <= 0) ? 300 : reportConfigData.backgroundAllowIntervalMobile;
    }

    public boolean isBackgroundAllowed(String reportId) {
        ReportConfigData reportConfigData = reportConfig;
        // The built-in JSON has no background_allow_white_list, so every id is refused unless
        // remote config supplies one.
        return (reportConfigData == null || reportConfigData.backgroundAllowWhiteList == null || !reportConfigData.backgroundAllowWhiteList.contains(reportId)) ? false : true;
    }

    public int getStorageSizeLimit() {
        ReportConfigData reportConfigData = reportConfig;
        return (reportConfigData == null || reportConfigData.storageSizeLimit <= 0) ? 100 : reportConfigData.storageSizeLimit;
    }

    public int getStorageExpires() {
        ReportConfigData reportConfigData = reportConfig;
        return (reportConfigData == null || reportConfigData.storageExpires <= 0) ? 86400 : reportConfigData.storageExpires;
    }

    public int getCacheReportCount() {
        ReportConfigData reportConfigData = reportConfig;
        // The built-in JSON has no cache_report_count, so 300 is used unless the remote config
        // sets a positive value.
        return (reportConfigData == null || reportConfigData.cacheReportCount <= 0) ? 300 : reportConfigData.cacheReportCount;
    }

    public boolean isInterceptorWhiteListed(PMMInterceptorType pMMInterceptorType) {
        ReportConfigData reportConfigData = reportConfig;
        // Matches on the type's getDesc() string; the built-in JSON lists only "exp".
        return (reportConfigData == null || reportConfigData.interceptorWhiteList == null || !reportConfigData.interceptorWhiteList.contains(pMMInterceptorType.getDesc())) ? false : true;
    }

    public DataDropConfig getDataDropConfig(int i, String str) {
        Map map;
        ReportConfigData reportConfigData = reportConfig;
        // Two-level lookup: the outer key is i as a decimal string (i=3 gives "3") and the inner
        // key is str. Null is returned if either level is missing.
        if (reportConfigData == null || reportConfigData.dataDropConfigs == null || (map = (Map) NullSafeOps.safeMapGet(reportConfigData.dataDropConfigs, String.valueOf(i))) == null) {
            return null;
        }
        return (DataDropConfig) NullSafeOps.safeMapGet(map, str);
    }

    public Pair<Boolean, Integer> checkPeakPeriod() {
        try {
            ReportConfigData reportConfigData = this.reportConfig;
            if (reportConfigData != null && reportConfigData.peakPeriodList != null && !reportConfigData.peakPeriodList.isEmpty()) {
                // Seconds elapsed since midnight in UTC+8.
                long realLocalTimeV2 = ((TimeStamp.getRealLocalTimeV2() + 28800000) % 86400000) / 1000;
                // The first period whose inclusive range contains the current second wins. For
                // example, at 28800 a period of 28000 to 30000 matches.
                for (PeakPeriod peakPeriod : reportConfigData.peakPeriodList) {
                    if (realLocalTimeV2 >= peakPeriod.zeroOfTimeBegin && realLocalTimeV2 <= peakPeriod.zeroOfTimeEnd) {
                        // Draws a delay uniformly from minDelay to maxDelay inclusive. For
                        // example, min 5 and max 8 give nextInt(4) in 0..3, so 5..8. If maxDelay
                        // is below minDelay, the bound is not positive, nextInt throws, and the
                        // catch leads to the default result.
                        int nextInt = new Random().nextInt((peakPeriod.maxDelay - peakPeriod.minDelay) + 1) + peakPeriod.minDelay;
                        return new Pair<>(true, nextInt);
                    }
                }
            }
        } catch (Throwable th) {
            Logger.e(TAG, "isHitPeakPeriod throw: " + NullSafeOps.safeThrowableMessage(th));
        }
        // Returned when no period matches, no list is configured, or anything throws.
        return new Pair<>(false, 10);
    }

    /**
     * Filled by Gson from data_drop_configs entries and returned as is by getDataDropConfig.
     */
    public static class DataDropConfig {
        @SerializedName("drop_begin_version")
        public int dropBeginVersion;
        @SerializedName("drop_end_version")
        public int dropEndVersion;
        @SerializedName("drop_expired_timestamp")
        public int dropExpiredTimestamp;
    }

    public interface ReportConfigCallback {
        void onConfigUpdated();
    }

    /**
     * Gson target for the config JSON. Fields absent from the JSON keep 0 or null.
     */
    static class ReportConfigData {
        @SerializedName("background_allow_interval_mobile")
        int backgroundAllowIntervalMobile;
        @SerializedName("background_allow_interval_wifi")
        int backgroundAllowIntervalWifi;
        @SerializedName("background_allow_white_list")
        List<String> backgroundAllowWhiteList;
        @SerializedName("background_report_count")
        int backgroundReportCount;
        @SerializedName("background_report_interval")
        int backgroundReportInterval;
        @SerializedName("cache_report_count")
        int cacheReportCount;
        @SerializedName("crash_keyword")
        String crashKeyword;
        @SerializedName("crash_limit")
        int crashLimit;
        @SerializedName("data_drop_configs")
        Map<String, Map<String, DataDropConfig>> dataDropConfigs;
        @SerializedName("flush_paths")
        List<String> flushPaths;
        @SerializedName("init_delay")
        int initDelay;
        @SerializedName("interceptor_white_list")
        List<String> interceptorWhiteList;
        @SerializedName("max_value_length")
        int maxValueLength;
        @SerializedName("peak_period_list")
        List<PeakPeriod> peakPeriodList;
        @SerializedName("report_count")
        int reportCount;
        @SerializedName("report_interval")
        int reportInterval;
        @SerializedName("report_internal_version_list")
        List<String> reportInternalVersionList;
        @SerializedName("storage_expires")
        int storageExpires;
        @SerializedName("storage_size_limit")
        int storageSizeLimit;

        ReportConfigData() {
        }
    }

    /**
     * Begin and end are seconds since midnight, compared inclusively; the delay bounds feed the
     * random delay in checkPeakPeriod.
     */
    static class PeakPeriod {
        @SerializedName("max_delay")
        int maxDelay;
        @SerializedName("min_delay")
        int minDelay;
        @SerializedName("zero_of_time_begin")
        long zeroOfTimeBegin;
        @SerializedName("zero_of_time_end")
        long zeroOfTimeEnd;

        PeakPeriod() {
        }
    }
}
