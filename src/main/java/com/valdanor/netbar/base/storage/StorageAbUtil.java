/*
 * Reads storage-reporting switches and limits from A/B tests and remote configuration, each with a
 * fallback default, and holds two values set by callers. The Boolean flags and maxDetailRecords
 * are read once and cached in static fields. The size thresholds, the map size limit and the white
 * lists are read again on every call. enabled and externalDir are volatile holders, and
 * ExternalStorageCollector reads externalDir to decide whether to measure a public directory.
 */
package com.valdanor.netbar.base.storage;

import android.content.Context;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.File;
import java.util.List;

/**
 * Desc: 信息获取AB
 */
public class StorageAbUtil {

    /**
     * null means not yet read. The first call to shouldCollectExternal stores the test result for
     * the rest of the process.
     */
    private static Boolean collectExternal = null;

    private static int maxDetailRecords = 0;

    private static Boolean reportOnceADay = null;

    private static volatile boolean enabled = false;

    private static volatile File externalDir = null;

    /**
     * 是否每天只上报一次
     */
    public static boolean shouldReportOnceADay() {
        if (reportOnceADay == null) {
            reportOnceADay = (AbTest.isTrue("ab_storage_report_once_a_day", true));
            Logger.i("storage.StorageAbUtil", "abStorageReportOnceADay:" + UnboxGuard.booleanValue(reportOnceADay));
        }
        return UnboxGuard.booleanValue(reportOnceADay);
    }

    /**
     * 获取目录白名单
     */
    public static List<String> getWhiteListDirs(Context context) {
        // Returns the configured JSON array of directory paths, or by default a six-entry array of
        // subdirectories of the files directory, parsed into strings.
        return JSONFormatUtils.fromJson2List(Configuration.getInstance().getConfiguration("device_info.storage_report_dirs_white_list_new",
                "[\"" + NullSafeOps.safeGetFilesDir(context) + File.separator +"photos\",\""
                + NullSafeOps.safeGetFilesDir(context) + File.separator + "xLog\",\""
                + NullSafeOps.safeGetFilesDir(context) + File.separator  + "station_font_files\",\""
                + NullSafeOps.safeGetFilesDir(context) + File.separator  + "internal_chat_image\",\""
                + NullSafeOps.safeGetFilesDir(context) + File.separator +"retry_photos\",\""
                + NullSafeOps.safeGetFilesDir(context) + File.separator + "image_upload_temp\"]"
                ), String.class);
    }

    public static List<String> getDetailWhiteListDirs(Context context) {
        // Same format as getWhiteListDirs, with a two-entry default.
        return JSONFormatUtils.fromJson2List(Configuration.getInstance().getConfiguration("device_info.storage_report_detail_dirs_white_list_new",
                "[\"" + NullSafeOps.safeGetFilesDir(context) + File.separator + "iris\",\""
                + NullSafeOps.safeGetFilesDir(context) + File.separator +"cmt\"]"), String.class);
    }

    public static int getMaxDetailRecords() {
        // Only a positive value is cached. If the test value parses to 0 or less, the test is read
        // again on every call.
        if (maxDetailRecords > 0) {
            return maxDetailRecords;
        }
        //noinspection ConstantConditions
        maxDetailRecords = NumberUtils2.parseInt(AbTest.getStringValue("dir_detail_max_record_23400", "50"));
        return maxDetailRecords;
    }

    public static long getSingleFileMaxSize() {
        // The default 204800 is compared against sizes in KiB by ExternalStorageCollector.
        return NumberUtils2.parseLong(Configuration.getInstance().getConfiguration("device_info.single_file_max_size_threshold", "204800"));
    }

    public static long getSingleDirMaxSize() {
        return NumberUtils2.parseLong(Configuration.getInstance().getConfiguration("device_info.single_dir_max_size_threshold", "1048576"));
    }

    public static int getMaxReportMapSize() {
        return NumberUtils2.parseInt(Configuration.getInstance().getConfiguration("device_info.max_report_long_map_size", "300"));
    }

    public static boolean shouldCollectExternal() {
        if (collectExternal == null) {
            collectExternal = AbTest.isTrue("ab_common_collect_external_storage", false);
            Logger.i("storage.StorageAbUtil", "abCollectExternalStorage:" + UnboxGuard.booleanValue(collectExternal));
        }
        return UnboxGuard.booleanValue(collectExternal);
    }

    public static void setEnabled(boolean abEnable) {
        enabled = abEnable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Set by callers before collection. A null value makes ExternalStorageCollector skip the
     * public directory.
     */
    public static void setExternalDir(File d){
        externalDir = d;
    }

    public static File getExternalDir() {
        return externalDir;
    }
}
