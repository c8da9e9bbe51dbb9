/*
 * Samples reads of config, AB and experiment values and reports each sampled key at most once per
 * process. There are three singletons, one per kind, and each holds a sampling rate read when the
 * class loads, a Random, and a synchronized set of keys already sent. report and reportGetConfig
 * roll the sample on the calling thread, then hand a delayed task to a background pool. That task
 * checks the key set, builds string, tag and Long maps, and sends them through the remote config
 * provider.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ConfigManager;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.util.GrayUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ReportGetValue {
    private static final String TAG = "Apollo.ReportGetValue";

    private static final long CONFIG_GET_VALUE_GROUP_ID = 70109;
    private static final long AB_GET_VALUE_GROUP_ID = 70108;
    private static final long EXP_GET_VALUE_GROUP_ID = 70110 ;
    private static final int REPORT_TYPE_CONFIG = 0;
    private static final int REPORT_TYPE_AB = 1;
    private static final int REPORT_TYPE_EXP = 2;
    /**
     * Sampling denominator. A frequency f gives a chance of f in 10000, so the default 1 reports
     * about one read in 10000, and 10000 reports every read.
     */
    private static final int DEFAULT_BUCKET_TOTALLY = 10000;

    public static final String KEY_REPORT_CONFIG_FREQUENCY = "report_config_frequency";        //[0，10000]
    public static final String KEY_REPORT_AB_FREQUENCY = "report_ab_frequency";                //[0，10000]
    public static final String KEY_REPORT_EXP_FREQUENCY = "report_exp_frequency";              //[0,10000]

    public static final int DEFAULT_CONFIG_FREQUENCY = 1;
    public static final int DEFAULT_AB_FREQUENCY = 1;
    public static final int DEFAULT_EXP_FREQUENCY = 1;


    //以下为 上报 params 的 key
    private static final String KEY_NAME = "keyName";
    private static final String VALUE = "value";

    private static final String VALUE_DEFAULT = "default";
    private static final String VALUE_BUILDIN = "buildin";
    private static final String VALUE_LOCAL = "local";
    private static final String VALUE_TYPE = "valueType";
    private static final String VALUE_CV = "version";

    private static final String VALUE_BACKUP_CVV = "backupCvv";
    private static final String VALUE_CVV = "deployVersion";
    private static final String FULL_VALUE = "fullValue";
    private static final String VALUE_LENGTH = "valueLength";


    /**
     * Frequencies are captured in final fields when the class loads, so later changes to what
     * GrayUtils reads do not reach these instances.
     */
    private static final ReportGetValue REPORT_GET_CONFIG_VALUE = new ReportGetValue(REPORT_TYPE_CONFIG, new Random(),
            GrayUtils.getReportConfigFrequency(), CONFIG_GET_VALUE_GROUP_ID, new HashSet<String>());

    private static final ReportGetValue REPORT_GET_AB_VALUE = new ReportGetValue(REPORT_TYPE_AB, new Random(),
            GrayUtils.getReportAbFrequency(), AB_GET_VALUE_GROUP_ID, new HashSet<String>());

    private static final ReportGetValue REPORT_GET_EXP_VALUE = new ReportGetValue(REPORT_TYPE_EXP, new Random(),
            GrayUtils.getReportExpFrequency(), EXP_GET_VALUE_GROUP_ID, new HashSet<String>());

    /**
     * 当前上报的消息是配置(REPORT_TYPE_CONFIG) or AB(REPORT_TYPE_AB) or EXP(REPORT_TYPE_EXP)
     */
    private final int type;

    /**
     * 用于随机数生成
     */
    private final Random random;

    /**
     * 上报频率
     */
    private final int frequency;

    /**
     * pmm 平台分配的 group
     */
    private final long groupId;

    /**
     * 进程级别的上报 set
     */
    private final Set<String> keySet;

    public static ReportGetValue getReportGetAbValue() {
        return REPORT_GET_AB_VALUE;
    }

    public static ReportGetValue getReportGetConfigValue() {
        return REPORT_GET_CONFIG_VALUE;
    }

    public static ReportGetValue getReportGetExpValue() {
        return REPORT_GET_EXP_VALUE;
    }

    private ReportGetValue(int type, Random random, int frequency, long groupId,
                           Set<String> set) {
        this.type = type;
        this.random = random;
        this.frequency = frequency;
        this.groupId = groupId;
        // Wrapped so that concurrent pool tasks can call add on the same set. The boolean that add
        // returns doubles as the once-per-key check.
        keySet = Collections.synchronizedSet(set);
    }

    /**
     * Sampling happens before deduplication, so a read that is not sampled leaves its key free to
     * be reported on a later read. With frequency 1, nextInt(10000) must return 0 for the read to
     * count. The delay argument is 2000 plus nextInt(8000), between 2000 and 9999, which spreads
     * the reports apart.
     */
    public void report(final String key, final String value, final boolean isDefault,
                       final boolean isBackup) {

        //本地随机概率控制
        if (random.nextInt(DEFAULT_BUCKET_TOTALLY) >= frequency) {
            return;
        }
        ThreadPoolProvider.getInstance(ThreadBiz.BS).execute("RemoteConfig#reportGetValue", new Runnable() {
            @Override
            public void run() {
                // A null key is dropped. Otherwise add tests and records the key in one step, so
                // two racing tasks for the same key send only one report.
                if (key == null || !keySet.add(key)) {
                    //已经由key 上报过一次
                    return;
                }
                Map<String, String> strMap = putStrMap();
                Map<String, String> tagMap = putTagMap(key, value, isDefault, isBackup);
                // The length is counted in chars, so "abc" gives 3, and a null value gives 0
                // instead of failing.
                Map<String, Long> longMap = Maps.create("valueLength", value == null ? 0L : (long)SafeCalls.length(value)).map();
                Logger.debug(TAG, "reportGetValue strMap: %s, tagMap: %s, longMap: %s", strMap, tagMap, longMap);
                RemoteConfig.getRcProvider().pmmReport(groupId, tagMap, strMap, longMap);
            }
        }, random.nextInt(8000) + 2000);
    }

    /**
     * Config-only variant that reports which kind of value a read returned: default when there is
     * no FullValue, buildin when the value came from backup, and local otherwise. It always
     * reports under CONFIG_GET_VALUE_GROUP_ID. It shares this instance's key set with report, so a
     * key sent by either method is not sent again by the other on the same instance.
     */
    public void reportGetConfig(final String key, final FullValue fullValue,
                                final String defaultVal, final String targetCv) {
        //本地随机概率控制
        if (random.nextInt(DEFAULT_BUCKET_TOTALLY) >= frequency) {
            return;
        }
        ThreadPoolProvider.getInstance(ThreadBiz.BS).execute("RemoteConfig#reportGetConfig", new Runnable() {
            @Override
            public void run() {
                if (key == null || !keySet.add(key)) {
                    return;
                }

                Map<String, String> strMap = Maps.create(KEY_NAME, key).map();

                // A null targetCv falls back to ConfigManager's current version. The backup and
                // current deploy versions are read when the task runs, not when the call was made.
                Map<String, String> tagMap = Maps.create(VALUE_CV, targetCv == null ? ConfigManager.get().getCurCv() : targetCv)
                        .put(VALUE_BACKUP_CVV, ConfigManager.get().getBackupCvv())
                        .put(VALUE_CVV, ConfigManager.get().getCurCVV())
                        .map();

                Map<String, Long> longMap = new HashMap<>();

                if (fullValue == null) {
                    SafeCalls.put(strMap,VALUE_TYPE, VALUE_DEFAULT);
                    // With no stored value, the length reported is that of the caller's default,
                    // or 0 if the default is null.
                    SafeCalls.put(longMap, VALUE_LENGTH, defaultVal != null ? (long) SafeCalls.length(defaultVal) : 0L);
                } else {
                    SafeCalls.put(strMap, VALUE_TYPE, fullValue.isBackup() ? VALUE_BUILDIN : VALUE_LOCAL);
                    SafeCalls.put(longMap, VALUE_LENGTH, fullValue.getCurVal() != null ? (long) SafeCalls.length(fullValue.getCurVal()) : 0L);
                    // A value outside its app version limit triggers a separate error report that
                    // includes the full value text, and the usage report below is still sent.
                    if (!fullValue.meetAppVerLimit()) {
                        Map<String, String> tmpMap = Maps.create(KEY_NAME, key).put(FULL_VALUE, fullValue.toString()).map();
                        MReporter.report(ErrorCode.ConfigNotMeetAppVersion.code, "config not meet app version", tmpMap);
                        Logger.error(TAG, "get config not meet app version, key: %s", key);
                    }

                }
                Logger.debug(TAG, "reportGetConfig strMap: %s, tagMap: %s, longMap: %s", tagMap, strMap, longMap);

                RemoteConfig.getRcProvider().pmmReport(CONFIG_GET_VALUE_GROUP_ID, strMap, tagMap, longMap);
            }
        }, random.nextInt(8000) + 2000);
    }

    /**
     * Only AB and EXP reports get a version entry, taken from the last update time and the load
     * time respectively and turned into text with + "". Config reports get an empty map.
     */
    private Map<String, String> putStrMap() {
        Map<String, String> strMap = new HashMap<>();
        if (type == REPORT_TYPE_AB) {
            SafeCalls.put(strMap, VALUE_CV, RemoteConfig.getInstance().getLastUpdateTime() + "");
        } else if (type == REPORT_TYPE_EXP) {
            SafeCalls.put(strMap, VALUE_CV, RemoteConfig.getInstance().getLoadTime() + "");
        }
        return strMap;
    }


    /**
     * The raw value is included only for AB reports, and only when it is non-null. valueType tests
     * isDefault first, so isDefault=true with isBuildIn=true yields "default", and both false
     * yields "local".
     */
    private Map<String, String> putTagMap(String key, String value, boolean isDefault, boolean isBuildIn) {
        Map<String, String> tagMap = Maps.create(KEY_NAME, key).map();

        if (value != null && type == REPORT_TYPE_AB) {
            SafeCalls.put(tagMap, VALUE, value);
        }

        if (isDefault) {
            SafeCalls.put(tagMap, VALUE_TYPE, VALUE_DEFAULT);
        } else if (isBuildIn) {
            SafeCalls.put(tagMap, VALUE_TYPE, VALUE_BUILDIN);
        } else {
            SafeCalls.put(tagMap, VALUE_TYPE, VALUE_LOCAL);
        }

        return tagMap;
    }


}
