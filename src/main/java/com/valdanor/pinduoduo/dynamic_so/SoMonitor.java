/*
 * Turns so loading, fetch, unzip, unpack and fix events into custom tracker reports. Every path
 * ends in trackReport. trackReport stamps the build number as internal_version, builds a
 * CustomReport from string tags, optional long fields and string extras under a numeric report id,
 * and hands it to ITracker.PMMReport. onReport dispatches ReportEvent objects by code, while the
 * other public methods are called with plain values and build their own maps, setting a type tag
 * that tells apart reports sharing one id. The only shared state is two concurrent name sets that
 * limit unpack status reports per so name.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.os.Looper;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessInfo;
import com.melvetor.android.common.build.SoBuildInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class SoMonitor {

    /**
     * Names already reported with status success by reportUnpackStatus; nothing here ever removes
     * an entry.
     */
    private static final Set<String> successSoNames = new CopyOnWriteArraySet<>();
    /**
     * Same for status fail; the two sets are kept apart so one so name can still be reported once
     * as success and once as fail.
     */
    private static final Set<String> failSoNames = new CopyOnWriteArraySet<>();

    /**
     * Routes by event code: 1 to 3 go to SoLoadReporter as start, success and fail, and 4 is the
     * delayed block report. 5 and 6 forward the event's own maps unchanged under two different
     * report ids, and 7 is the deduplicated unpack status. Any other code is only logged.
     */
    public static void onReport(final ReportEvent event) {

        switch (event.getEventCode()) {
            case 1:
                SoLoadReporter.getInstance().reportStart(event);
                break;
            case 2:
                SoLoadReporter.getInstance().reportSuccess(event);
                break;
            case 3:
                SoLoadReporter.getInstance().reportFail(event);
                break;
            case 4:
                reportSoBlock(event);
                break;
            case 5:
                trackWithExtras(event.getStringParams(), event.getLongParams(), event.getExtraParams(), 91471);
                break;
            case 6:
                trackWithExtras(event.getStringParams(), event.getLongParams(), event.getExtraParams(), 91482);
                break;
            case 7:
                reportUnpackStatus(event);
                break;
            default:
                Logger.e("Pdd.SoMonitor", "onReport soName: " + event.getEventName() + ", unknown type: " + event.getEventCode());
                break;
        }
    }

    /**
     * This report, reportVersionBlock and reportSoAdvancedFix share report id 91370 and differ
     * only by their type tag; result is sent as its decimal string.
     */
    public static void reportSoMoveComp(int result, String key, String componentId, String compVersion, String virtualVersion) {
        HashMap<String, String> tags = new HashMap<>(4);
        NullSafeOps.safePut(tags, "type", "so_move_comp_result");
        NullSafeOps.safePut(tags, "result", String.valueOf(result));
        NullSafeOps.safePut(tags, "so_name", key);
        HashMap<String, String> extras = new HashMap<>(4);
        NullSafeOps.safePut(extras, "component_id", componentId);
        NullSafeOps.safePut(extras, "comp_version", compVersion);
        NullSafeOps.safePut(extras, "virtual_version", virtualVersion);
        trackWithBasicInfo(tags, extras, 91370);
    }

    public static void reportVersionBlock(String defaultVersion, String componentId) {
        HashMap<String, String> tags = new HashMap<>(4);
        NullSafeOps.safePut(tags, "type", "so_ready_version_block");
        NullSafeOps.safePut(tags, "so_name", defaultVersion);
        HashMap<String, String> extras = new HashMap<>(4);
        NullSafeOps.safePut(extras, "component_id", componentId);
        trackWithBasicInfo(tags, extras, 91370);
    }

    /**
     * status is the fix stage passed by SoAdvancedFixTask (start, success or fake_success).
     * result_version is added only for a non-empty findVersion, so the start report, which passes
     * null, has none. info must be non-null because its fields are read directly.
     */
    public static void reportSoAdvancedFix(String status, SoBuildInfo info, String targetVersion, String findVersion) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safePut(tags, "type", "so_advanced_fix");
        NullSafeOps.safePut(tags, "fix_status", status);
        NullSafeOps.safePut(tags, "so_name", info.soName);
        NullSafeOps.safePut(tags, "local_version", info.version);
        NullSafeOps.safePut(tags, "target_version", targetVersion);
        HashMap<String, String> extras = new HashMap<>();
        NullSafeOps.safePut(extras, "component_id", info.uniqueName);
        NullSafeOps.safePut(extras, "virtual_version", info.virtualVersion);
        if (!TextUtils.isEmpty(findVersion)) {
            NullSafeOps.safePut(extras, "result_version", findVersion);
        }
        trackWithBasicInfo(tags, extras, 91370);
    }

    /**
     * Fetch and unzip share one report id and the type tag tells them apart; error_code goes into
     * tags, not extras, and only when an error is given.
     */
    public static void reportFetchOrUnzip(String key, boolean isFetch, boolean success, long cost, long cpuCost, String msg, DynamicSoError error) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safePut(tags, "type", isFetch ? "fetch" : "unzip");
        NullSafeOps.safePut(tags, "so_name", key);
        NullSafeOps.safePut(tags, "success", String.valueOf(success));
        HashMap<String, Long> longFields = new HashMap<>();
        NullSafeOps.safePut(longFields, "spend_time", cost);
        NullSafeOps.safePut(longFields, "spend_time_cpu", cpuCost);
        HashMap<String, String> extras = new HashMap<>();
        if (!TextUtils.isEmpty(msg)) {
            NullSafeOps.safePut(extras, "err_msg", msg);
        }
        if (error != null) {
            NullSafeOps.safePut(tags, "error_code", String.valueOf(error.getCode()));
        }
        trackWithExtras(tags, longFields, extras, 91478);
    }

    /**
     * A non-empty result marks a cache clear: it sets the clear_cache tag to true and keeps result
     * as clear_cache_result in extras.
     */
    public static void reportSingleUnzip(String key, boolean success, boolean fromInit, long cost, long cpuCost, boolean inMemSuccess, String msg, String result, DynamicSoError error) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safePut(tags, "type", "single_unzip");
        NullSafeOps.safePut(tags, "so_name", key);
        NullSafeOps.safePut(tags, "success", String.valueOf(success));
        NullSafeOps.safePut(tags, "success_in_mem", String.valueOf(inMemSuccess));
        NullSafeOps.safePut(tags, "from_init", String.valueOf(fromInit));
        HashMap<String, Long> longFields = new HashMap<>();
        NullSafeOps.safePut(longFields, "spend_time", cost);
        NullSafeOps.safePut(longFields, "spend_time_cpu", cpuCost);
        HashMap<String, String> extras = new HashMap<>();
        if (!TextUtils.isEmpty(msg)) {
            NullSafeOps.safePut(extras, "err_msg", msg);
        }
        if (!TextUtils.isEmpty(result)) {
            NullSafeOps.safePut(tags, "clear_cache", String.valueOf(true));
            NullSafeOps.safePut(extras, "clear_cache_result", result);
        }
        if (error != null) {
            NullSafeOps.safePut(tags, "error_code", String.valueOf(error.getCode()));
        }
        trackWithExtras(tags, longFields, extras, 91478);
    }

    /**
     * Unlike the unpack status events routed through onReport, these reports are not deduplicated,
     * and the process name comes from ProcessInfo.currentProcessName.
     */
    public static void reportMemSoUnpack(String soName, String status, String unpackErr, String errMsg) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safePut(tags, "type", "mem_so_unpack");
        NullSafeOps.safePut(tags, "so_name", soName);
        NullSafeOps.safePut(tags, "status", status);
        NullSafeOps.safePut(tags, "process_name", ProcessInfo.currentProcessName);
        HashMap<String, String> extras = new HashMap<>();
        if (!TextUtils.isEmpty(errMsg)) {
            NullSafeOps.safePut(extras, "err_msg", errMsg);
        }
        if (!TextUtils.isEmpty(unpackErr)) {
            NullSafeOps.safePut(extras, "unpack_err_msg", unpackErr);
        }
        trackWithBasicInfo(tags, extras, 91471);
    }

    /**
     * Sends no extras map; trackReport passes the null straight to the builder.
     */
    public static void reportIllegalLoadSo(String key) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safePut(tags, "type", "illegal_load_so");
        NullSafeOps.safePut(tags, "so_name", key);
        NullSafeOps.safePut(tags, "process_name", ProcessInfo.getProcessName());
        trackWithBasicInfo(tags, null, 91729);
    }

    public static void reportInvalidSoMd5(String legalName, String dirNane) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safePut(tags, "type", "invalid_so_md5");
        NullSafeOps.safePut(tags, "so_name", legalName);
        HashMap<String, String> extras = new HashMap<>();
        NullSafeOps.safePut(extras, "dir_name", dirNane);
        trackWithBasicInfo(tags, extras, 91729);
    }

    /**
     * Time and counts go as long fields, with no extras.
     */
    public static void reportInvalidSoMd5Task(long spendTime, long checkCount, long deleteCount) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safePut(tags, "type", "invalid_so_md5_task");
        HashMap<String, Long> longFields = new HashMap<>();
        NullSafeOps.safePut(longFields, "spend_time", spendTime);
        NullSafeOps.safePut(longFields, "check_count", checkCount);
        NullSafeOps.safePut(longFields, "delete_count", deleteCount);
        trackWithExtras(tags, longFields, null, 91729);
    }

    /**
     * Nothing is sent when either version is null; this report keys its kind under eventType
     * rather than type.
     */
    public static void reportDelBigVersion(String componentId, String version, String buildInVersion, String subVersion, String buildInSubVersion) {
        if (version == null || buildInVersion == null) {
            return;
        }
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safePut(tags, "eventType", "opt_del_big_version");
        NullSafeOps.safePut(tags, "componentId", componentId);
        NullSafeOps.safePut(tags, "isSo", "true");
        HashMap<String, String> extras = new HashMap<>();
        NullSafeOps.safePut(extras, "comp_version", version);
        NullSafeOps.safePut(extras, "comp_v_version", subVersion);
        NullSafeOps.safePut(extras, "build_in_version", buildInVersion);
        NullSafeOps.safePut(extras, "build_in_v_version", buildInSubVersion);
        trackWithBasicInfo(tags, extras, 91360);
    }

    /**
     * isMainThread must be read before posting because the task later runs on the shared Tool
     * handler, where the check would describe that thread instead of the caller's; the delay given
     * is 30000.
     */
    public static void reportSoBlock(final ReportEvent event) {
        // Thread is captured now, the report itself is posted with a delay
        final boolean isMain = isMainThread();
        Runnable task = () -> reportBlockWithExtras(event, isMain);
        HandlerBuilder.shareHandler(ThreadBiz.Tool).postDelayed("SoMonitor#reportDynamicSoBlock", task, 30000);
    }

    private static void reportUnpackStatus(final ReportEvent event) {
        // Events without a so_name are dropped, and statuses other than success and fail are
        // ignored.
        String soName = (String) NullSafeOps.safeGet(event.getStringParams(), "so_name");
        if (TextUtils.isEmpty(soName)) {
            return;
        }
        // Each so name is reported at most once per status
        String status = (String) NullSafeOps.safeGet(event.getStringParams(), "status");
        if (TextUtils.equals("success", status)) {
            // add is a single atomic step that returns false if the name is already present, so
            // only one thread reports it.
            if (successSoNames.add(soName)) {
                trackReport(event.getStringParams(), event.getLongParams(), event.getExtraParams(), 91471, false);
            }
        } else if (TextUtils.equals("fail", status)) {
            if (failSoNames.add(soName)) {
                trackReport(event.getStringParams(), event.getLongParams(), event.getExtraParams(), 91471, false);
            }
        }
    }

    /**
     * Shortcut for reports that carry no long fields.
     */
    private static void trackWithBasicInfo(Map<String, String> tags, Map<String, String> extras, long reportId) {
        trackWithExtras(tags, null, extras, reportId);
    }

    private static void trackWithExtras(Map<String, String> tags, Map<String, Long> longFields, Map<String, String> extras, long reportId) {
        trackReport(tags, longFields, extras, reportId, false);
    }

    /**
     * The internal_version key is written into the tags map passed in, so the caller's map is
     * changed. Every caller in this class passes enableGzip as false.
     */
    private static void trackReport(Map<String, String> tags, Map<String, Long> longFields, Map<String, String> extras, long reportId, boolean enableGzip) {
        NullSafeOps.safePut(tags, "internal_version", AppBuildConfig.buildNumber);
        CustomReport.CustomReportBuilder builder = new CustomReport.CustomReportBuilder()
                .setReportId(reportId)
                .setTags(tags)
                .setLongFields(longFields)
                .setExtras(extras);
        if (enableGzip) {
            builder.enableGzip();
        }
        CustomReport report = builder.build();
        ITracker.PMMReport().report(report);
    }

    /**
     * True only when called on the thread that owns the main Looper.
     */
    private static boolean isMainThread() {
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    /**
     * Runs after the delay, so process name and so build type are read at send time, while
     * main_thread uses the value captured when the block was first reported.
     */
    private static void reportBlockWithExtras(final ReportEvent event, final boolean isMain) {
        event.putString("process_name", ProcessInfo.getProcessName());
        event.putString("main_thread", String.valueOf(isMain));
        event.putString("so_type_v2", String.valueOf(DynamicSoInit.getSoBuildType(event.getEventName())));
        trackWithExtras(event.getStringParams(), event.getLongParams(), event.getExtraParams(), 91415);
    }

}
