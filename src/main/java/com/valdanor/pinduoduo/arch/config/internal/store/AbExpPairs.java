/*
 * Supplies the list of AB tracking configs parsed from the JSON array at remote config key
 * "ab_center.new_report_config". getConfigs returns the cached list when it is non-empty and
 * otherwise falls into the synchronized loadConfigs. That method parses the current value; after
 * the first parse that does not throw, it registers one change listener that re-parses each new
 * value into the same field. Each parse measures wall, process CPU and thread time and hands them
 * to a delayed report. The nested ExpItem and ExpItemWrapper are JSON models for single experiment
 * items.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.mobile.pddjson.PddJsonParser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 从rc获取实验配置数据，取出CMT和PMM对应的数据
 *
 */
public class AbExpPairs {

    /**
     * Set only after the listener is registered, inside the synchronized loadConfigs. Later loads
     * therefore never add a second listener.
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Each parse replaces this reference with the parser's result instead of filling the list.
     * loadConfigs swaps a null result for a new empty list.
     */
    private List<AbExpTrackConfigModel> expTrackConfigs =  new CopyOnWriteArrayList<>();

    /**
     * An empty remote value returns the current empty list and registers no listener. Every later
     * getConfigs call therefore reads the remote value again until it is non-empty.
     */
    private synchronized List<AbExpTrackConfigModel> loadConfigs() {
        if (expTrackConfigs != null && !expTrackConfigs.isEmpty()) {
            return expTrackConfigs;
        }
        String expTrackDatas = RemoteConfig.getInstance().getStringOrDefault("ab_center.new_report_config", "");
        if (TextUtils.isEmpty(expTrackDatas)) {
            Logger.w("PinRC.ABExpPairs", "parseAbExpTrackNewConfig expTrackDatas is empty");
            return expTrackConfigs;
        }
        try {
            parseConfig(expTrackDatas);
            // The listener registered here runs parseConfig outside this lock. A null new value is
            // ignored, so the old list stays in place.
            if (!loaded.get()) {
                RemoteConfig.getInstance().getBooleanAndListen("ab_center.new_report_config", false, new ConfigChangeListener() {
                    @Override
                    public void onConfigChange(String key, String prev, String current) {
                        if(current != null) {
                            parseConfig(current);
                        }
                    }
                });

                loaded.set(true);
            }
            if (expTrackConfigs == null) {
                expTrackConfigs = new CopyOnWriteArrayList<>();
            }
        } catch (Exception e) {
            Logger.e("PinRC.ABExpPairs", "parseAbExpTrackNewConfig exception", e);
        }
        return expTrackConfigs;
    }

    /**
     * The three clocks are read before parsing and subtracted after it. For example, a wall start
     * of 1000 ms and an end of 1012 ms report a costTime of 12.
     */
    private void parseConfig(String configs) {
        String type = "";
        long startTime = System.currentTimeMillis();
        long cpuStartTime = Process.getElapsedCpuTime();
        long threadTimeStart = SystemClock.currentThreadTimeMillis();
        expTrackConfigs = PddJsonParser.fromJsonList(configs, AbExpTrackConfigModel.class);
        Logger.i("PinRC.ABExpPairs", "realParseAbExpTrackNewConfig, type = " + type);
        long costTime = System.currentTimeMillis() - startTime;
        long cpuCost = Process.getElapsedCpuTime() - cpuStartTime;
        long threadTimeEnd = SystemClock.currentThreadTimeMillis() - threadTimeStart;
        HashMap<String, String> strMap = new HashMap<>();
        NullSafeOps.safeMapPut(strMap, "type", type);
        HashMap<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeMapPut(longMap, "costTime", costTime);
        NullSafeOps.safeMapPut(longMap, "cpuCostTime", cpuCost);
        NullSafeOps.safeMapPut(longMap, "threadCostTime", threadTimeEnd);
        ReportUtils.delayReport(10465L, strMap, null, longMap);
    }

    /**
     * Skips the lock when the cached list is non-empty. Only an empty list pays for the
     * synchronized load.
     */
    public List<AbExpTrackConfigModel> getConfigs() {
        if (expTrackConfigs != null && !expTrackConfigs.isEmpty()) {
            return expTrackConfigs;
        }
        return loadConfigs();
    }

    /**
     * JSON model of one experiment item, keyed by the short names below. ExpItemAdapter fills it
     * field by field.
     */
    public static class ExpItem {
        /**
         * 实验配置的key
         */
        @SerializedName("k")
        public String key;

        /**
         * 实验配置的值
         */
        @SerializedName("v")
        public String value;

        /**
         * 实验配置的标签
         */
        @SerializedName("t")
        public String tag;

        /**
         * 是否删除此实验配置
         */
        @SerializedName("d")
        public boolean delete;

        /**
         * 实验配置的策略
         */
        @SerializedName("s")
        public int strategy;

        @SerializedName("vd")
        public String valueDigest;

        /**
         * value是否加密
         */
        @SerializedName("e")
        public int encrypt;

        /**
         * 实验版本限制
         */
        @SerializedName("a")
        public String versionLimit;

        @SerializedName("di")
        public String dimension;

        @SerializedName("rd")
        public boolean hasRead;

        @SerializedName("rt")
        public boolean hasReport;

        @Override
        public String toString() {
            return "ABExpItem{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    ", tag='" + tag + '\'' +
                    ", delete=" + delete +
                    ", strategy=" + strategy +
                    ", valueDigest='" + valueDigest + '\'' +
                    ", encrypt=" + encrypt +
                    ", versionLimit='" + versionLimit + '\'' +
                    ", dimension='" + dimension + '\'' +
                    ", hasRead=" + hasRead +
                    ", hasReport=" + hasReport +
                    '}';
        }
    }

    /**
     * Kind is 1 when the wrapper holds an item and 2 when it holds a key list. The no-argument
     * constructor leaves kind at 0 for a JSON reader to set from "a".
     */
    public static class ExpItemWrapper {
        @SerializedName("c")
        public ExpItem item;

        @SerializedName("a")
        public int kind;

        @SerializedName("b")
        public List<String> keys;

        ExpItemWrapper() {
        }

        ExpItemWrapper(ExpItem item) {
            this.item = item;
            this.kind = 1;
        }

        ExpItemWrapper(List<String> keys) {
            this.keys = keys;
            this.kind = 2;
        }

        /**
         * Same as the item constructor, so the result always has kind 1.
         */
        static ExpItemWrapper wrap(final ExpItem item) {
            return new ExpItemWrapper(item);
        }

        /**
         * Prints only the wrapped item, not kind or keys.
         */
        @Override
        public String toString() {
            return "ABExpItemWrapper{" +
                    "abExpItem=" + item +
                    '}';
        }
    }
}
