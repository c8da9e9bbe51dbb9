/*
 * Samples configuration value reads and reports each sampled key at most once per reporter
 * instance as a stats event. Three fixed instances differ by kind, sampling threshold, event id
 * and their own set of already reported keys, and callers pick one through the static getters.
 * Each report call rolls against the threshold on the calling thread and records whether that
 * thread is the main thread. It then posts a task with a random delay to a shared handler. The
 * duplicate check, tag building and the provider's onStatsReport call all happen inside that task.
 */
package com.valdanor.pinduoduo.arch.config.internal.f;

import android.os.Looper;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigManager;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.internal.util.MapBuilder;
import com.valdanor.pinduoduo.arch.config.model.FullValue;
import com.valdanor.pinduoduo.arch.config.security.ReportConfig;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 获取配置上报工具
 */
public class ConfigGetReporter {

    /**
     * Kind 0: buildVersionTags returns an empty map for it, and buildValueTags never adds the raw
     * value.
     */
    private static final ConfigGetReporter defaultReporter = new ConfigGetReporter(0, new Random(),
            ReportConfig.getReportConfigFrequency(), 91113L, new HashSet<String>());

    /**
     * Kind 1 is the only kind whose reports carry the raw value, with RemoteConfig's last update
     * time as the version tag.
     */
    private static final ConfigGetReporter secondaryReporter = new ConfigGetReporter(1, new Random(),
            ReportConfig.getReportAbFrequency(), 91112L, new HashSet<String>());

    /**
     * Kind 2 uses RemoteConfig's load time as the version tag and leaves the value itself out.
     */
    private static final ConfigGetReporter localReporter = new ConfigGetReporter(2, new Random(),
            ReportConfig.getReportExpFrequency(), 91114L, new HashSet<String>());

    /**
     * Controls which tags buildVersionTags and buildValueTags add; only 1 and 2 change the output.
     */
    private final int kind;

    private final Random random;

    /**
     * Counted out of 10000: a call is kept when random.nextInt(10000) is below it. A threshold of
     * 100 keeps about 1% of calls, 0 drops all of them, and 10000 or more keeps every call.
     */
    private final int sampleThreshold;

    /**
     * Event id that reportGetValue passes to onStatsReport.
     */
    private final long reportId;

    /**
     * Keys already reported by this instance. The set only grows. Both report methods check and
     * fill the same set, so a key reported through one method is skipped by the other.
     */
    private final Set<String> reportedKeys;

    private ConfigGetReporter(int kind, Random random, int sampleThreshold, long reportId, Set<String> reportedKeys) {
        this.kind = kind;
        this.random = random;
        this.sampleThreshold = sampleThreshold;
        this.reportId = reportId;
        this.reportedKeys = reportedKeys;
    }

    public static ConfigGetReporter getSecondaryReporter() {
        return secondaryReporter;
    }

    public static ConfigGetReporter getDefaultReporter() {
        return defaultReporter;
    }

    public static ConfigGetReporter getLocalReporter() {
        return localReporter;
    }

    /**
     * Built anew inside each delayed task, so the version reflects RemoteConfig's state when the
     * task runs, not when the value was read.
     */
    private Map<String, String> buildVersionTags() {
        Map<String, String> strMap = new HashMap<>();
        if (kind == 1) {
            NullSafeOps.safeMapPut(strMap, "version", "" + RemoteConfig.getInstance().getLastUpdateTime());
        } else if (kind == 2) {
            NullSafeOps.safeMapPut(strMap, "version", "" + RemoteConfig.getInstance().getLoadTime());
        }
        return strMap;
    }

    /**
     * isDefault wins over isBuildin: true/true gives "default", false/true gives "buildin", and
     * false/false gives "local".
     */
    private Map<String, String> buildValueTags(String key, String value, boolean isDefault, boolean isBuildin, boolean isMainThread) {
        Map<String, String> tagMap = MapBuilder.of("keyName", key)
                .put("mainThread", String.valueOf(isMainThread))
                .getMap();

        if (value != null && kind == 1) {
            NullSafeOps.safeMapPut(tagMap, "value", value);
        }

        if (isDefault) {
            NullSafeOps.safeMapPut(tagMap, "valueType", "default");
        } else if (isBuildin) {
            NullSafeOps.safeMapPut(tagMap, "valueType", "buildin");
        } else {
            NullSafeOps.safeMapPut(tagMap, "valueType", "local");
        }
        return tagMap;
    }

    /**
     * 上报获取AB / Exp信息的总量
     *
     * @param key 对应的key
     * @param value 对应的值
     * @param isDefault 是否使用默认值
     * @param isBuildin 是否为内置值
     */
    public void reportGetValue(final String key, final String value, final boolean isDefault, final boolean isBuildin) {
        // 按采样率决定是否上报
        if (random.nextInt(10000) >= sampleThreshold) {
            // Unsampled calls return here and post nothing.
            return;
        }

        // Captured before posting because the task runs on the handler's thread. A thread without
        // a Looper gets null here and counts as not main.
        final boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
        // nextInt(8000) yields 0 to 7999, so the delay spans 2000 to 9999 ms.
        final int delayMillis = random.nextInt(8000)
                + 2000;
        HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("RemoteConfig#reportGetValue", new Runnable() {

            @Override
            public void run() {
                // The duplicate check runs inside the task. Several sampled calls for the same key
                // may each post a task, but only the first task to run reports. A null key never
                // reports.
                if (key == null || reportedKeys.contains(key)) {
                    return;
                }
                reportedKeys.add(key);

                Map<String, String> strMap = buildVersionTags();
                Map<String, String> tagMap = buildValueTags(key, value, isDefault, isBuildin, isMainThread);
                String valueCopy = value;
                // A null value and an empty value both give a valueLength of 0.
                Map<String, Long> longMap = MapBuilder.of("valueLength", valueCopy == null ? 0L : (long) NullSafeOps.safeStringLength(valueCopy))
                        .getMap();
                Logger.d("PinRC.ReportGetValue", "reportGetValue strMap: %s, tagMap: %s, longMap: %s",
                        strMap, tagMap, longMap);
                RemoteConfig.getProvider()
                        .onStatsReport(reportId, tagMap, strMap, longMap);
            }
        }, delayMillis);
    }

    /**
     * 上报Config信息的总量
     *
     * @param key 对应的key
     * @param fullValue 对应解析过后的fullValue
     * @param value 对应的值
     * @param version 对应的version
     */
    public void reportGetConfig(final String key, final FullValue fullValue, final String value, final String version) {
        // 按采样率决定是否上报
        if (random.nextInt(10000) >= sampleThreshold) {
            // Same sampling roll as reportGetValue, drawn from this instance's Random.
            return;
        }

        final boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
        // Same 2000 to 9999 ms delay window as reportGetValue.
        final int delayMillis = random.nextInt(8000)
                + 2000;
        HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("RemoteConfig#reportGetConfig", new Runnable() {

            @Override
            public void run() {
                // Checks the set shared with reportGetValue, so a key already reported there is
                // skipped here.
                if (key == null || reportedKeys.contains(key)) {
                    return;
                }
                reportedKeys.add(key);

                Map<String, String> tagMap = MapBuilder.of("keyName", key)
                        .put("mainThread", String.valueOf(isMainThread))
                        .getMap();
                String versionCopy = version;
                // A null version falls back to the app id. Device id and session id are read when
                // the task runs, not when the config was fetched.
                Map<String, String> strMap = MapBuilder.of("version", versionCopy == null ? ConfigManager.getInstance().getAppId() : versionCopy)
                        .put("backupCvv", ConfigManager.getInstance().getDeviceId())
                        .put("deployVersion", ConfigManager.getInstance().getSessionId())
                        .getMap();
                final Map<String, Long> longMap = new HashMap<>();

                // Without a FullValue the entry is tagged "default", and the length is taken from
                // the value argument.
                if (fullValue == null) {
                    NullSafeOps.safeMapPut(tagMap, "valueType", "default");
                    String valueCopy = value;
                    NullSafeOps.safeMapPut(longMap, "valueLength", valueCopy == null ? 0L : (long) NullSafeOps.safeStringLength(valueCopy));
                } else {
                    // A backup entry counts as "buildin" and anything else as "local". The length
                    // comes from resolveValue, not from the value argument.
                    NullSafeOps.safeMapPut(tagMap, "valueType", fullValue.isBackup() ? "buildin" : "local");
                    String valueCopy = fullValue.resolveValue();
                    NullSafeOps.safeMapPut(longMap, "valueLength", valueCopy == null ? 0L : (long) NullSafeOps.safeStringLength(valueCopy));

                    // A version mismatch adds a separate error report and an error log. The stats
                    // event below is still sent.
                    if (!fullValue.isVersionMatched()) {
                        Map<String, String> errorTags = MapBuilder.of("keyName", key)
                                .put("fullValue", fullValue.toString())
                                .put("fullValue_defValue", fullValue.getDefaultValue())
                                .put("fullValue_versionLimit", fullValue.getVersionLimit())
                                .getMap();
                        ErrorReporter.reportCodeWithMap(FailureType.ConfigNotMeetAppVersion.code,
                                "config not meet app version", errorTags);
                        Logger.e("PinRC.ReportGetValue", "get config not meet app version, key: %s, fullValue is %s", key, fullValue);
                    }
                }

                Logger.d("PinRC.ReportGetValue", "reportGetConfig strMap: %s, tagMap: %s, longMap: %s",
                        strMap, tagMap, longMap);
                // The event id here is the literal 91113L for every instance, the value
                // defaultReporter holds, rather than this instance's reportId.
                RemoteConfig.getProvider()
                        .onStatsReport(91113L, tagMap, strMap, longMap);
            }
        }, delayMillis);
    }
}
