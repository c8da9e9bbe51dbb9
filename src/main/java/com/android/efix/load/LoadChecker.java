/*
 * Runs the checks that follow a patch load and decides when to clear or blacklist the patch. init
 * syncs the config marker files and returns early when there is no version config; in that case it
 * clears patch files if a patch loaded or was found and a config value still exists. Otherwise it
 * runs either runPostLoadChecks or checkAfterLoadDexFinish. checkAfterLoadDexFinish keeps a
 * persistent count of consecutive failed loads. It clears or blacklists the patch on repeated
 * failure, an exception, a watchdog hit or a missing file, and may trigger a reinstall.
 * runPostLoadChecks reports the safe-mode install result and the file status, subscribes to
 * blacklist config, and samples an MD5 check.
 */
package com.android.efix.load;

import android.content.Context;
import android.text.TextUtils;

import com.android.efix.EfixAdapterHolder;
import com.android.efix.EfixIoUtils;
import com.android.efix.EfixLogger;
import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.volantis.VolantisManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class LoadChecker {

    private static final String TAG = "Efix.InitImpl";
    private static final String AB_EFIX_ENABLE_BLACK_PATCH_75000 = "ab_efix_enable_black_patch_75000";

    /**
     * loadStarted guards runPostLoadChecks and checked guards checkAfterLoadDexFinish, so each
     * body runs at most once per instance.
     */
    private volatile boolean loadStarted;
    private volatile boolean checked;

    private final Context context;
    private final StorageHelper patchFiles;

    LoadChecker(Context context, StorageHelper manager) {
        this.context = context;
        this.patchFiles = manager;
    }

    /**
     * 上报methodId功能是否正常运行
     */
    private void reportMethodId() {
        // Nothing is reported until PatchConfig is initialized. The event name shows whether
        // preparation succeeded, and the event carries the total load cost.
        if (!PatchConfig.getInstance().isInitialized()) {
            return;
        }

        Map<String, Long> longValues = new HashMap<>();
        longValues.put(EventReporter.KEY_LOAD_COST_MS, LoadStats.PerfStatsFields.totalCost);
        String event = LoadStats.INSTANCE.prepareResult ? "pre_method_id_suc" : "pre_method_id_fail";
        EfixUtils.reportSampled(event, PatchRunningInfo.LOAD_PATCH_VERSION, null, longValues);
    }


    // 加载后的检查，只执行一次
    private void runPostLoadChecks(long patchVersion) {
        // The sampled MD5 check runs last, after the safe-mode report, the status check and the
        // blacklist subscriptions, so it can clear the patch only after those have run.
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        checkSafeModeInstall(patchVersion);
        checkAvailableFileStatus();
        listenBlackConfig(patchVersion);
        checkMd5(patchVersion);
    }


    // 检查MD5
    private void checkMd5(long patchVersion) {
        File jarFile = patchFiles.getJarFile(patchVersion);
        if (!jarFile.exists()) {
            return;
        }

        // Only values 0..4 out of 1000, about 0.5%, go on to verify; a missing jar returns before
        // the roll.
        if (new Random().nextInt(1000) >= 5) {
            return;
        }

        File versionDir = jarFile.getParentFile();
        // A jar with no parent directory counts as a failed check and clears the patch.
        boolean result = versionDir != null && patchFiles.checkMd5(versionDir);
        EfixUtils.reportKeyValue("check_md5", patchVersion, "errMsg", String.valueOf(result));
        if (!result) {
            clearPatch();
            reportEvent("check_md5_fail", patchVersion);
        }
    }

    // 检查安全模式安装结果
    private void checkSafeModeInstall(long patchVersion) {
        File statusFile = new File(patchFiles.getDownloadDir(), "safe_mode_install");
        // The status file must hold exactly one non-empty line; otherwise it is left in place and
        // nothing is reported. "suc" is reported as sampled, and any other text is reported
        // unsampled as the error message. The file is then deleted so each result is reported
        // once.
        String[] lines = EfixIoUtils.readLines(statusFile);
        if (lines == null || lines.length != 1) {
            return;
        }
        String msg = lines[0];
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if ("suc".equals(msg)) {
            reportEvent("safe_mode_install_suc", patchVersion);
        } else {
            EfixUtils.reportNoSampleKeyValue("safe_mode_install_fail", patchVersion, "errMsg", msg);
        }
        StorageHelper.deleteFile(statusFile);
    }

    // 检查可用文件状态
    private void checkAvailableFileStatus() {
        boolean exists = patchFiles.hasAvailable();
        long version = PatchRunningInfo.LOAD_PATCH_VERSION;
        Logger.i(TAG, "checkAvailableFileStatus: %s, %s.", version, exists);
        // Version and available file must agree: a version above 0 with a file, or 0 with none, is
        // consistent. Version 0 with a file present, version 5 with none, or any negative version
        // is reported as invalid.
        if (version > 0 && exists) {
            return;
        }

        if (version == 0 && !exists) {
            return;
        }

        Map<String, String> tags = new HashMap<>();
        tags.put("exist", String.valueOf(exists));
        EfixUtils.reportNoSample("available_status_invalid", version, tags);
    }


    // AB黑名单的监听器
    private void listenBlackConfig(final long patchVersion) {
        // 没有配置,则删除.
        final int mode = AbConfig.getConfigVersion();
        RemoteConfig.getInstance().subscribeExp(EfixAdapterHolder.getEnvironment().getVersionName(), false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                if (mode != AbConfig.getConfigVersion()) {
                    Logger.i(TAG, "mode change!");
                    if (!AbConfig.hasVersionConfig()) {
                        clearPatch();
                    }
                }
            }
        });

        // 检查黑名单
        final String abKey = "ab_efix_disable_patch_v_" + patchVersion;
        Logger.i(TAG, "black if need, version: " + patchVersion);
        checkBlackByAb(abKey, patchVersion);
        RemoteConfig.getInstance().subscribeExp(abKey, false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                checkBlackByAb(abKey, patchVersion);
            }
        });
    }

    private void checkBlackByAb(String key, long patchVersion) {
        boolean success = AbConfig.getAbBoolean(key, false);
        if (success) {
            Logger.i(TAG, "black by ab: %s.", key);
            markBlack("ab_black", patchVersion);
        }
    }

    /**
     * A "true" for ab_efix_not_black_patch_v_<version> overrides every blacklist reason; for
     * example, version 123 is kept when ab_efix_not_black_patch_v_123 is "true". Otherwise the
     * patch is disabled on disk, the proxy mode is set to 0 and resource patching is turned off in
     * memory, all before the report.
     */
    private void markBlack(String reason, long patchVersion) {
        final String key = "ab_efix_not_black_patch_v_" + patchVersion;
        boolean block = AbConfig.getAbBoolean(key, false);
        if (block) {
            return;
        }

        // 拉黑本地
        patchFiles.disablePatch(patchVersion);
        EfixPatchProxy.setMode(0);

        // 关闭资源补丁
        PatchRunningInfo.HAS_RESOURCES_PATCH = false;
        PatchRunningInfo.RES_APK_PATH = "";

        reportEvent(reason, patchVersion);
    }

    //检查是否需要重新安装补丁
    private void checkReinstallAb() {
        // LOAD_PATCH_VERSION is reset to 0 even when the manager is not yet initialized; in that
        // case only the begin event is reported.
        boolean reInstall = AbConfig.getAbBoolean("ab_efix_re_install_patch_78300", false);
        if (!reInstall) {
            return;
        }
        PatchRunningInfo.LOAD_PATCH_VERSION = 0;
        reportEvent("trigger_re_install_begin", 0);
        // 已经初始化了。
        if (VolantisManager.getInstance(context).isInitialized()) {
            VolantisManager.getInstance(context).checkPatchUpgrade();
            reportEvent("trigger_re_install_suc", 0);
        }
    }

    private void reportEvent(String event, long patchVersion) {
        EfixUtils.reportSimple(event, patchVersion);
    }


    /**
     * Marker files are refreshed on every init, even when the method then returns early for lack
     * of a version config.
     */
    public void init() {
        AbFiles.syncAbFlags();
        boolean hasPatchLoad = PatchConfig.getInstance().hasPatch();
        boolean hasTriggerLoad = PatchRunningInfo.HAS_BEGIN_LOAD_DEX;

        // 没有配置,则直接返回.
        if (!AbConfig.hasVersionConfig()) {
            boolean existAb = AbConfig.hasExistingConfig();
            Logger.i(TAG, "hasTriggerLoad: %s, existAb: %s", hasTriggerLoad, existAb);

            // 删除已加载或存在的目录.
            if ((hasTriggerLoad || hasPatchLoad) && existAb) {
                Logger.i(TAG, "delete files by ab");
                clearPatch();
            }
            Logger.i(TAG, "ab limit, not init");
            return;
        }

        reportMethodId();

        // A patch present before any load has begun goes straight to the post-load checks.
        // Otherwise the dex-finish checks run here only if loading has already finished.
        if (hasPatchLoad && !hasTriggerLoad) {
            runPostLoadChecks(PatchRunningInfo.LOAD_PATCH_VERSION);
        } else if (PatchRunningInfo.HAS_LOAD_DEX_FINISH) {
            checkAfterLoadDexFinish();
        }
    }

    /**
     * Reports the methodId status again and subscribes blacklist listeners for the loaded version,
     * without the other post-load checks.
     */
    public void onAfterLoad() {
        // 上报methodId是否工作
        reportMethodId();

        listenBlackConfig(PatchRunningInfo.LOAD_PATCH_VERSION);
    }


    /**
     * Path for subprocesses: it reports cold-start cost, clears the patch on a load exception, and
     * otherwise only samples the MD5 check. It does none of the failure counting done in
     * checkAfterLoadDexFinish.
     */
    public void checkAfterLoadForSubProcess() {
        Logger.i(TAG, "checkAfterLoadForSubProcess in");
        long patchVersion = PatchRunningInfo.LOAD_PATCH_VERSION;

        EfixUtils.reportLoadCost("cold_start_cost", patchVersion);

        if (LoadStats.PerfStatsFields.hasException) {
            clearPatch();
            reportEvent("patch_un_available", patchVersion);
            return;
        }

        checkMd5(patchVersion);
    }

    /**
     * 在 DEX 加载完毕后才执行的逻辑
     */
    public synchronized void checkAfterLoadDexFinish() {
        // 防止多个线程调用。
        if (checked) {
            return;
        }
        EfixLogger.info(TAG, "begin check after load dex finish");
        checked = true;
        long patchVersion = PatchRunningInfo.LOAD_PATCH_VERSION;
        EfixUtils.reportLoadCost("cold_start_cost", patchVersion);
        // When applySuccess is true the continuous failure count is reset; when false it is
        // incremented; when null neither branch runs.
        if (LoadStats.PerfStatsFields.applySuccess != null && LoadStats.PerfStatsFields.applySuccess) {
            //没有发生异常，表明加载成功
            SpHelper.putIntAsync("load_failed_continuously_count", 0);
        } else if (LoadStats.PerfStatsFields.applySuccess != null) {
            //发生异常，记录异常:失败的话，保存场景值
            if (LoadStats.PerfStatsFields.failedPatchVersion != null) {
                SpHelper.putLongAsync("last_load_failed_v", LoadStats.PerfStatsFields.failedPatchVersion);
            }
            //失败计数
            int failCount = SpHelper.getInt2("load_failed_continuously_count", 0);
            Logger.e(TAG, "has load failed continuously, count: %s.", failCount);
            SpHelper.putIntAsync("load_failed_continuously_count", failCount + 1);

            //超过阈值，就要清理
            if (failCount >= AbConfig.getAbInt("efix_load_failed_continuously_count", 2)) {
                if (AbConfig.getAbBoolean(AB_EFIX_ENABLE_BLACK_PATCH_75000, false)) {
                    markBlack("load_failed_black_patch", patchVersion);
                } else {
                    Logger.i(TAG, "load fail, call clear");
                    reportEvent("failed_continuously_clear_patch", patchVersion);
                    clearPatch();
                    //上一次的版本清理掉，看下是否需要重新安装。
                    checkReinstallAb();
                }
                return;
            }
        }

        // After the failure count, these checks run in order and the first match returns:
        // exception, then watchdog hit, then missing patch file. Only a load that passes all of
        // them reaches runPostLoadChecks.
        if (LoadStats.PerfStatsFields.hasException) {
            clearPatch();
            // 重新安装补丁
            checkReinstallAb();

            reportEvent("patch_un_available", 0);
            return;
        }

        if (LoadStats.PerfStatsFields.watchDogHit) {
            if (AbConfig.getAbBoolean(AB_EFIX_ENABLE_BLACK_PATCH_75000, false)) {
                markBlack("watch_dog_black_patch", patchVersion);
            } else {
                Logger.i(TAG, "hit watchdog, call clear");
                reportEvent("watch_dog_clear_patch", patchVersion);
                clearPatch();
                // 重新安装补丁
                checkReinstallAb();
            }
            return;
        }

        if (LoadStats.PerfStatsFields.patchFileMissing) {
            clearPatch();
            reportEvent("not_found_patch", PatchRunningInfo.LOAD_PATCH_VERSION);
            // 重新安装补丁
            checkReinstallAb();
            return;
        }

        runPostLoadChecks(patchVersion);
    }

    /**
     * Clearing drops the stored version record through StorageHelper, while blacklisting uses
     * disablePatch instead.
     */
    void clearPatch() {
        patchFiles.clearVersionRecord();
    }
}
