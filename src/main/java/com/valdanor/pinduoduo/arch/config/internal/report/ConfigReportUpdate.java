/*
 * Sends one tracking event for each stage of a config update: noticing a new version, then the
 * start, success and failure of download, verify, decrypt, decompress, diff, MD5 check and save.
 * Every method builds a string map whose "event" entry names the stage. Apart from the perceive
 * event, that map also holds the diff and downgrade flags, the trigger type and the old and new
 * versions, and each fail event adds a reason message. Success events and download start also
 * build a Long map of timings. Each map is logged under TAG and then passed to
 * ReportUtils.immediatelyReport with the same first argument 10845L and a null third argument. The
 * class keeps no state, and the order of stages is left to its callers.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;

import java.util.Map;

/**
 * All members are static and the only field is the log tag, so any thread can call these methods
 * in any order without coordination.
 */
public class ConfigReportUpdate {
    private static final String TAG = "Apollo.ConfigReportUpdate";

    // 触发更新
    public static void reportPerceive(String perceiveType) {
        Map<String, String> params = Maps.create("event", "perceive_version").put("perceiveType", perceiveType).map();
        Logger.info(TAG, "reportPerceive map: " + params);
        // Both trailing arguments are null because this event has no numeric fields. Where a Long
        // map exists, the other methods pass it in the fourth position, and the third is null in
        // every call in this class.
        ReportUtils.immediatelyReport(10845L, params, null, null);
    }

    /**
     * Opens the download stage. Besides the common flags, trigger type and versions, it records
     * the download URL. Booleans become text through String.valueOf, so isDiff=true and
     * isDownGrade=false are sent as "true" and "false".
     */
    public static void reportDownloadStart(boolean isDiff,
                                           boolean isDownGrade,
                                           String perceiveType,
                                           long startDownloadTime,
                                           String oldVer,
                                           String newVer,
                                           String downloadUrl) {
        Map<String, String> map = Maps.create("event", "download_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("downloadUrl", downloadUrl)
                .map();
        // The caller's start time goes into the Long map as a number. Its snake_case key differs
        // from the camelCase duration keys that the success events use.
        Map<String, Long> longMap = Maps.create("start_download_time", startDownloadTime).map();
        Logger.info(TAG,"reportDownloadStart map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, map, null, longMap);
    }

    /**
     * Parameter order differs from reportDownloadStart: the duration comes third and perceiveType
     * follows the versions, so a call copied from the start event will not compile or will mix up
     * strings. The size is turned into text among the string fields, so 2048 is sent as "2048",
     * while the duration travels as a Long.
     */
    public static void reportDownloadSucc(boolean isDiff,
                                          boolean isDownGrade,
                                          long downloadTime,
                                          String oldVer,
                                          String newVer,
                                          String perceiveType,
                                          String downloadUrl,
                                          int downloadSize) {
        Map<String, String> map = Maps.create("event", "download_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("downloadUrl", downloadUrl)
                .put("download_size", String.valueOf(downloadSize))
                .map();
        // The duration is the only Long here. The size was placed among the strings above, so both
        // maps must be read together to see both figures.
        Map<String, Long> longMap = Maps.create("downloadTime", downloadTime).map();
        Logger.info(TAG,"reportDownloadSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, map, null, longMap);
    }

    /**
     * Carries the URL and the caller's reason text under download_fail_reason_msg. It sends no
     * Long map, since the method takes no duration parameter.
     */
    public static void reportDownloadFail(boolean isDiff,
                                          boolean isDownGrade,
                                          String oldVer,
                                          String newVer,
                                          String failReason,
                                          String perceiveType,
                                          String downloadUrl) {
        Map<String, String> map = Maps.create("event", "download_fail")
                .put("isDiff", String.valueOf(isDiff)).put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("downloadUrl", downloadUrl)
                .put("download_fail_reason_msg", failReason)
                .map();
        Logger.info(TAG,"reportDownloadFail map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * From verify onward, start events carry only the common fields: the two flags, the trigger
     * type and the old and new versions, with no URL and no Long map.
     */
    public static void reportVerifyStart(boolean isDiff,
                                         boolean isDownGrade,
                                         String oldVer,
                                         String newVer,
                                         String perceiveType) {
        Map<String, String> map = Maps.create("event", "verify_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();
        Logger.info(TAG,"reportVerifyStart map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * Sends the verify duration under verifyTime. reportSaveSucc repeats the same key in its
     * combined timing map, so renaming it here alone would split the two reports.
     */
    public static void reportVerifySucc(boolean isDiff,
                                        boolean isDownGrade,
                                        long verifyTime,
                                        String oldVer,
                                        String newVer,
                                        String perceiveType) {
        Map<String, String> map = Maps.create("event", "verify_succ")
                .put("isDiff", String.valueOf(isDiff)).put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();

        Map<String, Long> longMap = Maps.create("verifyTime", verifyTime).map();
        Logger.info(TAG,"reportVerifySucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, map, null, longMap);
    }

    /**
     * The reason text goes under verify_fail_reason_msg. Each fail event uses its own
     * stage-prefixed key for the reason, so the stage can be told from that key as well as from
     * the event name.
     */
    public static void reportVerifyFail(boolean isDiff,
                                        boolean isDownGrade,
                                        String oldVer,
                                        String newVer,
                                        String failReason,
                                        String perceiveType) {
        Map<String, String> map = Maps.create("event", "verify_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("verify_fail_reason_msg", failReason)
                .map();
        Logger.info(TAG,"reportVerifyFail map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * Same shape as reportVerifyStart, with the event name decrypt_start.
     */
    public static void reportDecryptStart(boolean isDiff,
                                          boolean isDownGrade,
                                          String oldVer,
                                          String newVer,
                                          String perceiveType) {
        Map<String, String> map = Maps.create("event", "decrypt_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();

        Logger.info(TAG,"reportDecryptStart map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * Sends decryptTime as the only Long field, under the same key that reportSaveSucc uses for
     * this stage.
     */
    public static void reportDecryptSucc(boolean isDiff,
                                         boolean isDownGrade,
                                         long decryptTime,
                                         String oldVer,
                                         String newVer,
                                         String perceiveType) {

        Map<String, String> map = Maps.create("event", "decrypt_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();

        Map<String, Long> longMap = Maps.create("decryptTime", decryptTime).map();
        Logger.info(TAG,"reportDecryptSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, map, null, longMap);
    }

    /**
     * The reason comes before perceiveType in the signature. The verify, decompress, diff and MD5
     * fail events use the same order, but reportSaveFail does not.
     */
    public static void reportDecryptFail(boolean isDiff,
                                         boolean isDownGrade,
                                         String oldVer,
                                         String newVer,
                                         String failReason,
                                         String perceiveType) {
        Map<String, String> map = Maps.create("event", "decrypt_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("decrypt_fail_reason_msg", failReason)
                .map();
        Logger.info(TAG,"reportDecryptFail map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * Same common fields as the other start events, under decompress_start.
     */
    public static void reportDecompressStart(boolean isDiff,
                                             boolean isDownGrade,
                                             String oldVer,
                                             String newVer,
                                             String perceiveType) {
        Map<String, String> map = Maps.create("event", "decompress_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();

        Logger.info(TAG,"reportDecompressStart map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * The duration is sent under decompressTime, a key that reportSaveSucc also writes into its
     * combined map.
     */
    public static void reportDecompressSucc(boolean isDiff,
                                            boolean isDownGrade,
                                            long decompressTime,
                                            String oldVer,
                                            String newVer,
                                            String perceiveType) {
        Map<String, String> map = Maps.create("event", "decompress_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();

        Map<String, Long> longMap = Maps.create("decompressTime", decompressTime).map();
        Logger.info(TAG,"reportDecompressSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, map, null, longMap);
    }

    /**
     * The reason is stored under decompress_fail_reason_msg. There is no Long map because no
     * duration is passed.
     */
    public static void reportDecompressFail(boolean isDiff,
                                            boolean isDownGrade,
                                            String oldVer,
                                            String newVer,
                                            String failReason,
                                            String perceiveType) {
        Map<String, String> map = Maps.create("event", "decompress_fail")
                .put("isDiff", String.valueOf(isDiff)).put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("decompress_fail_reason_msg", failReason)
                .map();
        Logger.info(TAG,"reportDecompressFail map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * The second flag is named isDown here but is still written under the isDownGrade key, as in
     * the other methods that take isDown, so the report key does not follow the parameter name.
     */
    public static void reportDiffStart(boolean isDiff,
                                       boolean isDown,
                                       String oldVer,
                                       String newVer,
                                       String perceiveType) {
        Map<String, String> map = Maps.create("event", "diff_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDown))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();

        Logger.info(TAG,"reportDiffStart map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * Sends diffTime as a Long, matching the diffTime entry in reportSaveSucc.
     */
    public static void reportDiffSucc(boolean isDiff,
                                      boolean isDown,
                                      long diffTime,
                                      String oldVer,
                                      String newVer,
                                      String perceiveType) {
        Map<String, String> map = Maps.create("event", "diff_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDown))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();

        Map<String, Long> longMap = Maps.create("diffTime", diffTime).map();
        Logger.info(TAG,"reportDiffSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, map, null, longMap);
    }

    /**
     * The reason is stored under diff_fail_reason_msg and no timing is sent.
     */
    public static void reportDiffFail(boolean isDiff,
                                      boolean isDownGrade,
                                      String oldVer,
                                      String newVer,
                                      String failReason,
                                      String perceiveType) {

        Map<String, String> map = Maps.create("event", "diff_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("diff_fail_reason_msg", failReason)
                .map();

        Logger.info(TAG,"reportDiffFail map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * The event name is md5_check_start, while the fail reason key below drops the word check, so
     * searches by key need both spellings.
     */
    public static void reportMd5CheckStart(boolean isDiff,
                                           boolean isDown,
                                           String oldVer,
                                           String newVer,
                                           String perceiveType) {
        Map<String, String> map = Maps.create("event", "md5_check_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDown))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();
        Logger.info(TAG,"reportMd5CheckStart map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * The duration key is md5Time, shorter than the event name md5_check_succ, and it matches the
     * md5Time entry in reportSaveSucc.
     */
    public static void reportMd5CheckSucc(boolean isDiff,
                                          boolean isDown,
                                          long md5Time,
                                          String oldVer,
                                          String newVer,
                                          String perceiveType) {
        Map<String, String> map = Maps.create("event", "md5_check_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDown))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();

        Map<String, Long> longMap = Maps.create("md5Time", md5Time).map();
        Logger.info(TAG,"reportMd5CheckSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReport(10845L, map, null, longMap);
    }

    /**
     * The reason goes under md5_fail_reason_msg, not a key with check in it.
     */
    public static void reportMd5CheckFail(boolean isDiff,
                                          boolean isDown,
                                          String oldVer,
                                          String newVer,
                                          String failReason,
                                          String perceiveType) {
        Map<String, String> map = Maps.create("event", "md5_check_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDown))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("md5_fail_reason_msg", failReason)
                .map();

        Logger.info(TAG,"reportMd5CheckFail map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * Same common fields as the other start events, under save_start.
     */
    public static void reportSaveStart(boolean isDiff,
                                       boolean isDown,
                                       String oldVer,
                                       String newVer,
                                       String perceiveType) {
        Map<String, String> map = Maps.create("event", "save_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDown))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .map();
        Logger.info(TAG,"reportSaveStart map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }

    /**
     * Closing event of a successful update. It gathers into one Long map the per-stage durations
     * that the earlier success events sent one at a time, plus saveTime, updateFinishTime and
     * downgradePreTime, and it adds downgrade_type to the strings. Every timing is a primitive
     * long, so a caller whose update skipped a stage still passes some value for that stage, and
     * the value is sent as given.
     */
    public static void reportSaveSucc(long downloadTime,
                                      long verifyTime,
                                      long decryptTime,
                                      long decompressTime,
                                      long diffTime,
                                      long md5Time,
                                      long saveTime,
                                      boolean isDiff,
                                      boolean isDown,
                                      long updateFinishTime,
                                      String oldVer,
                                      String newVer,
                                      String downgradeType,
                                      long downgradePreTime,
                                      String perceiveType) {
        Map<String, String> map = Maps.create("event", "save_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDown))
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("downgrade_type", downgradeType)
                .put("perceiveType", perceiveType)
                .map();
        // Nine entries are built in one chain so that every timing shares a single event. The
        // stage success methods send the same camelCase keys individually, while
        // downgrade_pre_time uses snake_case.
        Map<String, Long> longMap = Maps.create("downloadTime", downloadTime)
                .put("verifyTime", verifyTime)
                .put("decryptTime", decryptTime)
                .put("decompressTime", decompressTime)
                .put("diffTime", diffTime)
                .put("md5Time", md5Time)
                .put("saveTime", saveTime)
                .put("updateFinishTime", updateFinishTime)
                .put("downgrade_pre_time",downgradePreTime).map();
        // The log label says reportSaveSuccess although the method is reportSaveSucc, so log
        // searches must use that spelling.
        Logger.info(TAG,"reportSaveSuccess map: " + map + " longMap:" + longMap);
        ReportUtils.immediatelyReport(10845L, map, null, longMap);
    }

    /**
     * Here the reason comes third, before the versions, unlike every other fail event. Because all
     * three parameters are Strings, passing them in the usual order would compile and put the
     * reason under oldVersion.
     */
    public static void reportSaveFail(boolean isDiff,
                                      boolean isDown,
                                      String failReason,
                                      String oldVer,
                                      String newVer,
                                      String perceiveType) {
        Map<String, String> map = Maps.create("event", "save_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDown))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVer)
                .put("newVersion", newVer)
                .put("save_fail_reason_msg", failReason)
                .map();
        Logger.info(TAG,"reportSaveFail map: " + map);
        ReportUtils.immediatelyReport(10845L, map, null, null);
    }



}
