/*
 * Static helpers that build tracking events about the patch flow and send them through
 * TrackerReporter under 10295. Each method fills a string map with an "event" name and context
 * fields, plus a long map holding an event time or durations. Two methods are gated by AB
 * flow-control flags that default to false. Every report catches its exceptions, so a failure is
 * logged or dropped and never reaches the caller. reportIfNewPatch uses a stored version in
 * KenitSpUtils so that reportDexOptResult runs once per newer patch version.
 */
package com.valdanor.pinduoduo.volantis.report2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;
import com.valdanor.pinduoduo.upgrade.util.TrackerReporter;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.log.KenitLogger;
import com.valdanor.pinduoduo.volantis.patch.PatchInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import xmg.mobilebase.kenit.loader.shareutil.KenitSpUtils;
import xmg.mobilebase.kenit.loader.shareutil.ShareIntentUtil;
import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;

public class PatchFlowKibanaReporter {

    private static final String TAG = "Kenit.PatchFlowKibanaReporter";

    /**
     * Public and shared across threads through a synchronized HashMap; nothing in this class reads it.
     */
    public static final Map<String, String> customParams = Collections.synchronizedMap(new HashMap<>());

    /**
     * 上报当改动时加载补丁失败
     *
     * @param patchInfo      补丁类
     * @param isNewloadfine  新补丁加载是否成功
     * @param currentPatchId 补丁id
     */
    public static void reportLoadFailedChanged(PatchInfo patchInfo, boolean isNewloadfine, String currentPatchId, int loadCode) {

        // Any exception, including a NullPointerException from a null patchInfo, is caught below
        // and only logged.
        try {
            if (!AbTest.instance().isFlowControl("ab_upgrade_report_loaded_fail_changed", false)) {
                return;
            }

            // The value read here is the load result stored by the previous call, not a computed
            // change.
            boolean isChanged = patchInfo.getTinkerLoadResult();

            KenitLogger.info(TAG, "\u8bfb\u53d6\u6570\u636e-->" + isChanged);

            // Reports only a change from success to failure: stored true and now false reports; on
            // the next call the stored value is false, so another failure stays silent.
            if (isChanged && !isNewloadfine) {
                Map<String, String> stringMap = new HashMap<>();

                stringMap.put("event", "changedLoadFail");
                stringMap.put("patch_type", "tinker");
                stringMap.put("patch_version", String.valueOf(patchInfo.getPatchVersion()));
                stringMap.put("patch_id", currentPatchId);
                stringMap.put("loadCode", String.valueOf(loadCode));
                stringMap.put("apk_arch", ApkArchUtil.getApkArch());
                Map<String, Long> longMap = new HashMap<>();

                longMap.put("event_time", System.currentTimeMillis());
                TrackerReporter.report(10295L, null, stringMap, longMap, null);

                KenitLogger.info(TAG, "reportLoadFailedChanged success");
            }

            KenitLogger.info(TAG, "\u5199\u5165\u6570\u636e-->" + isNewloadfine);
            // The new result is stored whether or not a report was sent, and it becomes the
            // baseline for the next call.
            patchInfo.setTinkerLoadResult(isNewloadfine);
        } catch (Exception exception) {
            KenitLogger.info(TAG, NullSafeOps.safeExceptionMessage(exception));
        }
    }

    /**
     * The wrapped map is synchronized, so concurrent puts are safe; any exception is logged
     * instead of thrown.
     */
    public static void addCustomParam(String key, String value) {
        try {
            customParams.put(key, value);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    public static void reportReadConfigPatch(PatchUpgradeInfo info) {
        if (info == null) {
            return;
        }
        try {
            // Failures inside the report are swallowed without logging.
            Map<String, String> stringMap = new HashMap<>();
            stringMap.put("event", "tinkerReadConfigPatch");
            stringMap.put("patch_type", "tinker");
            stringMap.put("patch_version", String.valueOf(info.patchVersion));
            stringMap.put("patch_id", info.md5);
            stringMap.put("apk_arch", ApkArchUtil.getApkArch());
            Map<String, Long> longMap = new HashMap<>();
            longMap.put("event_time", System.currentTimeMillis());
            TrackerReporter.report(10295L, null, stringMap, longMap, null);
        } catch (Exception e) {
        }
    }

    public static void reportTinkerCrash(Map<String, String> tinkerCrashCustomMessage) {
        try {
            final Map<String, String> stringMap = new HashMap<>();
            stringMap.put("event", "tinker_crash");
            // Custom entries are copied after "event", so a custom "event" key replaces it;
            // apk_arch is written afterwards and always wins.
            if (tinkerCrashCustomMessage != null && !tinkerCrashCustomMessage.isEmpty()) {
                stringMap.putAll(tinkerCrashCustomMessage);
            }
            stringMap.put("apk_arch", ApkArchUtil.getApkArch());
            final Map<String, Long> longMap = new HashMap<>();
            longMap.put("event_time", System.currentTimeMillis());
            TrackerReporter.report(10295L, null, stringMap, longMap, null);
            Logger.i(TAG, stringMap.toString());
        } catch (Throwable ignored) {
        }
    }

    public static void reportKillProcess() {
        boolean reportKenitKillProcess = false;

        // The flag check has its own try, so an AB failure counts as disabled.
        try {
            reportKenitKillProcess = AbTest.instance().isFlowControl("ab_report_tinker_kill_process_5550",
                    false);
        } catch (Throwable ignored) {
        }

        if (!reportKenitKillProcess) {
            return;
        }

        try {
            Logger.i(TAG, "check if Kenit KillProcess");
            final Set<String> cleanPatchKillProcess = ShareKenitInternals.getkillAllOtherProcessName();
            final Set<String> loadNewPatchKillProcess = ShareKenitInternals.getkillProcessExceptMainName();
            StringBuilder cleanPatchKillProcessResult = new StringBuilder();
            StringBuilder loadNewPatchKillProcessResult = new StringBuilder();

            // Clean-patch names end with ';' and load-patch names with ','; e.g. {"a","b"} gives
            // "a;b;", in the set's iteration order.
            for (String str : cleanPatchKillProcess) {
                cleanPatchKillProcessResult.append(str).append(";");
            }

            for (String str : loadNewPatchKillProcess) {
                loadNewPatchKillProcessResult.append(str).append(",");
            }

            String cleanPatchKillProcessString = cleanPatchKillProcessResult.toString();
            String loadNewPatchKillProcessString = loadNewPatchKillProcessResult.toString();

            // Nothing is sent when neither set named a process.
            if (TextUtils.isEmpty(cleanPatchKillProcessString) && TextUtils.isEmpty(loadNewPatchKillProcessString)) {
                Logger.i(TAG, "Kenit didn't KillProcess");
                return;
            }

            Logger.i(TAG, "cleanPatchKillProcess:" + cleanPatchKillProcessString);
            Logger.i(TAG, "loadNewPatchKillProcess:" + loadNewPatchKillProcessString);
            Map<String, String> stringMap = new HashMap<>();
            stringMap.put("event", "kill_process");

            if (!TextUtils.isEmpty(cleanPatchKillProcessString)) {
                stringMap.put("clean_patch_kill_process", cleanPatchKillProcessString);
            }

            if (!TextUtils.isEmpty(loadNewPatchKillProcessString)) {
                stringMap.put("load_new_patch_kill_process", loadNewPatchKillProcessString);
            }

            stringMap.put("apk_arch", ApkArchUtil.getApkArch());
            Map<String, Long> longMap = new HashMap<>();
            longMap.put("event_time", System.currentTimeMillis());
            TrackerReporter.report(10295L, null, stringMap, longMap, null);
            Logger.i(TAG, stringMap.toString());
        } catch (Throwable ignored) {
        }
    }

    public static void reportIfNewPatch(Context context) {
        Logger.i(TAG, "reportAndClearCount");
        PatchInfo patchInfo = PatchInfo.getInstance();
        long reportPatchVersion = KenitSpUtils.getLong(context, "report_patch_version", 0L);

        // The default of 0 means that any positive patch version triggers the first report; e.g.
        // stored 5 and current 6 reports and stores 6.
        if (reportPatchVersion < patchInfo.getPatchVersion()) {
            Logger.i(TAG, "start report");
            // The version is saved before reporting, so a failed report is not retried for that
            // version.
            KenitSpUtils.putLong(context, "report_patch_version", patchInfo.getPatchVersion());
            reportDexOptResult(context);
        }
    }

    public static void reportDexOptResult(Context context) {
        try {
            Intent intent = KenitHelper.getKenitInstance().getTinkerResultIntent();

            // Without the result intent there is nothing to describe, so nothing is sent.
            if (intent == null) {
                Logger.i(TAG, "Report failed");
                return;
            }

            boolean hasOat = intent.getBooleanExtra("intent_patch_oat_file_exist", false);
            // A value of -1 means the extra was absent.
            int hasElfFile = intent.getIntExtra("intent_patch_oat_file_check_result", -1);
            Map<String, String> map = new HashMap<>();
            long tinkerPatchVersion = PatchInfo.getInstance().getPatchVersion();
            map.put("event", "dex_opt_exist");
            map.put("has_oat", hasOat ? "1" : "0");
            map.put("patch_version", String.valueOf(tinkerPatchVersion));
            map.put("has_check_elf_file", "" + hasElfFile);
            map.put("load_patch_result", String.valueOf(ShareIntentUtil.getIntentReturnCode(intent)));
            Map<String, Long> longMap = new HashMap<>();
            // Both stored timings fall back to -1 when they were never written.
            longMap.put("TINKER_PATCH_USE_TIME", KenitSpUtils.getLong(context, "kenit_patch_use_time", -1L));
            longMap.put("TINKER_OPT_USE_TIME", KenitSpUtils.getLong(context, "kenit_opt_use_time", -1L));
            longMap.put("create_class_loader_use_time", ShareKenitInternals.createNewClassLoaderCostTime);

            // Process.getStartElapsedRealtime exists only from API 24 (N); on older devices
            // process_use_time is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                long startElapsedRealTime = Process.getStartElapsedRealtime();
                // Time since this process started; e.g. start 1000 ms and now 4500 ms gives 3500.
                longMap.put("process_use_time", SystemClock.elapsedRealtime() - startElapsedRealTime);
            }

            TrackerReporter.report(10295L, null, map, longMap, null);
            Logger.i(TAG, map.toString());
        } catch (Throwable thr) {
            // Errors are printed to the stack trace only; the caller never sees them.
            thr.printStackTrace();
        }
    }
}
