package com.valdanor.pinduoduo.arch.config.util;

import com.melvetor.android.common.build.BuildFlags;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads gray-release switches and report frequencies, caching each frequency after its first read
 * from local storage.
 */
public class GrayUtils {
    private static final String TAG = "Apollo.GrayUtils";
    private static final int DEFAULT_REPORT_FREQUENCY = 200;

    private static final AtomicBoolean hasSetReportFrequency = new AtomicBoolean(false);
    private static int reportFrequency = DEFAULT_REPORT_FREQUENCY;

    private static final AtomicBoolean hasSetConfigReportFrequency = new AtomicBoolean(false);
    private static final AtomicBoolean hasSetAbReportFrequency = new AtomicBoolean(false);
    private static final AtomicBoolean hasSetExpReportFrequency = new AtomicBoolean(false);

    private static int reportConfigFrequency = 1;
    private static int reportAbFrequency = 1;
    private static int reportExpFrequency = 1;
    private static final String OPEN_DEL_USELESS_FILES = "open_del_useless_file";


    /**
     * Double-checked lazy load: the flag is set only after the value is written, so a fast-path
     * reader sees a loaded value. Once loaded, later stored changes are not seen until restart.
     */
    public static int getReportFrequency() {
        if (hasSetReportFrequency.get()) {
            return reportFrequency;
        }

        synchronized (hasSetReportFrequency) {
            reportFrequency = ConfigInitializer.getInstance().getInt("report_frequency", DEFAULT_REPORT_FREQUENCY);
            hasSetReportFrequency.set(true);
        }
        return reportFrequency;
    }

    /**
     * Same lazy caching as getReportFrequency, defaulting to 1 when nothing is stored.
     */
    public static int getReportConfigFrequency() {
        if (hasSetConfigReportFrequency.get()) {
            return reportConfigFrequency;
        }

        synchronized (hasSetConfigReportFrequency) {
            reportConfigFrequency = ConfigInitializer.getInstance().getInt("report_config_frequency", 1);
            hasSetConfigReportFrequency.set(true);
        }
        return reportConfigFrequency;
    }

    public static int getReportAbFrequency() {
        if (hasSetAbReportFrequency.get()) {
            return reportAbFrequency;
        }

        synchronized (hasSetAbReportFrequency) {
            reportAbFrequency = ConfigInitializer.getInstance().getInt("report_ab_frequency", 1);
            hasSetAbReportFrequency.set(true);
        }
        return reportAbFrequency;
    }

    public static int getReportExpFrequency() {
        if (hasSetExpReportFrequency.get()) {
            return reportExpFrequency;
        }

        synchronized (hasSetExpReportFrequency) {
            reportExpFrequency = ConfigInitializer.getInstance().getInt("report_exp_frequency", 1);
            hasSetExpReportFrequency.set(true);
        }
        return reportExpFrequency;
    }

    /**
     * Stores the current gray value now and again on each change, so openOptDelFiles can read it
     * locally without RemoteConfig.
     */
    private static void setOptDelFiles() {
        boolean newValue = RemoteConfig.getInstance().getBooleanConfig(OPEN_DEL_USELESS_FILES, false);
        ConfigInitializer.getInstance().putBoolean(OPEN_DEL_USELESS_FILES, newValue);

        RemoteConfig.staticRegisterExpKeyChangedListener(OPEN_DEL_USELESS_FILES, false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                boolean newValue = RemoteConfig.getInstance().getBooleanConfig(OPEN_DEL_USELESS_FILES, false);
                ConfigInitializer.getInstance().putBoolean(OPEN_DEL_USELESS_FILES, newValue);
            }
        });
    }

    /**
     * Debug builds always enable deletion regardless of the stored flag.
     */
    public static boolean openOptDelFiles() {
        if (BuildFlags.DEBUG) {
            return true;
        }

        return ConfigInitializer.getInstance().getBoolean(OPEN_DEL_USELESS_FILES, false);
    }

    /**
     * Copies control-center values into local storage for the getters above. A parsed 0 falls back
     * to 200 only for the main frequency; the other three store 0 as-is.
     */
    private static void setReportFrequency() {
        int reportFrequency = NumberUtils2.parseInt(ControlCenterHelper.getControlCenter().getReportFrequency());
        if (reportFrequency == 0) {
            reportFrequency = DEFAULT_REPORT_FREQUENCY;
        }
        ConfigInitializer.getInstance().putInt("report_frequency", reportFrequency);

        int reportConfigFrequency = NumberUtils2.parseInt(ControlCenterHelper.getControlCenter().getReportConfigFrequency());
        ConfigInitializer.getInstance().putInt("report_config_frequency", reportConfigFrequency);

        int reportAbFrequency = NumberUtils2.parseInt(ControlCenterHelper.getControlCenter().getReportAbFrequency());
        ConfigInitializer.getInstance().putInt("report_ab_frequency", reportAbFrequency);

        int reportExpFrequency = NumberUtils2.parseInt(ControlCenterHelper.getControlCenter().getReportExpFrequency());
        ConfigInitializer.getInstance().putInt("report_exp_frequency", reportExpFrequency);
    }

    /**
     * Runs the stored-settings refresh on the BS scheduler 10 seconds after the call.
     */
    public static void setDelayGray() {
        ThreadPoolManager.scheduler().schedule(ThreadBiz.BS, "RemoteConfig#setDelayGray",
                new RunnableImpl(), 10 * 1000L, TimeUnit.MILLISECONDS);
    }

    public static class RunnableImpl implements Runnable {

        @Override
        public void run() {
            // Values written here reach the getters only if they have not already cached a value.
            setReportFrequency();
            setOptDelFiles();
        }
    }

    public static boolean openReportLocalDataEmpty() {
        // An unparsable gray value becomes 0, which puts no device in the gray group.
        return isInGray(NumberUtils2.parseFloat(ControlCenterHelper.getControlCenter().getReportLocalDataEmptyGray(), 0f), "open_report_local_data_empty");
    }

    private static boolean isInGray(float gray, String key) {
        // bucket in [0, 100) derived from the key and the device id
        int bucket = (SafeCalls.stringHashCode(Util.md5(key + Foundation.getInstance().getAppTools().getDeviceId()).toUpperCase()) % 100);
        // Java's % keeps the sign of a negative hash, e.g. -37 % 100 = -37, so 100 is added to get
        // 63.
        if (bucket < 0) {
            bucket += 100;
        }

        Logger.log("Apollo.Mutil", "isInGray bucket: " + bucket + " gray: " + gray);

        // gray is a fraction: 0.25 passes buckets 0 to 24, about a quarter of devices. The same
        // key and device always land in the same bucket.
        return bucket < 100 * gray;
    }
}
