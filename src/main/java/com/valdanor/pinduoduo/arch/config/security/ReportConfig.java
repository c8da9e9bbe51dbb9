/*
 * Holds reporting frequencies and gray-rollout checks for remote config. A delayed background task
 * copies values from RemoteConfig into ConfigInitializer; the frequency getters read those stored
 * ints on first use and cache them in static fields, each guarded by its own AtomicBoolean.
 * Because nothing resets the flags, a value written after a getter has loaded is not seen by that
 * getter for the life of the process. Gray checks hash a prefix and the device id into a bucket
 * from 0 to 99 and compare it with a ratio.
 */
package com.valdanor.pinduoduo.arch.config.security;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupCostUtil;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportConfig {

    private static final AtomicBoolean reportFrequencyLoaded = new AtomicBoolean(false);
    /**
     * The initial 200 matches the default that getReportFrequency uses.
     */
    private static int reportFrequency = 200;
    private static final AtomicBoolean reportConfigFrequencyLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean reportAbFrequencyLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean reportExpFrequencyLoaded = new AtomicBoolean(false);
    private static int reportConfigFrequency = 1;
    private static int reportAbFrequency = 1;
    private static int reportExpFrequency = 1;

    /**
     * 默认是 固定间隔30天
     *
     * @return {int} 时间间隔 天数
     */
    public static int getExpImmediateIntervalDays() {
        // Reads the value stored by refreshExpImmediateIntervalDays rather than RemoteConfig
        // itself, falling back to 30.
        return ConfigInitializer.getInstance().getInt("config.days_interval_for_update_exp_immediate", 30);
    }

    public static boolean isGrayReportLocalFileEmpty() {
        // The config is a ratio string; a value that fails to parse becomes 0, which puts no
        // device in the gray group, while "0.3" admits buckets 0 to 29.
        String conf = RemoteConfig.getInstance().getStringOrDefault("config.gray_report_local_file_empty", "0");
        float grayRatio = NumberUtils2.parseFloat(conf, 0);
        return isInGray(grayRatio, "open_report_local_data_empty");
    }

    public static int getReportFrequency() {
        // Fast path without the lock; a thread that was waiting on the lock loads again and writes
        // the same value.
        if (reportFrequencyLoaded.get()) {
            return reportFrequency;
        }
        synchronized (reportFrequencyLoaded) {
            // 注意SETTING默认值是200 全局默认值是1
            reportFrequency = ConfigInitializer.getInstance().getInt("report_frequency", 200);
            reportFrequencyLoaded.set(true);
        }
        return reportFrequency;
    }

    public static int getReportConfigFrequency() {
        if (reportConfigFrequencyLoaded.get()) {
            return reportConfigFrequency;
        }
        synchronized (reportConfigFrequencyLoaded) {
            reportConfigFrequency = ConfigInitializer.getInstance().getInt("report_config_frequency", 1);
            reportConfigFrequencyLoaded.set(true);
        }
        return reportConfigFrequency;
    }

    public static int getReportAbFrequency() {
        if (reportAbFrequencyLoaded.get()) {
            return reportAbFrequency;
        }
        synchronized (reportAbFrequencyLoaded) {
            reportAbFrequency = ConfigInitializer.getInstance().getInt("report_ab_frequency", 1);
            reportAbFrequencyLoaded.set(true);
        }
        return reportAbFrequency;
    }

    public static int getReportExpFrequency() {
        if (reportExpFrequencyLoaded.get()) {
            return reportExpFrequency;
        }
        synchronized (reportExpFrequencyLoaded) {
            reportExpFrequency = ConfigInitializer.getInstance().getInt("report_exp_frequency", 1);
            reportExpFrequencyLoaded.set(true);
        }
        return reportExpFrequency;
    }

    public static boolean isAbtestSystemCallOpen() {
        String conf = RemoteConfig.getInstance().getStringOrDefault("config.open_abtest_use_system_call_7010", "0");
        float grayRatio = NumberUtils2.parseFloat(conf, 0);
        // An empty prefix makes the bucket depend only on the device id, so every check that uses
        // "" places a device in the same bucket.
        return isInGray(grayRatio, "");
    }

    public static void scheduleGrayInit() {
        // Runs GrayInitTask once, 10 000 ms after this call, on the BS thread pool.
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#setDelayGray", new GrayInitTask(), 10000, TimeUnit.MILLISECONDS);
    }

    public static class GrayInitTask implements Runnable {

        @Override
        public void run() {
            // The stored settings are refreshed first; the migrate report and the pure AB refresh
            // then each apply their own process and switch checks.
            ReportConfig.refreshReportFrequencies();
            ReportConfig.refreshExpImmediateIntervalDays();
            MonitorMigrateAbTask.runMigrateReport();
            PureAbRefreshTask.refreshIfEnabled();
        }
    }

    private static void refreshReportFrequencies() {
        String tmpValue = RemoteConfig.getInstance().getStringOrDefault("config.mmkv_error_report_frequency", "200");
        int tmpFreq = NumberUtils2.parseInt(tmpValue);
        // A parsed 0 falls back to 200; the other three frequencies are stored as parsed, 0
        // included.
        tmpFreq = tmpFreq == 0 ? 200 : tmpFreq;
        ConfigInitializer.getInstance().putInt("report_frequency", tmpFreq);

        tmpValue = RemoteConfig.getInstance().getStringOrDefault("config.report_config_frequency", "1");
        tmpFreq = NumberUtils2.parseInt(tmpValue);
        ConfigInitializer.getInstance().putInt("report_config_frequency", tmpFreq);

        tmpValue = RemoteConfig.getInstance().getStringOrDefault("config.report_ab_frequency", "1");
        tmpFreq = NumberUtils2.parseInt(tmpValue);
        ConfigInitializer.getInstance().putInt("report_ab_frequency", tmpFreq);

        tmpValue = RemoteConfig.getInstance().getStringOrDefault("config.report_exp_frequency", "1");
        tmpFreq = NumberUtils2.parseInt(tmpValue);
        ConfigInitializer.getInstance().putInt("report_exp_frequency", tmpFreq);
    }

    private static void refreshExpImmediateIntervalDays() {
        // update days interval for updateExpImmediate
        String outdatedDaysStr = RemoteConfig.getInstance().getStringOrDefault("config.days_interval_for_update_exp_immediate", "30");
        // Falls back to 30 when ConfigUtils.parseInt cannot use the string.
        int outdatedDays = ConfigUtils.parseInt(outdatedDaysStr, 30);
        ConfigInitializer.getInstance().putInt("config.days_interval_for_update_exp_immediate", outdatedDays);
    }

    private static boolean isInGray(float ratio, String keyPrefix) {
        String imei = Foundation.getInstance().getAppTools().getDeviceId();
        String md5Source = keyPrefix + imei;
        String md5Key = StartupCostUtil.md5Hex(md5Source).toUpperCase();
        // Java's % keeps the dividend's sign, so a hash of -37 gives -37, which the next step
        // shifts to 63, keeping every bucket within 0 to 99.
        int bucket = NullSafeOps.safeStringHashCode(md5Key) % 100;
        if (bucket < 0) {
            bucket += 100;
        }
        Logger.i("PinRC.GrayUtils", "isInGray bucket: " + bucket + " gray: " + ratio);
        // A ratio of 0.25 admits buckets 0 to 24, a quarter of the 100; a ratio of 1 or more
        // admits all of them, and 0 or less admits none.
        return bucket < (ratio * 100);
    }
}
