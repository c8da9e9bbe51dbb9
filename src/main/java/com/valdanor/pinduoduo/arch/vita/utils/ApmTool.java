/*
 * Builds metric payloads for component updates, first-hit loads, cleanup and file-separate
 * patching, and sends them to the reporter from VitaContext or to ReportUtil. Methods that use the
 * reporter fetch it first and return or skip when it is null. Update events start from a shared
 * set of fields from getCommonMaps (resource type, id, version and data version), and each caller
 * adds its own event fields before calling map(). Payloads are passed to onStats as string tags,
 * string extras, float measures and long measures, in that order.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownload;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApmTool {
    private static final String TAG = "Vita.ApmTool";

    /**
     * Returns the default value for each metric key: 100.0 for vt_local_extra, vt_lock_file and
     * vt_clean_dir, and 50.0 for the other six keys.
     */
    public static Map<String, Double> defaultSamples() {
        return Maps.create("vt_local_extra", 100.0)
                .put("vt_check_update", 50.0)
                .put("vt_download", 50.0)
                .put("vt_patch", 50.0)
                .put("vt_verify_sign", 50.0)
                .put("vt_lock_file", 100.0)
                .put("vt_clean_dir", 100.0)
                .put("vt_patch_process", 50.0)
                .put("vt_patch_retry", 50.0)
                .map();
    }


    /**
     * Reports one component_update_status event for a patch step, and does nothing if either
     * argument is null or no reporter is set. remoteInfo and downloadingMeta are dereferenced
     * without checks, so they must be non-null.
     */
    public static void metricPatchProcess(VitaConstants.ReportPatchCode code, CompDownloadInfo compDownloadInfo) {
        if (compDownloadInfo == null || code == null) {
            return;
        }
        VitaManager.StatsReporter reporter = getReporter();
        if (reporter == null) {
            return;
        }
        // The patch type comes from the first element of downloadingMeta. It drives compressType,
        // the isDiff tag, the is_full extra and patch_type in ext.
        VitaDownload.PatchType patchType = VitaDownload.getPatchType(compDownloadInfo, compDownloadInfo.downloadingMeta.first);
        String compressType;
        // BR and 7z types get their own names, and every other type falls back to "zip". For
        // example, ZIP_DIFF gives compressType "zip" and isDiff "true".
        switch (patchType){
            case BR_FULL:
            case BR_DIFF:
                compressType = "br";
                break;
            case Z7_FULL:
            case Z7_DIFF:
                compressType = "7z";
                break;
            default:
                compressType = "zip";
        }

        // Every tag value is a String, so booleans and enum-derived values go through
        // String.valueOf. processName is looked up from the current application's context on each
        // call.
        Maps<String> tags = Maps.create("eventType", code.name).put("componentId", CompIdUtils.getCompId(compDownloadInfo.remoteInfo.componentId))
                .put("isDiff", String.valueOf(patchType == VitaDownload.PatchType.BR_DIFF || patchType == VitaDownload.PatchType.Z7_DIFF || patchType == VitaDownload.PatchType.ZIP_DIFF))
                .put("compressType", compressType)
                .put("verifySignResult", String.valueOf(compDownloadInfo.verifySignResult))
                .put("isSupportZipDiff", String.valueOf(compDownloadInfo.isSupportZipDiff))
                .put("isZipDiffPackage", String.valueOf(compDownloadInfo.isZipDiffPackage))
                .put("processName", ProcessUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                .put("isFileSeparatePatchCompId", String.valueOf(VitaContext.getSeparatePatchManager().isFileSeparatePatchCompId(compDownloadInfo.remoteInfo.componentId)));
        // zipDiffFiles is added only when non-empty, and it is added before map() is taken.
        // Otherwise the tag is left out rather than sent as an empty value.
        if (!TextUtils.isEmpty(compDownloadInfo.zipDiffFiles)) {
            tags.put("zipDiffFiles", compDownloadInfo.zipDiffFiles);
        }
        Map<String, String> stringMap = tags.map();

        Map<String, Float> measureFloatMap = Maps.create("downloadSize", compDownloadInfo.downloadSize)
                .map();

        Map<String, Long> measureLongMap = Maps.create("downloadTime", compDownloadInfo.downloadTime)
                .put("decryptTime", compDownloadInfo.decryptTime)
                .put("decompressTime", compDownloadInfo.decompressTime)
                .put("verifySignSize", compDownloadInfo.verifySignSize)
                .put("verifySignTime", compDownloadInfo.verifySignTime)
                .put("patchTime", compDownloadInfo.patchTime)
                .put("patchUpgradeTime", compDownloadInfo.patchUpgradeTime)
                .map();


        // This map is serialized with GsonUtils and nested under the "ext" extra. The status code,
        // patch type id, security level and cipher version therefore travel as a single JSON
        // string.
        Map<String, String> extMap = Maps.create("status", String.valueOf(code.value))
                .put("patch_type", String.valueOf(patchType.id))
                .put("security_level", String.valueOf(compDownloadInfo.remoteInfo.securityLevel))
                .put("security_version", String.valueOf(VitaContext.getCipher().getCipherVersion()))
                .map();


        // is_full is true only for the three FULL types. A type that is neither a listed full type
        // nor a listed diff type reports false for both is_full and isDiff.
        reporter.onStats("component_update_status", stringMap, getCommonMaps(compDownloadInfo).put(
                "event", code.name)
                .put("old_version", compDownloadInfo.localVersion)
                .put("is_full",String.valueOf(patchType == VitaDownload.PatchType.BR_FULL || patchType == VitaDownload.PatchType.Z7_FULL|| patchType == VitaDownload.PatchType.ZIP_FULL))
                .put("is_degrade", String.valueOf(compDownloadInfo.isDegrade))
                .put("downloadUrl", compDownloadInfo.downloadUrl)
                .put("isFrag", String.valueOf(compDownloadInfo.isFrag))
                .put("ext", GsonUtils.toJson(extMap)).map(),
                measureFloatMap,
                measureLongMap);
    }

    /**
     * Emits one perceive_version event per non-null entry, carrying only the common fields. A null
     * or empty list returns at once. The reporter is fetched again for each entry, and a null
     * reporter skips that entry instead of ending the loop.
     */
    public static void metricComponentUpdateEvent(List<CompDownloadInfo> compInfo) {
        if (compInfo == null || SafeCalls.size(compInfo) <= 0) {
            return;
        }
        Iterator<CompDownloadInfo> iterator = SafeCalls.iterator(compInfo);
        while (iterator.hasNext()) {
            CompDownloadInfo info = iterator.next();
            if (info == null) {
                continue;
            }
            VitaManager.StatsReporter reporter = getReporter();
            if (reporter == null) {
                continue;
            }
            reporter.onStats("component_update_status",
                    null,
                    getCommonMaps(info)
                            .put("event", "perceive_version")
                            .map(), null, null);
        }
    }

    private static VitaManager.StatsReporter getReporter() {
        return VitaContext.getReporter();
    }

    /**
     * Returns the builder rather than a map, so callers can chain more put calls before map().
     * data_version is always "0.0.1". remoteInfo must be non-null.
     */
    private static Maps<String> getCommonMaps(final CompDownloadInfo compDownloadInfo) {
        return Maps.create("resource_type", "component")
                .put("resource_id", CompIdUtils.getCompId(compDownloadInfo.remoteInfo.componentId))
                .put("resource_version", compDownloadInfo.remoteInfo.version)
                .put("data_version", "0.0.1");
    }

    /**
     * Reports a deleted component to ReportUtil under deletableManualComponents. compId and type
     * are tags, and version is an extra. The byte size is sent as a float in KB, so 2048 bytes
     * becomes 2.0.
     */
    public static void metricCleanComp(String compKey, long size, String version, String type) {
        HashMap<String, String> stringMap = new HashMap<>();
        HashMap<String, String> stringExtraMap = new HashMap<>();
        HashMap<String, Float> floatExtraMap = new HashMap<>();

        SafeCalls.put(stringMap, "compId", CompIdUtils.getCompId(compKey));
        SafeCalls.put(stringMap, "type", type);

        // 单位KB
        SafeCalls.put(floatExtraMap, "size", size / 1024f);
        SafeCalls.put(stringExtraMap, "version", version);
        ReportUtil.reportData("deletableManualComponents", stringMap, stringExtraMap, floatExtraMap, null);
        Logger.i(TAG, "report delete component info, compKey=%s version=%s size=%d",
                compKey, version, size);
    }

    /**
     * The directory overload reports under the same event name. It has no compId or version;
     * dirName goes into the string extras instead.
     */
    public static void metricCleanComp(String dirName, long size, String type) {
        HashMap<String, String> stringMap = new HashMap<>();
        HashMap<String, String> stringExtraMap = new HashMap<>();
        HashMap<String, Float> floatExtraMap = new HashMap<>();

        SafeCalls.put(stringMap, "type", type);
        SafeCalls.put(stringExtraMap, "dirName", dirName);
        // 单位KB
        SafeCalls.put(floatExtraMap, "size", size / 1024f);
        ReportUtil.reportData("deletableManualComponents", stringMap, stringExtraMap, floatExtraMap, null);
        Logger.i(TAG, "report delete component info, dirName=%s size=%d", dirName, size);
    }
    /**
     * Returns the config center's value only when the ab_vita_clean_comp_5890 flow control is on
     * (true is passed as its default) and a config center exists. Otherwise it returns
     * defaultValue.
     */
    public static String getExpValue(String expKey, String defaultValue) {
        if(!AbTest.instance().isFlowControl("ab_vita_clean_comp_5890",true)){
            return defaultValue;
        }
        IConfigCenter configCenter = VitaContext.getConfigCenter();
        if(configCenter==null){
            return defaultValue;
        }
        return configCenter.getExpValue(expKey, defaultValue);
    }

    /**
     * Reports a firstHit event. A null relativePath is sent as "". deviceOptExpValue comes from
     * getExpValue with default "0", so it reads "0" whenever the flow control is off.
     * firstLoadTime is the only long measure.
     */
    public static void metricCompFirstHit(String compKey, boolean hit, String relativePath, String version,long firstLoadTime,boolean isFetching) {
        VitaManager.StatsReporter reporter = getReporter();
        if (reporter == null) {
            return;
        }
        reporter.onStats("firstHit",
                Maps.create("compId", CompIdUtils.getCompId(compKey)).
                        put("hit", String.valueOf(hit)).
                        put("isFetching", String.valueOf(isFetching)).
                        put("processName", ProcessUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext())).
                        put("deviceOptExpValue",getExpValue("ab_storage_low_system_device_opt", "0")).map(),
                Maps.create("relativePath", relativePath == null ? "" : relativePath).put("version",version).map(),
                null,
                Maps.create("firstLoadTime", firstLoadTime).map()
        );
    }

    /**
     * Reports a file_sep_patch event with costTime as its long measure. eventType is dereferenced,
     * so it must be non-null. updateResult becomes a tag only when non-empty, while errMsg is
     * always put into the extras.
     */
    public static void metricFileSepaComponentUpdateEvent(VitaConstants.ReportPatchCode eventType, String compKey, String updateResult, String errMsg, long costTime) {
        VitaManager.StatsReporter reporter = getReporter();
        if (reporter == null) {
            return;
        }
        Map<String,String> tags = Maps.create("eventType", eventType.name).put("componentId", CompIdUtils.getCompId(compKey)).map();
        if(!TextUtils.isEmpty(updateResult)){
            SafeCalls.put(tags, "updateResult", updateResult);
        }
        reporter.onStats("file_sep_patch",
                tags,
                Maps.create("errorMsg", errMsg).map(),
                null,
                Maps.create("costTime", costTime).map()
        );
    }
}
