/*
 * Builds and sends component statistics: update status, perceived versions, deletions, first hits,
 * and file-separate and move patches. Most methods fetch the reporter from VitaContext on each
 * call and return quietly when it is null. They build tag and field maps with
 * ConcurrentMapBuilder. Component keys pass through CompIdUtils.getCompId, so listed keys go out
 * hashed. The two delete reports go through ReportUtil.reportData instead. getConfigValue returns
 * an experiment value only when an AB check passes.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.report2.PatchReport;
import com.valdanor.pinduoduo.arch.vita.inner.DownloadDiffHelper;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentReporter {

    /**
     * Does nothing for a null event, a null info or a missing reporter. Otherwise it sends one
     * "component_update_status" event with tag, string, float and long maps.
     */
    public static void reportUpdateStatus(PatchReport.PatchEvent patchEvent, CompDownloadInfo info) {
        if (info == null || patchEvent == null) {
            return;
        }
        VitaManager.StatsReporter reporter = getReportClient();
        if (reporter == null) {
            return;
        }

        // The diff type comes from info and the first element of downloadingMeta. It drives
        // compressType, isDiff, is_full and patch_type.
        DownloadDiffHelper.DiffType diffType = DownloadDiffHelper.resolveDiffType(info, info.downloadingMeta.first);
        // Defaults to "zip". BR types become "br" and Z7 types become "7z", so ZIP_DIFF, ZIP_FULL
        // and any other type stay "zip".
        String compressType = "zip";
        if (diffType == DownloadDiffHelper.DiffType.BR_DIFF || diffType == DownloadDiffHelper.DiffType.BR_FULL) {
            compressType = "br";
        }
        if (diffType == DownloadDiffHelper.DiffType.Z7_DIFF || diffType == DownloadDiffHelper.DiffType.Z7_FULL) {
            compressType = "7z";
        }
        // isDiff is true for the three DIFF types. isNewInstall is true when localVersion is empty
        // or equals "0.0.0". downloadPriority goes through PatchReport.StatusCodes.mapCode before
        // being stringified.
        ConcurrentMapBuilder<String> tagBuilder = ConcurrentMapBuilder.of("eventType", patchEvent.label)
            .put("componentId", CompIdUtils.getCompId(info.remoteInfo.componentId))
            .put("isDiff", String.valueOf(diffType == DownloadDiffHelper.DiffType.BR_DIFF
                || diffType == DownloadDiffHelper.DiffType.Z7_DIFF || diffType == DownloadDiffHelper.DiffType.ZIP_DIFF))
            .put("compressType", compressType)
            .put("verifySignResult", String.valueOf(info.verifySignResult))
            .put("isSupportZipDiff", String.valueOf(info.isSupportZipDiff))
            .put("isZipDiffPackage", String.valueOf(info.isZipDiffPackage))
            .put("processName", ProcessUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
            .put("isNewInstall", String.valueOf(TextUtils.isEmpty(info.localVersion)
                || NullSafeOps.safeStringEquals("0.0.0", info.localVersion)))
            .put("reWritedHost", info.reWritedHost)
            .put("downloadPriority", String.valueOf(PatchReport.StatusCodes.mapCode(info.downloadPriority)))
            .put("isFileSeparatePatchCompId", String.valueOf(VitaContext.getSeparatePatchManager().isFileSeparatePatchCompId(info.remoteInfo.componentId)));
        // Added only when non-empty, so the tag is absent rather than blank.
        if (!TextUtils.isEmpty(info.zipDiffFiles)) {
            tagBuilder.put("zipDiffFiles", info.zipDiffFiles);
        }
        Map<String, String> tags = tagBuilder.getMap();

        // Download size is the only float value. The durations and the verify-sign size go into
        // the long map.
        Map<String, Float> values = ConcurrentMapBuilder.of("downloadSize", info.downloadSize).getMap();
        Map<String, Long> times = ConcurrentMapBuilder.of("downloadTime", info.downloadTime)
            .put("decryptTime", info.decryptTime)
            .put("decompressTime", info.decompressTime)
            .put("verifySignSize", info.verifySignSize)
            .put("verifySignTime", info.verifySignTime)
            .put("patchTime", info.patchTime)
            .put("patchUpgradeTime", info.patchUpgradeTime).getMap();
        // These fields are serialized to JSON and nested under the "ext" key of the string field
        // map below.
        Map<String, String> exts = ConcurrentMapBuilder.of("status", String.valueOf(patchEvent.code))
            .put("patch_type", String.valueOf(diffType.code))
            .put("security_level", String.valueOf(info.remoteInfo.securityLevel))
            .put("security_version", String.valueOf(VitaContext.getCipher().getCipherVersion())).getMap();
        // String fields start from the shared resource tags and then add event-specific entries.
        // is_full is true for the three FULL types.
        reporter.onStats("component_update_status",
            tags,
            buildComponentTags(info)
                .put("event", patchEvent.label)
                .put("old_version", info.localVersion)
                .put("is_full", String.valueOf(diffType == DownloadDiffHelper.DiffType.BR_FULL
                    || diffType == DownloadDiffHelper.DiffType.Z7_FULL || diffType == DownloadDiffHelper.DiffType.ZIP_FULL))
                .put("is_degrade", String.valueOf(info.isDegrade))
                .put("downloadUrl", info.downloadUrl)
                .put("isFrag", String.valueOf(info.isFrag))
                .put("ext", GsonUtil2.toJson(exts)).getMap(),
            values,
            times);
    }

    /**
     * Sends one event per non-null entry, with event "perceive_version" and only the string field
     * map. Null entries are skipped, and the reporter is looked up again for each entry.
     */
    public static void reportPerceiveVersion(List<CompDownloadInfo> list) {
        if (list == null || NullSafeOps.safeListSize(list) <= 0) {
            return;
        }
        for (CompDownloadInfo info : list) {
            if (info == null) {
                continue;
            }
            VitaManager.StatsReporter reporter = getReportClient();
            if (reporter == null) {
                continue;
            }

            reporter.onStats("component_update_status",
                null,
                buildComponentTags(info)
                    .put("event", "perceive_version")
                    .getMap(),
                null,
                null);
        }
    }

    /**
     * Size is sent in kilobytes: 2048 bytes becomes 2.0. deleteReason is sent under the "version"
     * field, and the raw compKey appears only in the log line.
     */
    public static void reportDeleteComponent(String compKey, long compLen, String deleteReason, String deleteType) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringValueMap = new HashMap<>();
        Map<String, Float> floatValueMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap, "compId", CompIdUtils.getCompId(compKey));
        NullSafeOps.safeMapPut(tagMap, "type", deleteType);
        NullSafeOps.safeMapPut(floatValueMap, "size", compLen / 1024f);
        NullSafeOps.safeMapPut(stringValueMap, "version", deleteReason);
        ReportUtil.reportData("deletableManualComponents", tagMap, stringValueMap, floatValueMap, null);
        Logger.i("Vita.ApmTool", "report delete component info, compKey=%s version=%s size=%d",
            compKey, deleteReason, compLen);
    }

    /**
     * Same event name and size conversion as reportDeleteComponent. The directory name is a string
     * field, and there is no compId tag.
     */
    public static void reportDeleteDir(String compKey, long compLen, String deleteType) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringValueMap = new HashMap<>();
        Map<String, Float> floatValueMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap, "type", deleteType);
        NullSafeOps.safeMapPut(stringValueMap, "dirName", compKey);
        NullSafeOps.safeMapPut(floatValueMap, "size", compLen / 1024f);
        ReportUtil.reportData("deletableManualComponents", tagMap, stringValueMap, floatValueMap, null);
        Logger.i("Vita.ApmTool", "report delete component info, dirName=%s size=%d",
            compKey, compLen);
    }

    /**
     * Returns defaultValue when the "ab_vita_clean_comp_5890" flow-control check fails or no
     * config center is set. Otherwise it returns the experiment value, with defaultValue as the
     * provider's fallback.
     */
    public static String getConfigValue(String key, String defaultValue) {
        // ab
        boolean vitaCleanExp = AbTest.instance().isFlowControl("ab_vita_clean_comp_5890", true);
        if (!vitaCleanExp) {
            return defaultValue;
        }

        // config
        ConfigProvider configProvider = VitaContext.getConfigCenter();
        if (configProvider == null) {
            return defaultValue;
        }
        return configProvider.getExpValue(key, defaultValue);
    }

    /**
     * Sends "firstHit". A null relativePath becomes "". rate is sent as the long value
     * firstLoadTime. deviceOptExpValue comes from getConfigValue with "0" as the default.
     */
    public static void reportFirstHit(String compId, boolean hit, String relativePath, String version,
        long rate, boolean isFetching) {
        VitaManager.StatsReporter reporter = getReportClient();
        if (reporter == null) {
            return;
        }

        reporter.onStats("firstHit",
            ConcurrentMapBuilder.of("compId", CompIdUtils.getCompId(compId)).put("hit", String.valueOf(hit))
                .put("isSo", String.valueOf(VitaUtils.isSplitPackage(compId)))
                .put("isFetching", String.valueOf(isFetching))
                .put("processName", ProcessUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                .put("deviceOptExpValue", getConfigValue("ab_storage_low_system_device_opt", "0"))
                .getMap(),
            ConcurrentMapBuilder.of("relativePath", relativePath == null ? "" : relativePath).put("version", version)
                .getMap(),
            null,
            ConcurrentMapBuilder.of("firstLoadTime", rate).getMap());
    }

    /**
     * Sends "file_sep_patch". updateResult becomes a tag only when non-empty, errorMsg is a string
     * field, and costTime is a long value.
     */
    public static void reportFilePatch(PatchReport.PatchEvent event, String compId, String updateResult,
        String errorMsg, long costTime) {
        VitaManager.StatsReporter reporter = getReportClient();
        if (reporter == null) {
            return;
        }

        Map<String, String> tags = ConcurrentMapBuilder.of("eventType", event.label)
            .put("componentId", CompIdUtils.getCompId(compId)).getMap();
        if (!TextUtils.isEmpty(updateResult)) {
            NullSafeOps.safeMapPut(tags, "updateResult", updateResult);
        }

        reporter.onStats("file_sep_patch",
            tags,
            ConcurrentMapBuilder.of("errorMsg", errorMsg).getMap(),
            null,
            ConcurrentMapBuilder.of("costTime", costTime).getMap());
    }

    /**
     * Same shape as reportFilePatch, but under "move_comp_patch" and with an extra isSo tag.
     */
    public static void reportMovePatch(PatchReport.MoveCompBackEvent event, String compId, String updateResult,
        String errorMsg, long costTime) {
        VitaManager.StatsReporter reporter = getReportClient();
        if (reporter == null) {
            return;
        }

        Map<String, String> tags = ConcurrentMapBuilder.of("eventType", event.label)
            .put("componentId", CompIdUtils.getCompId(compId))
            .put("isSo", String.valueOf(VitaUtils.isSplitPackage(compId)))
            .getMap();
        if (!TextUtils.isEmpty(updateResult)) {
            NullSafeOps.safeMapPut(tags, "updateResult", updateResult);
        }

        reporter.onStats("move_comp_patch",
            tags,
            ConcurrentMapBuilder.of("errorMsg", errorMsg).getMap(),
            null,
            ConcurrentMapBuilder.of("costTime", costTime).getMap());
    }

    /**
     * May return null, and every caller that sends through it checks for that before building
     * maps.
     */
    private static VitaManager.StatsReporter getReportClient() {
        return VitaContext.getReporter();
    }

    /**
     * Common resource tags shared by the update and perceive events. data_version is fixed at
     * "0.0.1". The builder is returned so callers can keep adding entries.
     */
    private static ConcurrentMapBuilder<String> buildComponentTags(CompDownloadInfo info) {
        return ConcurrentMapBuilder.of("resource_type", "component")
            .put("resource_id", CompIdUtils.getCompId(info.remoteInfo.componentId))
            .put("resource_version", info.remoteInfo.version)
            .put("data_version", "0.0.1");
    }

}
