/*
 * Static helpers that decide whether the current process may apply a hotfix patch, apply it
 * through EfixLoaderManager, and send telemetry about load outcomes and costs to the PMM tracker.
 * applyHotfix first goes through shouldLoadPatch, which fills the shared processName and
 * isMainProcess fields; the main-process check after the load and the preloader read that state
 * later. Every report variant that sends data ends in reportToPmm; the variants differ in
 * sampling, in the flag that picks the report id, and in the tag and cost maps they pass. Patch
 * identity lives in PatchRunningInfo, written by setPatchInfo and read by isPatchLoaded.
 */
package com.android.efix.load;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessInfo;
import com.android.efix.BuildInfo;
import com.android.efix.EfixAdapterHolder;
import com.android.efix.EfixLogger;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.volantis2.PatchAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class EfixUtils {

    /**
     * A patch counts as loaded only when a positive version is recorded and the type is exactly
     * "efix"; a version stored with any other type gives false.
     */
    public static boolean isPatchLoaded() {
        return PatchRunningInfo.LOAD_PATCH_VERSION > 0
                && TextUtils.equals(PatchRunningInfo.PATCH_TYPE, "efix");
    }

    /**
     * Skips work when the same efix version is already active; otherwise the load is bracketed by
     * a begin event and a success or failure event. Throwables from the checks or the load are
     * caught, logged and reported as hotfix_exception instead of reaching the caller.
     */
    static void applyHotfix(Context context, long version) {
        try {
            if (isPatchLoaded() && version == PatchRunningInfo.LOAD_PATCH_VERSION) {
                Logger.i("EfixUtils", "same version patch already apply");
                return;
            }

            // shouldLoadPatch must run before isMainProcess is read below, because it calls
            // getProcessName, which sets that flag on its first call.
            if (!shouldLoadPatch(context)) {
                return;
            }

            report("hotfix_begin", version, null);
            boolean b = EfixLoaderManager.getInstance(context).loadHotfix(version);
            // First-load recording happens only in the main process, so sub-processes write no
            // first-load markers.
            if (b && isMainProcess) {
                recordFirstLoad();
            }
            String event = b ? "hotfix_suc" : "hotfix_fail";
            report(event, version, null);
            EfixLogger.enableLogging();
        } catch (Throwable e) {
            report("hotfix_exception", version, null);
            Logger.e("EfixUtils", "hotfix exception", e);
        }
    }

    /**
     * Cached by the first getProcessName call; null means not yet resolved. There is no locking,
     * so two threads making the first call at once may both resolve it.
     */
    static String processName;
    /**
     * Stays false until getProcessName has run, so code reading it earlier treats the process as a
     * sub-process.
     */
    static boolean isMainProcess;

    /**
     * Resolves once and caches the result, e.g. process "com.app:push" for package com.app gives
     * "push", while "com.app" itself gives "main" and sets isMainProcess.
     */
    static String getProcessName(Context context) {
        if (processName == null) {
            processName = resolveProcessName(context);
            isMainProcess = "main".equals(processName);
        }

        return processName;
    }

    public static void reportKeyValue(String event, long version, String key, String value) {
        Map<String, String> extraTags = new HashMap<>();
        extraTags.put(key, value);
        report(event, version, extraTags);
    }

    public static void report(String event, long version, Map<String, String> extraTags) {
        reportWithCosts(event, version, extraTags, null);
    }

    /**
     * Null until the first sampled report; after that the decision is fixed for the life of the
     * process.
     */
    private static Boolean sampled;

    public static void reportSampled(String event, long version, Map<String, String> extraTags, Map<String, Long> costs) {
        // Sampling decision is made once per process: 20% of processes report.
        if (sampled == null) {
            // nextInt(1000) returns 0 to 999, so the 200 values 0 to 199 pass.
            sampled = new Random().nextInt(1000) < 200;
        }

        if (sampled) {
            reportWithCosts(event, version, extraTags, costs);
        } else {
            Logger.i("EfixUtils", "sample reject reportToPmm event: %s, %s, %s, %s.", event, version,
                    String.valueOf(extraTags), String.valueOf(costs));
        }
    }

    public static void reportSimple(String patchEvent, long version) {
        reportNoSample(patchEvent, version, null);
    }

    public static void reportNoSampleKeyValue(String event, long version, String key, String value) {
        Map<String, String> extraTags = new HashMap<>();
        extraTags.put(key, value);
        reportNoSample(event, version, extraTags);
    }

    /**
     * Passes false to reportToPmm, which makes the report id the last update time instead of the
     * first install time.
     */
    public static void reportNoSample(String event, long version, Map<String, String> extraTags) {
        reportToPmm(false, event, version, extraTags, null);
    }

    /**
     * No sampling happens on this path; the true flag only selects the first install time as the
     * report id.
     */
    public static void reportWithCosts(String event, long version, Map<String, String> extraTags, Map<String, Long> reportCosts) {
        reportToPmm(true, event, version, extraTags, reportCosts);
    }

    /**
     * Sends nothing when no startup cost was measured (zero or negative). new_thread is added only
     * for a positive handler init cost, while the other costs are sent even when zero. The report
     * then goes through the per-process sampling.
     */
    public static void reportLoadCost(String event, long version) {
        if (LoadStats.PerfStatsFields.startupLoadCost <= 0) {
            return;
        }

        Map<String, Long> reportCosts = new HashMap<>();
        reportCosts.put("cost_time", LoadStats.PerfStatsFields.startupLoadCost);
        reportCosts.put("class_loader", LoadStats.PerfStatsFields.classLoaderCost);
        reportCosts.put("new_patch_info_class", LoadStats.PerfStatsFields.parseInfoCost);
        if (LoadStats.PerfStatsFields.handlerInitCost > 0) {
            reportCosts.put("new_thread", LoadStats.PerfStatsFields.handlerInitCost);
        }

        reportSampled(event, version, null, reportCosts);
    }

    /**
     * Stores the active patch type and version, then notifies the adapter, passing
     * GRAY_VERSION_CODE for a positive version and REAl_INTERNAL_VERSION otherwise. Storing
     * version 0 makes isPatchLoaded return false afterwards.
     */
    public static void setPatchInfo(String patchType, long patchVersionCode) {
        PatchRunningInfo.PATCH_TYPE = patchType;
        PatchRunningInfo.LOAD_PATCH_VERSION = patchVersionCode;
        EfixAdapterHolder.getAdapter().reportEvent(
                patchType,
                patchVersionCode,
                patchVersionCode > 0
                        ? PatchRunningInfo.GRAY_VERSION_CODE
                        : PatchRunningInfo.REAl_INTERNAL_VERSION
        );
    }

    // Reports the first successful (or failed) load of each patch version only once.
    public static void recordFirstLoad() {
        // The marker key is per version, e.g. version 12 uses has_record_load_v_12, so each new
        // version is reported once even when an older one already was.
        if (isPatchLoaded()) {
            long version = PatchRunningInfo.LOAD_PATCH_VERSION;
            String key = "has_record_load_v_" + version;
            if (!SpHelper.getBoolean2(key, false)) {
                EfixHandler.getInstance(PddActivityThread.getApplication())
                        .reportAction(PatchAction.LoadOk, version);
                report("first_load_suc", version, null);
                EfixLogger.infoFormat("EfixUtils", "setRecordLoad v: %s.", version);
                SpHelper.putBooleanAsync(key, true);
            }
        } else {
            // With no patch loaded, the version stored under last_load_failed_v is used; the
            // default 0 means there is no failure to report. Success and failure share the key
            // prefix, so a version already recorded as failed is not recorded again as a first
            // success.
            long version = SpHelper.getLong2("last_load_failed_v", 0);
            if (version > 0) {
                String key = "has_record_load_v_" + version;
                if (!SpHelper.getBoolean2(key, false)) {
                    EfixHandler.getInstance(PddActivityThread.getApplication())
                            .reportAction(PatchAction.LoadFail, version);
                    report("first_load_fail", version, null);
                    EfixLogger.infoFormat("EfixUtils", "setRecordLoad v: %s.", version);
                    SpHelper.putBooleanAsync(key, true);
                }
            }
        }
    }

    /**
     * Milliseconds since process start on the elapsed-realtime clock. From API 24 the platform's
     * process start time is used; earlier versions rely on ProcessInfo.launchTime being on that
     * same clock.
     */
    public static long getElapsedSinceStart() {
        long now;
        long start;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            now = SystemClock.elapsedRealtime();
            start = android.os.Process.getStartElapsedRealtime();
        } else {
            now = SystemClock.elapsedRealtime();
            start = ProcessInfo.launchTime;
        }

        return now - start;
    }

    /**
     * The main process always loads. A sub-process loads only if the shared sub-process directory
     * or the directory for its resolved name exists; a name of "unknown" is looked up like any
     * other.
     */
    private static boolean shouldLoadPatch(Context context) {
        // Also initializes isMainProcess, which the next line depends on.
        String currentProcess = getProcessName(context);
        if (isMainProcess) {
            return true;
        }

        StorageHelper helper = new StorageHelper(context);
        if (helper.getSubAvailableDir().exists()) {
            return true;
        }

        return helper.getSpecifyAvailableDir(currentProcess).exists();
    }

    /**
     * Builds tags for the event, the version and the OS SDK, attaches extraTags as extras and the
     * costs as long fields (either may be null). The report flag picks the report id: first
     * install time when true, last update time when false.
     */
    private static void reportToPmm(boolean report, String event, long version, Map<String, String> extraTags, Map<String, Long> reportCosts) {
        Logger.i("EfixUtils", "reportToPmm event: %s, %s, %s, %s.", event, version, String.valueOf(extraTags),
                String.valueOf(reportCosts));
        final Map<String, String> customTags = new HashMap<>();
        customTags.put("custom_event", event);
        customTags.put("custom_patch_version", String.valueOf(version));
        customTags.put("custom_os_v", BuildInfo.SDK_VERSION);
        long efixTrackEventId = report ? EfixAdapterHolder.getEnvironment().getFirstInstallTime() : EfixAdapterHolder.getEnvironment().getLastUpdateTime();
        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setReportId(efixTrackEventId)
                .setTags(customTags)
                .setExtras(extraTags)
                .setLongFields(reportCosts)
                .setFloatFields(null)
                .build();
        ITracker.PMMReport().report(customReport);
    }

    /**
     * Returns "main" for a process named exactly like the package, and the suffix for a name with
     * exactly one colon. It returns "unknown" for an empty name, a name with no colon or several
     * colons, or an empty suffix, e.g. "pkg:" splits into a single element.
     */
    private static String resolveProcessName(Context context) {
        String currentProcess = ProcessUtils.currentProcessName();
        if (TextUtils.isEmpty(currentProcess)) {
            return "unknown";
        }

        if (TextUtils.equals(currentProcess, context.getPackageName())) {
            return "main";
        }

        String[] split = currentProcess.split(":");
        if (split.length == 2 && !TextUtils.isEmpty(split[1])) {
            return split[1];
        }

        return "unknown";
    }

    /**
     * Falls back to "unknown" when the adapter's base version is null or empty.
     */
    public static String getPatchChannel() {
        String channel = EfixAdapterHolder.getAdapter().getBaseVersion();
        return TextUtils.isEmpty(channel) ? "unknown" : channel;
    }
}
