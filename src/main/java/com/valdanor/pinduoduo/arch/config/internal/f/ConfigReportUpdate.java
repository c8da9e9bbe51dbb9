/*
 * Sends one immediate stats event for each step of a config update: perceiving a new version, plus
 * start, success and failure events for download, verify, decrypt, decompress, diff, MD5 check and
 * save. Every method builds a string map whose "event" entry names the step, logs it, and hands it
 * to ReportUtils.immediatelyReport under the same id 10845L, with null as the second string map.
 * Start and failure events carry only strings, except download start, which also sends its start
 * time. Failures add a reason message. Success events pass a long map with the caller's time
 * value, and save success gathers every step's time into one report. The class holds no state.
 */
package com.valdanor.pinduoduo.arch.config.internal.f;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.internal.util.MapBuilder;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;

import java.util.Map;

/**
 * 配置更新过程的上报工具类
 */
public class ConfigReportUpdate {

    /**
     * Sends only the event name and perceiveType, without the flags and versions the other steps
     * carry.
     */
    public static void reportPerceive(String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "perceive_version")
                .put("perceiveType", perceiveType)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportPerceive map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * forceDiff and forceFallback go out as the strings "true"/"false" under isDiff and
     * isDownGrade; the same mapping repeats in every step method below. Download start is the only
     * start event with a long map, holding the caller's start time. frozenTime is sent as a string
     * under frozen_time.
     */
    public static void reportDownloadStart(boolean forceDiff, boolean forceFallback, String perceiveType, long startDownloadTime, String fromVersion, String toVersion, String downloadUrl, String frozenTime, boolean useSystemCall) {
        Map<String, String> strMap = MapBuilder.of("event", "download_start")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
                .put("newVersion", toVersion)
                .put("downloadUrl", downloadUrl)
                .put("frozen_time",frozenTime)
                .put("use_system_call", String.valueOf(useSystemCall))
                .getMap();

        Map<String, Long> longMap = MapBuilder.of("start_download_time", startDownloadTime)
                .getMap();
        Logger.i("PinRC.ConfigReportUpdate", "reportDownloadStart map: " + strMap + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, longMap);
    }

    /**
     * realUsedHost appears only on download success and failure, not on start. downloadSize is
     * widened from int to long to fit the long map.
     */
    public static void reportDownloadSucc(boolean forceDiff, boolean forceFallback, long downloadTime, String fromVersion, String toVersion, String perceiveType, String downloadUrl, int downloadSize,boolean useSystemCall,String realUsedHost) {
        Map<String, String> strMap = MapBuilder.of("event", "download_succ")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
                 .put("newVersion", toVersion)
                .put("downloadUrl", downloadUrl)
                .put("use_system_call", String.valueOf(useSystemCall))
                .put("real_used_host",realUsedHost)
                .getMap();
        // The download time passes through unchanged; its unit is whatever the caller measured.
        Map<String, Long> longMap = MapBuilder.of("downloadTime", downloadTime)
                .put("download_size", (long) downloadSize)
                .getMap();
        Logger.i("PinRC.ConfigReportUpdate", "reportDownloadSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, longMap);
    }

    /**
     * The reason travels as download_fail_reason_msg, and no long map is sent, so a failed
     * download reports no elapsed time.
     */
    public static void reportDownloadFail(boolean forceDiff, boolean forceFallback, String fromVersion, String toVersion, String failureReasonMsg, String perceiveType, String downloadUrl ,boolean useSystemCall,String realUsedHost) {
        Map<String, String> strMap = MapBuilder.of("event", "download_fail")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
               .put("newVersion", toVersion)
                .put("downloadUrl", downloadUrl)
                .put("download_fail_reason_msg", failureReasonMsg)
                .put("use_system_call", String.valueOf(useSystemCall))
                .put("real_used_host",realUsedHost)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportDownloadFail map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * The start events for verify, decrypt, decompress, diff, MD5 check and save all send the same
     * five fields after event: isDiff, isDownGrade, perceiveType, oldVersion and newVersion.
     */
    public static void reportVerifyStart(boolean forceDiff, boolean forceFallback, String fromVersion, String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "verify_start")
                .put("isDiff", String.valueOf(forceDiff))
               .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
                 .put("newVersion", toVersion)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportVerifyStart map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * verifyTime goes into the long map unchanged and repeats as verifyTime in reportSaveSuccess,
     * so the per-step and summary events use one key name.
     */
    public static void reportVerifySucc(boolean forceDiff, boolean forceFallback, long verifyTime, String fromVersion, String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "verify_succ")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
                 .put("newVersion", toVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("verifyTime", verifyTime)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportVerifySucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, longMap);
    }

    /**
     * The reason key is verify_fail_reason_msg. Each stage names its reason key after itself, and
     * no long map is sent.
     */
    public static void reportVerifyFail(boolean forceDiff, boolean forceFallback, String fromVersion, String toVersion, String failureReasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "verify_fail")
                .put("isDiff", String.valueOf(forceDiff))
                 .put("isDownGrade", String.valueOf(forceFallback))
                 .put("perceiveType", perceiveType)
                 .put("oldVersion", fromVersion)
.put("newVersion", toVersion)
                .put("verify_fail_reason_msg", failureReasonMsg)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportVerifyFail map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * Same field set as verify start; only the event name differs.
     */
    public static void reportDecryptStart(boolean forceDiff, boolean forceFallback, String fromVersion,
                                          String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "decrypt_start")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
.put("perceiveType",perceiveType)
                .put("oldVersion", fromVersion)
                  .put("newVersion", toVersion)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportDecryptStart map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * decryptTime is stored under the same key reportSaveSuccess uses for its decrypt duration.
     */
    public static void reportDecryptSucc(boolean forceDiff, boolean forceFallback, long decryptTime,
                                         String fromVersion, String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "decrypt_succ")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType",perceiveType)
                .put("oldVersion", fromVersion)
                     .put("newVersion", toVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("decryptTime", decryptTime)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportDecryptSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, longMap);
    }

    /**
     * The reason goes under decrypt_fail_reason_msg, with no long map.
     */
    public static void reportDecryptFail(boolean forceDiff, boolean forceFallback, String fromVersion,
                                         String toVersion, String failureReasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "decrypt_fail")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType",perceiveType)
                .put("oldVersion", fromVersion)
                .put("newVersion", toVersion)
                .put("decrypt_fail_reason_msg", failureReasonMsg)
                .getMap();
        Logger.i("PinRC.ConfigReportUpdate", "reportDecryptFail map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * Same five fields as the other start events, under event decompress_start.
     */
    public static void reportDecompressStart(boolean forceDiff, boolean forceFallback, String fromVersion,
                                             String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "decompress_start")
                .put("isDiff", String.valueOf(forceDiff))
              .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType",perceiveType)
                .put("oldVersion",fromVersion)
                        .put("newVersion", toVersion)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportDecompressStart map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * decompressTime passes through unchanged as the only long value.
     */
    public static void reportDecompressSucc(boolean forceDiff, boolean forceFallback, long decompressTime,
                                            String fromVersion, String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "decompress_succ")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade",String.valueOf(forceFallback))
.put("perceiveType",perceiveType)
                .put("oldVersion", fromVersion)
                .put("newVersion", toVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("decompressTime", decompressTime)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportDecompressSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, longMap);
    }

    /**
     * The reason goes under decompress_fail_reason_msg, with no long map.
     */
    public static void reportDecompressFail(boolean forceDiff, boolean forceFallback,
                                            String fromVersion, String toVersion, String failureReasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "decompress_fail")
                .put("isDiff",String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
                .put("newVersion", toVersion)
                .put("decompress_fail_reason_msg", failureReasonMsg)
                .getMap();
        Logger.i("PinRC.ConfigReportUpdate", "reportDecompressFail map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * Diff start shares the start field set. Whether a diff runs at all is decided by the caller,
     * and isDiff records forceDiff.
     */
    public static void reportDiffStart(boolean forceDiff, boolean forceFallback, String fromVersion,
                                       String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "diff_start")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
                   .put("newVersion", toVersion)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportDiffStart map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * diffTime matches the diffTime key in the save summary.
     */
    public static void reportDiffSucc(boolean forceDiff, boolean forceFallback, long diffTime,
                                      String fromVersion, String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "diff_succ")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
                .put("newVersion", toVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("diffTime", diffTime)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportDiffSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, longMap);
    }

    /**
     * The reason goes under diff_fail_reason_msg, with no long map.
     */
    public static void reportDiffFail(boolean forceDiff, boolean forceFallback,
                                      String fromVersion, String toVersion, String failureReasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "diff_fail")
                .put("isDiff",String.valueOf(forceDiff))
                .put("isDownGrade",String.valueOf(forceFallback))
                .put("perceiveType",perceiveType)
                .put("oldVersion", fromVersion)
                  .put("newVersion", toVersion)
                .put("diff_fail_reason_msg", failureReasonMsg)
                .getMap();
        Logger.i("PinRC.ConfigReportUpdate", "reportDiffFail map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }


    /**
     * This stage's event names use the md5_check_ prefix, while its long key is md5Time and its
     * reason key is md5_fail_reason_msg. Anyone querying these fields needs all three spellings.
     */
    public static void reportMd5CheckStart(boolean forceDiff, boolean forceFallback, String fromVersion,
                                           String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "md5_check_start")
                .put("isDiff",String.valueOf(forceDiff))
                .put("isDownGrade",String.valueOf(forceFallback))
                .put("perceiveType",perceiveType)
                .put("oldVersion", fromVersion)
                    .put("newVersion", toVersion)
                .getMap();
        Logger.i("PinRC.ConfigReportUpdate", "reportMd5CheckStart map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * md5Time passes through unchanged and matches the md5Time key in the save summary.
     */
    public static void reportMd5CheckSucc(boolean forceDiff, boolean forceFallback, long md5Time,
                                          String fromVersion, String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "md5_check_succ")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
                 .put("newVersion", toVersion)
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("md5Time", md5Time)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportMd5CheckSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, longMap);
    }

    /**
     * The reason key is md5_fail_reason_msg, not md5_check_fail_reason_msg.
     */
    public static void reportMd5CheckFail(boolean forceDiff, boolean forceFallback,
                                          String fromVersion, String toVersion, String failureReasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "md5_check_fail")
                .put("isDiff",String.valueOf(forceDiff))
                .put("isDownGrade",String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
                        .put("newVersion", toVersion)
                .put("md5_fail_reason_msg", failureReasonMsg)
                .getMap();
        Logger.i("PinRC.ConfigReportUpdate", "reportMd5CheckFail map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }

    /**
     * Save start sends the common five fields. The matching success event is the full summary in
     * reportSaveSuccess.
     */
    public static void reportSaveStart(boolean forceDiff, boolean forceFallback, String fromVersion,
                                       String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "save_start")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType", perceiveType)
                .put("oldVersion", fromVersion)
.put("newVersion", toVersion)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportSaveStart map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }


    /**
     * Summary event for a finished update: every stage's time, the finish times and the downgrade
     * data go into one long map, so a single event describes the whole update. Its parameter order
     * differs from the other methods: durations first, then the two flags, the finish times, the
     * versions, and the downgrade fields and perceiveType last.
     */
    public static void reportSaveSuccess(long downloadTime, long verifyTime, long decryptTime, long decompressTime, long diffTime, long md5Time, long saveTime, boolean forceDiff, boolean forceFallback, long updateFinishTime, long updateFinishCpuTime, long updateFinishProcessTime,String fromVersion,String toVersion,String downgrade_type,long downgrade_PreTime,String perceiveType) {
        // isFirstUpdate negates UpdateToDate's "config" state at call time. It reports true while
        // that tracker is not yet marked updated, so the result depends on whether the call comes
        // before or after the tracker is marked.
        Map<String, String> strMap = MapBuilder.of("event", "save_succ")
                .put("isDiff", String.valueOf(forceDiff))
                 .put("isDownGrade", String.valueOf(forceFallback))
                .put("oldVersion", fromVersion)
                  .put("newVersion", toVersion)
                .put("downgrade_type", downgrade_type)
                .put("perceiveType", perceiveType)
                .put("isFirstUpdate", String.valueOf(!UpdateToDate.getInstance("config").isUpdated()))
                .getMap();
        // Every value passes through unchanged. A stage that did not run still appears, with
        // whatever number the caller supplies. downgrade_PreTime is sent under the key
        // downgrade_pre_time.
        Map<String, Long> longMap = MapBuilder.of("downloadTime", downloadTime)
                .put("verifyTime", verifyTime)
                .put("decryptTime", decryptTime)
                .put("decompressTime", decompressTime)
                .put("diffTime", diffTime)
                .put("md5Time", md5Time)
                .put("saveTime", saveTime)
                //增量更新升级结束时间
                .put("updateFinishTime", updateFinishTime)
                //降级保存时间
                .put("downgrade_pre_time", downgrade_PreTime)
                .put("updateFinishCpuTime", updateFinishCpuTime)
                .put("updateFinishProcessTime", updateFinishProcessTime)
                .getMap();

        Logger.i("PinRC.ConfigReportUpdate", "reportSaveSuccess map: " + strMap + " longMap:" + longMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, longMap);
    }

    /**
     * Unlike reportSaveSuccess, no times are sent. The reason goes under save_fail_reason_msg, and
     * it comes before the versions in the parameter list.
     */
    public static void reportSaveFail(boolean forceDiff, boolean forceFallback, String saveFailReasonMsg, String fromVersion, String toVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "save_fail")
                .put("isDiff", String.valueOf(forceDiff))
                .put("isDownGrade", String.valueOf(forceFallback))
                .put("perceiveType",perceiveType)
                .put("oldVersion", fromVersion)
                 .put("newVersion", toVersion)
                .put("save_fail_reason_msg", saveFailReasonMsg)
                .getMap();
        Logger.i("PinRC.ConfigReportUpdate", "reportSaveFail map: " + strMap);
        ReportUtils.immediatelyReport(10845L, strMap, null, null);
    }
}
