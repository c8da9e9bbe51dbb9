/*
 * Decides whether an API request may use the pnet path, and turns that path off when it
 * misbehaves. A singleton, built on the first getInstance call, reads two A/B flags and two remote
 * configs and registers listeners that keep them current. If the last downgrade happened on the
 * same network within the configured duration, it restores that saved force-downgrade. Callers ask
 * checkPnetAllowed for each request, report failures to recordFail so a path is blacklisted after
 * enough of them, and report slow calls to recordTimeout, which force-downgrades and saves the
 * network and time. isH3Host separately answers whether a host should use HTTP/3.
 */
package com.valdanor.pinduoduo.net_adapter.hera.pnet;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.comm.NetStatusUtil;
import com.valdanor.basiccomponent.connectivity.util.NetworkInfoUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.quickcall.biz.QuickCallBizLogic;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;

public class PnetApiManager {
    private static final String TAG = "PnetApiManager";
    private static final String PNET_DOWNGRADE_CONFIG = "Network.pnet_downgrade_config_61300";
    private static final String PNET_H3_HOST_CONFIG = "Network.pnet_h3_host_config_66400";

    private static volatile PnetApiManager instance;
    /**
     * These thresholds start at the defaults below and are shared statically.
     * updateDowngradeConfig overwrites them only with positive values, and the static getters read
     * them.
     */
    private static int failLimitCount = 3;
    private static int costTooLongLimitCount = 10;
    private static long timeoutLimit = 2 * 1000;
    /**
     * Time in milliseconds that a saved force-downgrade stays valid: 24*60*60*1000 = 86,400,000,
     * one day. The constructor compares the time elapsed since the saved timestamp against it.
     */
    private static long duration = 24 * 60 * 60 * 1000;
    /**
     * Counts calls slower than timeoutLimit. It only grows, in recordTimeout, and is sent with
     * each downgrade report.
     */
    private static int hasTimeoutCount = 0;
    private static String downgradeSceneNormal = "normal";
    private static String downgradeSceneTimeout = "timeout_downgrade";
    /**
     * Each flag lets its report fire at most once per process, via compareAndSet.
     */
    private static AtomicBoolean downgradeReported = new AtomicBoolean(false);
    private static AtomicBoolean timeoutDowngradeReported = new AtomicBoolean(false);
    private static KvStore mmkvStorage = null;
    /**
     * Set to true by the constructor when a saved downgrade is still valid, or by recordTimeout.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean forceDowngrade = false;
    private boolean enablePnet = false;

    private volatile boolean enablePnetH3 = false;

    /**
     * Failure count per path. An entry is removed when its path reaches failLimitCount and moves
     * into blackApiPaths.
     */
    private ConcurrentHashMap<String, Integer> pathFailCounts = new ConcurrentHashMap<>();

    /**
     * Paths blacklisted at runtime by recordFail. They are kept for the life of the instance and
     * are separate from blackApiList, which comes from config and is replaced as a whole.
     */
    private ConcurrentSkipListSet<String> blackApiPaths = new ConcurrentSkipListSet<>();

    private List<String> blackApiList = new ArrayList<>();

    /**
     * Default host white list, used until config supplies whiteHostLists. A config update replaces
     * the reference instead of merging.
     */
    private List<String> whiteHostList = new ArrayList<String>() {
        {
            add("api.shop.example");
        }
    };
    /**
     * Guards h3Hosts so isH3Host reads one complete set. Updates swap in a new set under this
     * lock.
     */
    private final Object h3HostLock = new Object();
    private Set<String> h3Hosts = new HashSet<>();

    private PnetApiManager() {
        String enablePnetTest = AbTest.getStringValue("ab_exp_enable_api_pnet_69100", "false");

        // pnet is on when the experiment value is "true", or when the global quick-call downgrade
        // is active with fallback enabled. So fallback traffic can use pnet even outside the
        // experiment.
        enablePnet = TextUtils.equals("true", enablePnetTest)
                || (QuickCallBizLogic.getInstance().isDowngraded() && QuickCallBizLogic.getInstance().isFallbackEnabled());

        Logger.i(TAG, "init enablePnet:%s", enablePnet);
        AbTest.registerKeyChangeListener("ab_exp_enable_api_pnet_69100", false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                boolean oldState = enablePnet;
                enablePnet = TextUtils.equals("true", AbTest.getStringValue("ab_exp_enable_api_pnet_69100", "false"))
                        || (QuickCallBizLogic.getInstance().isDowngraded() && QuickCallBizLogic.getInstance().isFallbackEnabled());
                Logger.i(TAG, " update enablePnet:%s", enablePnet);

                // Reports only on a false-to-true change of the effective state. The shared flag
                // keeps the normal-scene report to one per process, even if the constructor
                // already sent it.
                if (!oldState && isPnetEnabled() && downgradeReported.compareAndSet(false, true)) {
                    reportDowngrade(downgradeSceneNormal);
                }
            }
        });

        // H3 开关
        String enablePnetH3Ab = AbTest.getStringValue("ab_exp_pnet_api_http3_64900", "false");
        enablePnetH3 = TextUtils.equals("true", enablePnetH3Ab);
        Logger.i(TAG, "init enablePnetH3:%s", enablePnetH3);

        AbTest.registerKeyChangeListener("ab_exp_pnet_api_http3_64900", false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                enablePnetH3 = TextUtils.equals("true", AbTest.getStringValue("ab_exp_pnet_api_http3_64900", "false"));
                Logger.i(TAG, " update enablePnetH3:%s", enablePnetH3);
            }
        });

        //pnet downgrade config
        String configuration = Configuration.getInstance().getConfiguration(PNET_DOWNGRADE_CONFIG, "");
        // The true argument only marks the log line as the initial load.
        updateDowngradeConfig(configuration, true);

        Configuration.getInstance().registerListener(PNET_DOWNGRADE_CONFIG, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previousValue, String newValue) {
                if (TextUtils.equals(PNET_DOWNGRADE_CONFIG, key)) {
                    updateDowngradeConfig(newValue, false);
                }
            }
        });

        // H3 host 白名单
        String h3HostConfig = Configuration.getInstance().getConfiguration(PNET_H3_HOST_CONFIG, "");
        updateH3HostConfig(h3HostConfig, true);
        PnetApiManager manager = this;
        Configuration.getInstance().registerListener(PNET_H3_HOST_CONFIG,
                (key, previousValue, newValue) -> manager.onH3HostConfigChanged(key, previousValue, newValue));

        try {
            //检测当前的网络状态 和 上一次降级时的网络状态
            Logger.i(TAG, "beging mmkv for pnet");
            // A failure here is caught below and leaves mmkvStorage null. Then no saved downgrade
            // is restored, and recordTimeout skips saving.
            mmkvStorage = KvStoreFactory.getKvStore(BizModule.Network, "MMKV_MODULE_FOR_PNET", true);
            if (mmkvStorage != null) {
                String lastNetWorkID = mmkvStorage.getString("lastNetworkIDForPnet", "");
                long lastTimeStamp = mmkvStorage.getLong("lastDowngradedTimeStampForPnet", -1);
                String curNetworkID = getNetworkId();
                Logger.i(TAG, "curNetworkID:%s ,lastNetworkID:%s ,lastTs:%d hasForceDowngrade in valid time", curNetworkID, lastNetWorkID, lastTimeStamp);

                // The default of -1 means nothing was ever saved. Example: a save 10 hours ago on
                // the same network id with the default duration gives 36,000,000 ≤ 86,400,000, so
                // the downgrade is restored. A different network id, or a save 25 hours ago,
                // leaves pnet on.
                if (lastTimeStamp > 0) {
                    long diffDay = System.currentTimeMillis() - lastTimeStamp;
                    //若二者相等，并且上一次的降级没有超过duration
                    if (TextUtils.equals(curNetworkID, lastNetWorkID) && diffDay <= duration) {
                        forceDowngrade = true;
                        Logger.i(TAG, "force downgrade!");
                    }
                }
            }
            Logger.i(TAG, "end mmkv for pnet");
        } catch (Throwable e) {
            Logger.e(TAG, "error:%s", NullSafeOps.safeThrowableMessage(e));
        }
        // Runs after the restore step, so a restored force-downgrade stops the initial report.
        if (isPnetEnabled() && downgradeReported.compareAndSet(false, true)) {
            reportDowngrade(downgradeSceneNormal);
        }
    }

    /**
     * 判断 pnet 是否能用
     */
    private boolean isPnetEnabled() {
        return enablePnet && !forceDowngrade;
    }

    /**
     * Sends one custom report with the blacklisted path and the current fail limit. An empty path
     * sends nothing, and the tags map stays empty.
     */
    private void reportBlackApi(String blackApi) {
        HashMap<String, String> reportTags = new HashMap<>();
        HashMap<String, String> reportExtras = new HashMap<>();
        if (!TextUtils.isEmpty(blackApi)) {
            NullSafeOps.safeHashMapPut(reportExtras, "blackApi", blackApi);
            NullSafeOps.safeHashMapPut(reportExtras, "api_fail_limit", String.valueOf(failLimitCount));

            CustomReport customReport = new CustomReport.CustomReportBuilder()
                    .setReportId(90270L)
                    .setTags(reportTags)
                    .setExtras(reportExtras)
                    .build();
            ITracker.PMMReport().report(customReport);
        }
    }

    /**
     * Builds "name,ISP code", turning a null network name into empty. On Wi-Fi the part after the
     * comma stays empty. The constructor and recordTimeout use this string to match the network at
     * downgrade time with the current one.
     */
    private String getNetworkId() {
        String networkId = NetworkInfoUtils.getNetworkName(NewBaseApplication.getApplication());
        if (networkId == null) {
            networkId = "";
        }
        StringBuilder networkIDBuild = new StringBuilder(networkId);
        networkIDBuild.append(",");

        if (NetworkInfoUtils.isWifi(NewBaseApplication.getApplication())) {
            networkIDBuild.append("");
        } else {
            networkIDBuild.append(NetStatusUtil.getISPCode(NewBaseApplication.getApplication()));
        }
        return networkIDBuild.toString();
    }

    /**
     * Reported when pnet becomes active (normal scene) or is force-downgraded (timeout scene). It
     * carries the timeout count and limit at that moment.
     */
    private void reportDowngrade(String downgradeScene) {
        HashMap<String, String> reportTags = new HashMap<>();
        NullSafeOps.safeHashMapPut(reportTags, "downgradeScene", downgradeScene);
        NullSafeOps.safeHashMapPut(reportTags, "enablePNet", String.valueOf(enablePnet));

        HashMap<String, String> reportExtras = new HashMap<>();
        NullSafeOps.safeHashMapPut(reportExtras, "hasTimeoutCount", String.valueOf(hasTimeoutCount));
        NullSafeOps.safeHashMapPut(reportExtras, "costTooLongLimitCount", String.valueOf(costTooLongLimitCount));

        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setTags(reportTags)
                .setExtras(reportExtras)
                .setReportId(90269L)
                .build();

        ITracker.PMMReport().report(customReport);
    }

    /**
     * Empty input changes nothing. A number that is zero or negative keeps the previous value, and
     * a null list keeps the previous list, so a partial config only changes the fields it sets. A
     * parse error is logged and leaves every setting as it was.
     */
    private void updateDowngradeConfig(String updateConfig, boolean insertToMMKV) {
        try {
            Logger.i(TAG, "isInit:%s,updateConfig:%s", insertToMMKV, updateConfig);
            if (!TextUtils.isEmpty(updateConfig)) {
                PnetConfigModel pnetConfig = JSONFormatUtils.fromJson(updateConfig, PnetConfigModel.class);
                if (pnetConfig != null) {
                    if (pnetConfig.duration > 0) {
                        duration = pnetConfig.duration;
                    }
                    if (pnetConfig.failLimitCount > 0) {
                        failLimitCount = pnetConfig.failLimitCount;
                    }
                    if (pnetConfig.costTooLongLimitCount > 0) {
                        costTooLongLimitCount = pnetConfig.costTooLongLimitCount;
                    }
                    if (pnetConfig.timeoutLimit > 0) {
                        timeoutLimit = pnetConfig.timeoutLimit;
                    }

                    if (pnetConfig.blackApiLists != null) {
                        blackApiList = pnetConfig.blackApiLists;
                    }

                    if (pnetConfig.whiteHostLists != null) {
                        whiteHostList = pnetConfig.whiteHostLists;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "updateConfig:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * A null or empty config is ignored, so the current set stays. A parsed list replaces the
     * whole set under the lock, and duplicate hosts collapse in the set.
     */
    private void updateH3HostConfig(String updateConfig, boolean isInit) {
        if (updateConfig == null || updateConfig.isEmpty()) return;
        try {
            Logger.i(TAG, "updateConfigH3Host:%s, init:%s", updateConfig, isInit);
            List<String> wl = JSONFormatUtils.fromJson2List(updateConfig, String.class);
            if (wl != null) {
                synchronized (this.h3HostLock) {
                    this.h3Hosts = new HashSet<>(wl);
                }
            }
        } catch (Throwable tx) {
            Logger.e(TAG, "updateConfigH3Host:%s", NullSafeOps.safeThrowableMessage(tx));
        }
    }

    private void onH3HostConfigChanged(String key, String oldVal, String newVal) {
        if (TextUtils.equals(PNET_H3_HOST_CONFIG, key)) {
            updateH3HostConfig(newVal, false);
        }
    }

    /**
     * Gson target for the downgrade config. Missing fields default to 0 or null, which
     * updateDowngradeConfig treats as "keep the current value".
     */
    private static final class PnetConfigModel {
        @SerializedName("duration")
        long duration;

        @SerializedName("failLimitCount")
        int failLimitCount;

        @SerializedName("costTooLongLimitCount")
        int costTooLongLimitCount;

        @SerializedName("timeoutLimit")
        long timeoutLimit;

        @SerializedName("blackApiLists")
        List<String> blackApiLists;

        @SerializedName("whiteHostLists")
        List<String> whiteHostLists;
    }

    public static int getCostTooLongLimitCount() {
        return costTooLongLimitCount;
    }

    public static int getFailLimitCount() {
        return failLimitCount;
    }

    /**
     * Double-checked locking. The volatile field lets other threads see a fully built manager. The
     * first call runs the constructor, which reads A/B values, config and storage.
     */
    public static PnetApiManager getInstance() {
        if (instance == null) {
            synchronized (PnetApiManager.class) {
                if (instance == null) {
                    instance = new PnetApiManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns (allowed, reason), with an empty reason when allowed. Checks run in this order:
     * global downgrade without fallback, the effective pnet flag, URL validity, the host white
     * list, then the two path black lists. The first failing check gives the reason.
     */
    public Pair<Boolean, String> checkPnetAllowed(HttpUrl request) {
        //htj全局降级，pnet不能走
        if (QuickCallBizLogic.getInstance().isDowngraded() && !QuickCallBizLogic.getInstance().isFallbackEnabled()) {
            return new Pair<>(false, "htj disable");
        }

        boolean realEnablePNet = isPnetEnabled();
        if (!realEnablePNet) {
            Logger.i(TAG, "realEnablePNet false");
            String message;
            if (!enablePnet) {
                message = "not hit pnet ab";
            } else {
                message = "pnet force downgrade";
            }
            return new Pair<>(false, message);
        }

        if (request == null || request.host() == null || request.encodedPath() == null) {
            Logger.e(TAG, "url is null not allow pnet");
            return new Pair<>(false, "params error");
        }

        String host = request.host();
        String path = request.encodedPath();

        // An empty host skips the white-list check instead of failing it. An empty path skips the
        // black-list check below in the same way.
        if (!TextUtils.isEmpty(host) && !whiteHostList.contains(host)) {
            Logger.w(TAG, "host:%s not allow pnet", host);
            return new Pair<>(false, "host not allow");
        }

        // Both lists match only the exact encoded path, with no prefix matching.
        if (!TextUtils.isEmpty(path) && (blackApiPaths.contains(path) || blackApiList.contains(path))) {
            Logger.w(TAG, "path:%s not allow pnet", path);
            return new Pair<>(false, "path hit blackList");
        }

        return new Pair<>(true, "");
    }

    /**
     * Synchronized so each path's count is read and updated as one step. Example with
     * failLimitCount 3: the first failure stores 1 and the second stores 2. The third reaches 3,
     * so the path is blacklisted, its counter is removed and a report is sent. Nothing in this
     * class removes paths from blackApiPaths.
     */
    public synchronized void recordFail(HttpUrl request) {
        if (request == null) return;
        String path = request.encodedPath();
        if (!TextUtils.isEmpty(path)) {
            Integer failCount = (Integer) NullSafeOps.safeConcurrentMapGet(pathFailCounts, path);
            if (failCount == null) {
                failCount = 0;
                NullSafeOps.safeConcurrentMapPut(pathFailCounts, path, failCount);
            }
            failCount = UnboxGuard.intValue(failCount) + 1;
            if (UnboxGuard.intValue(failCount) >= failLimitCount) {
                Logger.w(TAG, "recordFail:path:%s enter blackApiList", path);
                blackApiPaths.add(path);
                pathFailCounts.remove(path);
                reportBlackApi(path);
            } else {
                NullSafeOps.safeConcurrentMapPut(pathFailCounts, path, failCount);
            }
        }
    }

    /**
     * Only a cost strictly above timeoutLimit, in the same unit, counts. With the defaults of 2000
     * and 10, a cost of exactly 2000 is ignored, and the 11th slow call starts the downgrade
     * because the count must exceed the limit. The count is not reset, so each later slow call
     * saves the network id and timestamp again, which moves the one-day window forward.
     */
    public synchronized void recordTimeout(long cost) {
        if (cost > timeoutLimit) {
            ++hasTimeoutCount;
            Logger.i(TAG, "recordTimeout:hasTimeoutCount:%d ,cost:%d", hasTimeoutCount, cost);
            if (hasTimeoutCount > costTooLongLimitCount) {
                forceDowngrade = true;
                try {
                    if (mmkvStorage != null) {
                        String curNetworkID = getNetworkId();
                        long curTs = System.currentTimeMillis();
                        mmkvStorage.putString("lastNetworkIDForPnet", curNetworkID);
                        mmkvStorage.putLong("lastDowngradedTimeStampForPnet", curTs).commit();

                        Logger.i(TAG, "recordTimeout:downgrade save curNetworkID:%s, ts:%d", curNetworkID, curTs);
                    }
                } catch (Throwable e) {
                    Logger.e(TAG, "recordTimeout:error:%s", NullSafeOps.safeThrowableMessage(e));
                }

                // Sent once per process, even when later slow calls exceed the limit again.
                if (timeoutDowngradeReported.compareAndSet(false, true)) {
                    reportDowngrade(downgradeSceneTimeout);
                }
                Logger.w(TAG, "has exceed timeoutLimit:%s stop pnet feature!", costTooLongLimitCount);
            }
        }
    }

    // 线程安全的“是否应走 H3”
    public boolean isH3Host(String host) {
        // Needs both the volatile H3 flag and a match in the configured host set. Only the set
        // lookup runs under the lock.
        if (host == null || host.isEmpty()) return false;
        boolean contains;
        synchronized (h3HostLock) {
            contains = h3Hosts != null && h3Hosts.contains(host);
        }
        return enablePnetH3 && contains;
    }
}
