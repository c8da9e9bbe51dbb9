/*
 * Holds rollout switches and reporting frequencies that are copied from remote sources into the
 * local mango store and read back from it. RunnableImpl does the writing, and setDelayGray
 * schedules it 10,000 ms later; it copies control-center and gray values into keys of
 * Initializer.getMangoKv(). Each getter reads its key at most once per process, guarded by its own
 * AtomicBoolean, then serves the cached value. A value written by the runnable is therefore seen
 * only by getters not yet called in this process. isInGray separately places the device in a
 * bucket from 0 to 99 by hashing a salted device id.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.b.e;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.s;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GrayUtils {
    private static final String TAG = "RemoteConfig.GrayUtils";

    /**
     * Each flag is set only after its value field is written and is never reset in this class, so
     * the first read holds for the life of the process.
     */
    private static final AtomicBoolean hasSetMMKVErrorBottom = new AtomicBoolean(false);

    private static final AtomicBoolean hasSetReportFrequency = new AtomicBoolean(false);

    private static final AtomicBoolean hasOpenCacheVersion = new AtomicBoolean(false);

    private static final AtomicBoolean hasOpenOptAnr = new AtomicBoolean(false);

    private static boolean openMMKVErrorBottom = false;

    private static final int DEFAULT_REPORT_FREQUENCY = 200;

    private static int reportFrequency = DEFAULT_REPORT_FREQUENCY;

    public static int getReportFrequency(){
        if (hasSetReportFrequency.get()) {
            return reportFrequency;
        }

        // Threads that miss the fast path each take the lock and read the store again; the flag is
        // not checked a second time inside the block.
        synchronized (hasSetReportFrequency) {
            reportFrequency = Initializer.getMangoKv().getInt("report_frequency", DEFAULT_REPORT_FREQUENCY);
            hasSetReportFrequency.set(true);
        }
        return reportFrequency;
    }

    private static final AtomicBoolean hasSetConfigReportFrequency = new AtomicBoolean(false);
    private final static int DEFAULT_REPORT_CONFIG_FREQUENCY = 1;
    private static int reportConfigFrequency = DEFAULT_REPORT_CONFIG_FREQUENCY;


    public static int getReportConfigFrequency(){
        if (hasSetConfigReportFrequency.get()) {
            return reportConfigFrequency;
        }

        synchronized (hasSetConfigReportFrequency) {
            reportConfigFrequency = Initializer.getMangoKv().getInt("report_config_frequency", DEFAULT_REPORT_CONFIG_FREQUENCY);
            hasSetConfigReportFrequency.set(true);
        }
        return reportConfigFrequency;
    }

    private static final AtomicBoolean hasSetAbReportFrequency = new AtomicBoolean(false);
    private final static int DEFAULT_REPORT_AB_FREQUENCY = 1;
    private static int reportAbFrequency = DEFAULT_REPORT_AB_FREQUENCY;


    public static int getReportAbFrequency(){
        if (hasSetAbReportFrequency.get()) {
            return reportAbFrequency;
        }

        synchronized (hasSetAbReportFrequency) {
            reportAbFrequency = Initializer.getMangoKv().getInt("report_ab_frequency", DEFAULT_REPORT_AB_FREQUENCY);
            hasSetAbReportFrequency.set(true);
        }
        return reportAbFrequency;
    }

    private static final AtomicBoolean hasSetExpReportFrequency = new AtomicBoolean(false);
    private final static int DEFAULT_REPORT_EXP_FREQUENCY = 1;
    private static int reportExpFrequency = DEFAULT_REPORT_EXP_FREQUENCY;


    public static int getReportExpFrequency(){
        if (hasSetExpReportFrequency.get()) {
            return reportExpFrequency;
        }

        synchronized (hasSetExpReportFrequency) {
            reportExpFrequency = Initializer.getMangoKv().getInt("report_exp_frequency", DEFAULT_REPORT_EXP_FREQUENCY);
            hasSetExpReportFrequency.set(true);
        }
        return reportExpFrequency;
    }




    public static boolean openMMKVErrorBottom() {
        if (hasSetMMKVErrorBottom.get()) {
            return openMMKVErrorBottom;
        }

        synchronized (hasSetMMKVErrorBottom) {
            // Defaults to true when the key has never been written, unlike the field's initial
            // false, which the first call replaces.
            openMMKVErrorBottom = Initializer.getMangoKv().getBoolean("mmkv_error_bottom_switch", true);
            hasSetMMKVErrorBottom.set(true);
        }
        return openMMKVErrorBottom;
    }



    private static boolean openCacheVersion;
    public static boolean getCacheSwitch() {
        if (hasOpenCacheVersion.get()) {
            return openCacheVersion;
        }

        synchronized (hasOpenCacheVersion) {
            openCacheVersion = Initializer.getMangoKv().getBoolean("exp_open_cache_version_6280", true);
            hasOpenCacheVersion.set(true);
        }
        return openCacheVersion;
    }




    private static boolean openOptAnr;
    public static boolean openOptANR() {
        if (hasOpenOptAnr.get()) {
            return openOptAnr;
        }

        synchronized (hasOpenOptAnr) {
            // Defaults to false both here and in setOptANR, while the cache version switch
            // defaults to true in both its reader and its writer.
            openOptAnr = Initializer.getMangoKv().getBoolean("exp_open_opt_anr_6490", false);
            hasOpenOptAnr.set(true);
        }
        return openOptAnr;
    }


    private static void setOptANR(){
        boolean openOptAnr = RemoteConfig.instance().getGrayValue("exp_open_opt_anr_6490", false);
        Initializer.getMangoKv().putBoolean("exp_open_opt_anr_6490", openOptAnr);


    }


    private static void setCacheSwitch(){

        boolean openCacheVersion = RemoteConfig.instance().getGrayValue("exp_open_cache_version_6280", true);





        Initializer.getMangoKv().putBoolean("exp_open_cache_version_6280", openCacheVersion);
    }

    private static void setMMKVErrorBottomSwitch() {
        boolean openMMKVErrorBottom = ControlCenterHelper.getControlCenter().openMMKVErrorBottom();





        Initializer.getMangoKv().putBoolean("mmkv_error_bottom_switch", openMMKVErrorBottom);
    }

    private static void setReportFrequency() {


        // Only the general frequency maps 0 to 200; the config, ab and exp frequencies below are
        // stored as given, including 0.
        int reportFrequency = e.a(ControlCenterHelper.getControlCenter().getReportFrequency());
        reportFrequency = reportFrequency == 0 ? 200 : reportFrequency;
        Initializer.getMangoKv().putInt("report_frequency", reportFrequency);

        int reportConfigFrequency = e.a(ControlCenterHelper.getControlCenter().getReportConfigFrequency());
        Initializer.getMangoKv().putInt("report_config_frequency", reportConfigFrequency);


        int reportAbFrequency = e.a(ControlCenterHelper.getControlCenter().getReportAbFrequency());
        Initializer.getMangoKv().putInt("report_ab_frequency", reportAbFrequency);

        int reportExpFrequency = e.a(ControlCenterHelper.getControlCenter().getReportExpFrequency());
        Initializer.getMangoKv().putInt("report_exp_frequency", reportExpFrequency);
    }

    public static void setDelayGray() {
        // Each call schedules a new RunnableImpl with a 10 * 1000 ms delay, and repeat calls
        // rewrite the same keys.
        s.c().a(ThreadBiz.BS, "RemoteConfig#setDelayGray", new RunnableImpl(), 10 * 1000, TimeUnit.MILLISECONDS);
    }

    public static class RunnableImpl implements Runnable {
        @Override
        public void run() {
            // Each writer reads its own remote source and overwrites its own keys, and none reads
            // what another writes.
            setMMKVErrorBottomSwitch();
            setReportFrequency();
            setCacheSwitch();

            setOptANR();
        }
    }

    public static boolean openReportLocalDataEmpty() {
        // The ratio comes from the control center and is passed through e.a together with 0.0f; a
        // ratio of 0 puts no device in gray, since no bucket is below 0.
        return isInGray(e.a(ControlCenterHelper.getControlCenter().getReportLocalDataEmptyGray(),
                0.0f),
                "open_report_local_data_empty");
    }

    private static boolean isInGray(float ration, String prefix) {
        // Salting the device id with the prefix gives each feature its own bucket for the same
        // device, so being in one rollout says nothing about another.
        String deviceCode = Util.md5(prefix + Foundation.instance().appTools().deviceId()).toUpperCase();
        int bucket = com.valdanor.pinduoduo.aop_defensor.SafeCalls.stringHashCode(deviceCode) % 100;
        // Java's % keeps the sign of the dividend, so a hash remainder of −37 becomes 63, keeping
        // buckets within 0–99.
        if (bucket < 0) {
            bucket += 100;
        }
        b_2.c("RemoteConfig.Mutil", "isInGray bucket: " + bucket + " gray: " + ration);
        // A ratio of 0.25 admits buckets 0–24, a quarter of devices; a ratio of 1.0 admits all
        // 100.
        return bucket < 100.0f * ration;
    }
}
