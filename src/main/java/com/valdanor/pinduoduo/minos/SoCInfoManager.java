/*
 * Gathers SoC and CPU details for the device, keeps them in a multi-process key-value store, and
 * mirrors them into static maps that other reports reuse. The first getInstance call builds the
 * singleton. It picks the effective info version, and while a Minos provider exists it may
 * schedule a refresh through the idle scheduler, then loads the stored values into the maps and
 * sends one report. The refresh hands off to a thread pool, fetches and loads the minosTask native
 * library, reads full SoC info through JNI, writes it to the store and reloads the maps. Fetch and
 * load failures are reported under their own event id.
 */
package com.valdanor.pinduoduo.minos;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil;
import com.valdanor.pinduoduo.basekit.commonutil.VersionUtils;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.minos.v2.Minos;
import com.valdanor.pinduoduo.minos.v2.idle.IdleScheduler;
import com.valdanor.pinduoduo.minos_tasks.v2.task.impl.MinosJni;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoCInfoManager {
    private static final String TAG = "Minos.SoCInfo";
    private volatile static SoCInfoManager instance;
    /**
     * Shared by every instance. cacheSoCInfo fills reportTags and reportFloats, while
     * reportSoCInfo and fillReportMaps only read them; nothing here writes reportExtraTags or
     * reportLongs, so they stay empty.
     */
    private static final Map<String, String> reportTags = new HashMap<>();
    private static final Map<String, String> reportExtraTags = new HashMap<>();
    private static final Map<String, Float> reportFloats = new HashMap<>();
    private static final Map<String, Long> reportLongs = new HashMap<>();
    /**
     * Both models are computed once at class load, and a null value becomes an empty string so the
     * tag maps never get a null model.
     */
    private static final String buildModel = Build.MODEL != null ? Build.MODEL : "";
    private static final String marketModel = DeviceUtil.getMarketModel() != null ? DeviceUtil.getMarketModel() : "";
    private final IdleScheduler asyncRunner;
    private final KvStore prefs;
    /**
     * The version that stored data must match. A mismatch with the stored soc_info_version
     * triggers a refresh, and a successful refresh stores this value.
     */
    private final String socInfoVersion;

    private SoCInfoManager() {
        asyncRunner = new IdleScheduler();
        prefs = new KvStoreFactory.MmkvStoreBuilder(BizModule.BS, "MinosSoCInfo")
                .setProcessMode(KvStoreFactory.ProcessMode.multiProcess).build();
        String mmkvSoCInfoVersion = prefs.getString("soc_info_version", "");
        String abSoCInfoVersion = AbTest.getStringValue("ab_minos_update_soc_info", "");

        // A non-empty experiment value is used only when versionCompare against the built-in 1.0.1
        // returns true. Otherwise, and whenever the experiment value is empty, 1.0.1 is used.
        if (!TextUtils.isEmpty(abSoCInfoVersion)) {
            socInfoVersion = VersionUtils.versionCompare("1.0.1", abSoCInfoVersion)
                    ? abSoCInfoVersion : "1.0.1";
        } else {
            socInfoVersion = "1.0.1";
        }
        Logger.i(TAG, "mmkvSoCInfoVersion: %s, codeVersion: %s, abVersion: %s, socInfoVersion: %s",
                mmkvSoCInfoVersion, "1.0.1", abSoCInfoVersion, socInfoVersion);
        Minos.Provider provider = Minos.getProvider();
        // Without a provider nothing is scheduled, cached or reported, so the static maps stay
        // empty and fillReportMaps adds nothing.
        if (provider != null) {
            long lastUpdateTime = prefs.getLong("last_soc_info_update_time", 0L);
            // A device that has never refreshed reads 0, so timeDiff equals the current epoch
            // millis and far exceeds the limit. 259200000 ms is 3 × 24 × 3600 × 1000, that is
            // three days.
            long timeDiff = System.currentTimeMillis() - lastUpdateTime;
            // 每3天或版本有更新时更新一次SoCInfo
            if ((!NullSafeOps.safeEquals(mmkvSoCInfoVersion, socInfoVersion)
                    || timeDiff > 259200000L)
                    && provider.getConfig().isUpdateEnabled()) {
                // A refresh also needs the provider config to allow updates. For example, stored
                // and effective versions both 1.0.1 with a refresh two days ago means nothing is
                // scheduled.
                asyncRunner.schedule(this::runUpdateTask);
            }
            // This runs right away, whether or not a refresh was scheduled, so this report carries
            // the previously stored values. A later refresh reloads the maps but does not send
            // this report again.
            cacheSoCInfo();
            reportSoCInfo();
        }
    }

    /**
     * Double-checked locking on the volatile field means the constructor, with its store reads and
     * report, runs at most once per process.
     */
    public static SoCInfoManager getInstance() {
        if (instance == null) {
            synchronized (SoCInfoManager.class) {
                if (instance == null) {
                    instance = new SoCInfoManager();
                }
            }
        }
        return instance;
    }

    private void fetchSoAndUpdate() {
        List<String> soNames = Collections.singletonList("minosTask");

        // Exactly one callback handles the outcome: onReady loads the library and reads the info,
        // and onFail reports why the fetch failed.
        DynamicSOTask.checkAndFetchSo(soNames, new DynamicSOTask.SoReadyListener() {
            @Override
            public void onReady(String soName) {
                Logger.i(TAG, "checkAndFetchSo minosTask onReady!");
                try {
                    // 必须先load so才可以调用so方法
                    PddSoLoader.loadLibrary(NewBaseApplication.getContext(), "minosTask");
                    Map<String, String> socInfoTagRes = new HashMap<>();
                    Map<String, String> socInfoExtraTagRes = new HashMap<>();
                    Map<String, Float> socInfoFloatRes = new HashMap<>();
                    Map<String, Long> socInfoLongRes = new HashMap<>();
                    // JNI fills all four maps, but only the tag and float results are read below.
                    // The extra-tag and long results are dropped.
                    MinosJni.getFullSoCInfo(socInfoTagRes, socInfoExtraTagRes, socInfoFloatRes, socInfoLongRes);

                    String socName = NullSafeOps.safeMapGet(socInfoTagRes, "soc_name");
                    String oriSocName = NullSafeOps.safeMapGet(socInfoTagRes, "ori_soc_name");
                    String gpuName = (String) NullSafeOps.safeMapGet(socInfoTagRes, "gpu_name");
                    String archInfo = (String) NullSafeOps.safeMapGet(socInfoTagRes, "cpu_info_arch");
                    // Each CPU flag is written as soon as it is read, so an exception later in
                    // this block leaves the earlier writes in place.
                    prefs.putString("cpu_info_arch", archInfo);
                    String fp16Info = (String) NullSafeOps.safeMapGet(socInfoTagRes, "cpu_info_fp16");
                    prefs.putString("cpu_info_fp16", fp16Info);
                    String dotInfo = (String) NullSafeOps.safeMapGet(socInfoTagRes, "cpu_info_dot");
                    prefs.putString("cpu_info_dot", dotInfo);
                    String i8mmInfo = (String) NullSafeOps.safeMapGet(socInfoTagRes, "cpu_info_i8mm");
                    prefs.putString("cpu_info_i8mm", i8mmInfo);
                    String aesInfo = (String) NullSafeOps.safeMapGet(socInfoTagRes, "cpu_info_aes");
                    prefs.putString("cpu_info_aes", aesInfo);
                    Float coremarkScores = (Float) NullSafeOps.safeMapGet(socInfoFloatRes, "cpu_coremark_scores");
                    // The score is stored only when the JNI returned one. Otherwise the store
                    // keeps its previous value, or cacheSoCInfo falls back to -1.
                    if (coremarkScores != null) {
                        prefs.putFloat("cpu_coremark_scores", coremarkScores);
                    }

                    prefs.putString("soc_info_version", socInfoVersion);
                    prefs.putString("soc_name", socName);
                    prefs.putString("ori_soc_name", oriSocName);
                    prefs.putString("gpu_name", gpuName);
                    // The maps are reloaded from the store, not from the JNI maps, so the reported
                    // values always match what was persisted.
                    cacheSoCInfo();
                    // The timestamp is written last, so the three-day clock restarts only after
                    // every earlier step has succeeded.
                    prefs.putLong("last_soc_info_update_time", System.currentTimeMillis());
                    Logger.i(TAG, "updateSoCInfo success");
                } catch (Throwable e) {
                    Map<String, String> reportTag = new HashMap<>();
                    NullSafeOps.safeMapPut(reportTag, "update_result", "loadSoFail");
                    Minos.Provider provider = Minos.getProvider();
                    if (provider != null) {
                        provider.getReporter().report(
                                91461L,
                                reportTag,
                                new HashMap<>(),
                                new HashMap<>(),
                                new HashMap<>()
                        );
                    }
                    Logger.i(TAG, "updateSoCInfo failed: error when load MinosTask so", e);
                }
            }

            @Override
            public void onFail(String code, String msg) {
                Map<String, String> reportTag = new HashMap<>();
                Map<String, String> reportExtraTag = new HashMap<>();
                NullSafeOps.safeMapPut(reportTag, "update_result", "fetchSoFail");
                if (msg != null) {
                    // The tag keeps at most 30 characters, while the extra tag keeps the full
                    // text. For example, a 45-character message reports characters 0 to 29 as the
                    // tag.
                    if (NullSafeOps.safeStringLength(msg) <= 30) {
                        NullSafeOps.safeMapPut(reportTag, "err_msg", msg);
                    } else {
                        NullSafeOps.safeMapPut(reportTag, "err_msg",
                                SafeOperations.safeSubstringRange(msg, 0, 30));
                    }
                    NullSafeOps.safeMapPut(reportExtraTag, "err_msg", msg);
                }
                Minos.Provider provider = Minos.getProvider();
                if (provider != null) {
                    provider.getReporter().report(
                            91461L,
                            reportTag,
                            reportExtraTag,
                            new HashMap<>(),
                            new HashMap<>()
                    );
                }
                Logger.i(TAG, "updateSoCInfo failed: checkAndFetchSo minosTask onFailed!");
            }
        });
    }

    /**
     * Reads every stored field, using empty strings or -1 when a field is missing, and overwrites
     * the matching keys in the static maps. Calling it again only replaces those entries.
     */
    private void cacheSoCInfo() {
        String storedSocInfoVersion = prefs.getString("soc_info_version", "");
        String storedOriSocName = prefs.getString("ori_soc_name", "");
        String storedSocName = prefs.getString("soc_name", "");
        String storedGPUName = prefs.getString("gpu_name", "");
        String storedArchInfo = prefs.getString("cpu_info_arch", "");
        String storedFp16Info = prefs.getString("cpu_info_fp16", "");
        String storedDotInfo = prefs.getString("cpu_info_dot", "");
        String storedI8mmInfo = prefs.getString("cpu_info_i8mm", "");
        String storedAesInfo = prefs.getString("cpu_info_aes", "");
        float storedCoremarkScores = prefs.getFloat("cpu_coremark_scores", -1f);

        Logger.i(TAG, "MMKV SoCInfo: Version: %s， BuildModel: %s, MarketModel: %s, OriSoCName: %s, SoCName: %s," +
                        " GPUName: %s, CPUArch: %s, CPUFP16: %s, CPUDot: %s, CPUI8MM: %s, CPUAES: %s, Coremark: %f",
                storedSocInfoVersion, buildModel, marketModel, storedOriSocName, storedSocName,
                storedGPUName, storedArchInfo, storedFp16Info, storedDotInfo, storedI8mmInfo, storedAesInfo, storedCoremarkScores);

        NullSafeOps.safeMapPut(reportTags, "build_model", buildModel);
        NullSafeOps.safeMapPut(reportTags, "market_model", marketModel);
        NullSafeOps.safeMapPut(reportTags, "soc_info_version", storedSocInfoVersion);
        NullSafeOps.safeMapPut(reportTags, "ori_soc_name", storedOriSocName);
        NullSafeOps.safeMapPut(reportTags, "soc_name", storedSocName);
        NullSafeOps.safeMapPut(reportTags, "gpu_name", storedGPUName);
        NullSafeOps.safeMapPut(reportTags, "cpu_info_arch", storedArchInfo);
        NullSafeOps.safeMapPut(reportTags, "cpu_info_fp16", storedFp16Info);
        NullSafeOps.safeMapPut(reportTags, "cpu_info_dot", storedDotInfo);
        NullSafeOps.safeMapPut(reportTags, "cpu_info_i8mm", storedI8mmInfo);
        NullSafeOps.safeMapPut(reportTags, "cpu_info_aes", storedAesInfo);
        NullSafeOps.safeMapPut(reportFloats, "cpu_coremark_scores", storedCoremarkScores);
    }

    private void reportSoCInfo() {
        Minos.Provider provider = Minos.getProvider();
        if (provider != null) {
            // The report works on copies, so the per-report results and scores added below never
            // enter the shared maps read by fillReportMaps.
            Map<String, String> reportTagCopy = new HashMap<>(reportTags);
            Map<String, String> reportExtraTagCopy = new HashMap<>(reportExtraTags);
            Map<String, Float> reportFloatsCopy = new HashMap<>(reportFloats);
            Map<String, Long> reportLongsCopy = new HashMap<>(reportLongs);
            // Results and scores for the offline and online CPU tasks are added at report time and
            // are not cached. Scores go in as strings among the tags.
            NullSafeOps.safeMapPut(reportFloatsCopy, "offline_minos_result", Minos.getResult("CPUOfflineTask#1"));
            NullSafeOps.safeMapPut(reportFloatsCopy, "online_task_result", Minos.getResult("CPUOnlineTask#1"));
            NullSafeOps.safeMapPut(reportTagCopy, "offline_minos_score", String.valueOf(Minos.getScore("CPUOfflineTask#1")));
            NullSafeOps.safeMapPut(reportTagCopy, "online_task_score", String.valueOf(Minos.getScore("CPUOnlineTask#1")));
            provider.getReporter().report(91753L,
                    reportTagCopy,
                    reportExtraTagCopy,
                    reportFloatsCopy,
                    reportLongsCopy);
        }
    }

    /**
     * Matches the idle scheduler's callback shape and ignores both arguments. The fetch and JNI
     * work then runs on the BS thread pool rather than in the idle callback.
     */
    private void runUpdateTask(int taskId, Void $) {
        // 异步执行so获取与SoCInfo更新
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "Minos#SoCInfo", this::fetchSoAndUpdate);
    }

    /**
     * Copies the current cached entries into the caller's maps, overwriting any keys with the same
     * names. All four arguments must be non-null, since putAll is called on each one.
     */
    public void fillReportMaps(Map<String, String> tag,
                               Map<String, String> extra,
                               Map<String, Float> metric,
                               Map<String, Long> longMap) {
        tag.putAll(reportTags);
        extra.putAll(reportExtraTags);
        metric.putAll(reportFloats);
        longMap.putAll(reportLongs);
    }

}
