/*
 * Gathers helpers for the dynamic so pipeline: AB switches that gate features, dotted-version
 * comparison, copying component files into a so directory, a periodic md5 sweep that deletes so
 * directories failing verification, and mapping of unzip and fetch failures to DynamicSoError
 * values. The methods are static and mostly stateless. The shared state is the one-shot
 * clearedCacheOnNoSpace flag and the multi-process KV timestamp that throttles the md5 sweep.
 * copyFiles uses copyFile for each byte copy, and .so targets go through a temporary file in the
 * loader's so directory followed by a rename.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.text.TextUtils;

import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory.MmkvStoreBuilder;
import com.valdanor.pinduoduo.kv.KvStoreFactory.ProcessMode;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.SoUtil;
import com.valdanor.pinduoduo.so_loader.util.SoFileUtils;
import com.valdanor.pinduoduo.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 动态so工具类
 */
class DynamicSoUtils {

    private static final String TAG = "Pdd.DynamicSOTask";

    /**
     * Set by the first call to clearCacheOnNoSpace that meets all its conditions; volatile plus
     * the synchronized method keep that call the only one per process that returns a provider
     * name.
     */
    private static volatile boolean clearedCacheOnNoSpace = false;

    /**
     * 是否立即启用so黑名单
     */
    public static boolean isBlackImmediateEnabled() {
        // Each switch reads an AB key with a fixed fallback; this one and the illegal-load report
        // default to true, the clear-cache switch to false.
        return AbTest.isTrue("dynamic_so_enable_so_black_immediate_6930", true);
    }

    /**
     * 是否上报疑似非法加载
     */
    public static boolean isReportMaybeIllegalLoadEnabled() {
        return AbTest.isTrue("dynamic_so_enable_report_maybe_illegal_load_7090", true);
    }

    /**
     * 是否在解压空间不足时清理缓存
     */
    public static boolean isClearCacheOnNoSpaceEnabled() {
        return AbTest.isTrue("dynamic_so_enable_clear_cache_when_unzip_no_space_7180", false);
    }

    /**
     * 测试newVersion是否比oldVersion新
     *
     * @return true:newVersion比oldVersion新
     */
    public static boolean isNewerVersion(String oldVersion, String newVersion) {
        // An empty old version with a non-empty new one counts as newer; equal strings, or an
        // empty new version, fall through to false.
        if (TextUtils.isEmpty(oldVersion) && !TextUtils.isEmpty(newVersion)) {
            // oldVersion为空，有新版本
            return true;
        } else if (!TextUtils.isEmpty(oldVersion) && !TextUtils.isEmpty(newVersion) && !TextUtils.equals(oldVersion, newVersion)) {
            // oldVersion != newVersion
            String[] oldVersions = NullSafeOps.safeStringSplit(oldVersion, "\\.");
            String[] newVersions = NullSafeOps.safeStringSplit(newVersion, "\\.");
            // The loop bound is the longer string's character count, not its segment count;
            // segments past an array's end read as 0, so "1.2" vs "1.2.0" compares 1=1, 2=2, 0=0
            // and returns false.
            int max = Math.max(NullSafeOps.safeStringLength(oldVersion), NullSafeOps.safeStringLength(newVersion));
            for (int i = 0; i < max; i++) {
                int oldI = i < oldVersions.length ? SafeCalls.parseIntSafely(oldVersions[i]) : 0;
                int newI = i < newVersions.length ? SafeCalls.parseIntSafely(newVersions[i]) : 0;
                // The first differing segment decides, compared as numbers: "1.2" to "1.10" gives
                // 2 vs 10, so true.
                if (oldI != newI) {
                    return newI > oldI;
                }
            }
        }
        return false;
    }

    /**
     * Copies each relative path in needCopyFiles from filesDir into targetSoPath, keeping its
     * subdirectories. Returns true only if every file copies; a failure or exception stops at that
     * file and returns false, and files copied before it stay in place. A null or empty list
     * returns false.
     */
    static boolean copyFiles(List<String> needCopyFiles, String filesDir, String targetSoPath) {
        if (needCopyFiles != null && !needCopyFiles.isEmpty()) {
            String sonSoPath = ""; // 去掉文件的相对路径之后，获取里面存在的子目录
            String fileName = "";// 去掉相对路径后，获取文件名
            try {
                for (String filePath : needCopyFiles) {
                    // Splits on the last '/': "arm/libfoo.so" gives subdirectory "arm" and name
                    // "libfoo.so"; a path without '/' goes straight under targetSoPath.
                    int index = filePath.lastIndexOf('/');
                    if (index >= 0) {
                        sonSoPath = filePath.substring(0, index); // 去掉文件的相对路径之后，获取里面存在的子目录
                        fileName = filePath.substring(index + 1); // 去掉相对路径后，获取文件名
                    } else {
                        sonSoPath = "";
                        fileName = filePath;
                    }
                    File sourceFile = new File(filesDir, filePath);
                    File targetFile;
                    // 如有文件夹路径，要建立子目录
                    if (!TextUtils.isEmpty(sonSoPath)) {
                        File childSoPathFile = new File(targetSoPath, sonSoPath);
                        if (!childSoPathFile.exists()) {
                            if (!childSoPathFile.mkdirs()) {
                                Logger.i(TAG, "can not create dir, parentPath: %s, sonPath: %s", targetSoPath, sonSoPath);
                                return false;
                            }
                        }
                        targetFile = new File(childSoPathFile, fileName);
                    } else {
                        targetFile = new File(targetSoPath, filePath);
                    }

                    String targetFileName = targetFile.getName();
                    // so文件先复制到临时文件，再重命名为目标文件
                    if (!TextUtils.isEmpty(targetFileName) && targetFileName.endsWith(".so")) {
                        // "libfoo.so" becomes "tempfoo", then gets the process suffix and a
                        // millisecond timestamp, which keeps temp names from different processes
                        // and repeated calls apart.
                        String soName = targetFileName.replaceFirst("lib", "temp")
                                .replace(".so", "");
                        String soDir = PddSoLoader.getSoDirPath();

                        File tempFile = new File(soDir + "/" + soName + "_" + SoFileUtils.getProcessSuffix() + "_" + System.currentTimeMillis() + ".tmp");
                        boolean success = copyFile(sourceFile, tempFile);
                        if (!success) {
                            return false;
                        }
                        // 确保目标目录存在
                        if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
                            targetFile.getParentFile().mkdirs();
                        }

                        // The .so only reaches targetFile through this rename after the whole copy
                        // has finished; if the rename fails the temp file is deleted and the copy
                        // fails.
                        boolean moveRet = tempFile.renameTo(targetFile);
                        if (!moveRet) {
                            // 移动失败
                            Storage.delete(tempFile, "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                            return false;
                        }
                    } else {
                        // vita 普通文件复制
                        boolean success = copyFile(sourceFile, targetFile);
                        if (!success) {
                            Logger.e(TAG, "isCopyFailed, oldFile %s, newFile %s", sourceFile, targetFile);
                            return false;
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                Logger.e(TAG, "copy vita file fail", e);
            }
        }
        return false;
    }

    /**
     * Streams oldFile into newFile through a 1 KB buffer after creating newFile's parent
     * directories; FileOutputStream truncates an existing newFile. Returns false when oldFile is
     * not a regular file or on any I/O exception, and both streams are closed in every case.
     */
    public static boolean copyFile(File oldFile, File newFile) {
        if (!oldFile.isFile()) {
            return false;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        if (newFile.getParentFile() != null && !NullSafeOps.safeFileExists(newFile.getParentFile())) {
            newFile.getParentFile().mkdirs();
        }
        try {
            int byteRead;
            fis = new FileInputStream(oldFile);
            fos = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];

            while ((byteRead = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, byteRead);
            }
            fos.flush();
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "copy file fail when copy folder", e);
            return false;
        } finally {
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(fos);
        }
    }

    // 定时检测预置so md5
    public static void checkAndRemoveInvalidSoByMd5() {
        // With no so directory or no so subdirectories there is nothing to verify, and the check
        // timestamp stays untouched.
        String soDirPath = PddSoLoader.getSoDirPath();
        if (soDirPath == null) {
            return;
        }
        String[] soDirs = DynamicSOTask.listSoDirs();
        if (soDirs.length == 0) {
            return;
        }
        // The timestamp lives in a multi-process KV store, so the interval throttles the sweep
        // across processes, not only within this one.
        KvStore dss = new MmkvStoreBuilder(BizModule.HX, "dynamic_so_ts").withDefaults().processMode(ProcessMode.multiProcess).build();
        String key = "last_check_md5_time";
        long lastCheckTime = dss.getLong(key, 0L);
        // With the default interval of 86,400,000 ms the sweep runs at most once a day; a missing
        // timestamp reads as 0, so the first call runs.
        if (System.currentTimeMillis() - lastCheckTime < getMd5CheckIntervalMs()) {
            // 未到检查间隔
            return;
        }
        Logger.i(TAG, "start checkAndRemoveInvalidSoByMd5 dir size:" + soDirs.length);
        long startTime = System.currentTimeMillis();
        int total = 0;
        int count = 0;
        for (String soDir : soDirs) {
            try {
                // Directories whose name yields no so name are skipped; otherwise the expected
                // file is lib<name>.so inside that directory.
                String sonDirName = DynamicSOTask.parseSoNameFromDir(soDir);
                if (TextUtils.isEmpty(sonDirName)) {
                    continue;
                }
                String sonDirPath = soDirPath + "/" + soDir;
                String soFileName = "lib" + sonDirName + ".so";
                File soFile = new File(sonDirPath, soFileName);
                // Files modified within the last 60 seconds are left out, and total counts only
                // files actually verified.
                if (soFile.exists() && System.currentTimeMillis() - soFile.lastModified() > 60000L) {
                    // 校验so md5
                    boolean checkMd5Success = SoUtil.checkMd5(soDir, soFile.getAbsolutePath());
                    total++;
                    if (!checkMd5Success) {
                        SoMonitor.reportInvalidSoMd5(sonDirName, soDir);
                        count++;
                        // md5不匹配，删除整个目录
                        PddSoLoader.deleteRecursively(new File(sonDirPath));
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "checkAndRemoveInvalidSoByMd5", e);
            }
        }
        if (count > 0) {
            SoMonitor.reportInvalidSoMd5Task(System.currentTimeMillis() - startTime, total, count);
        }
        // The timestamp is written after the loop whatever the per-directory outcomes, so the next
        // sweep waits a full interval.
        dss.putLong(key, System.currentTimeMillis());
        Logger.i(TAG, "end checkAndRemoveInvalidSoByMd5 check:" + total + ",delete:" + count);
    }

    /**
     * Compares only the first two dot segments and returns true when the local version is strictly
     * newer: local "2.3.0" vs build "2.2.9" gives 3 > 2, true; "2.2.5" vs "2.2.9" ties on 2 and 2,
     * false. Null inputs, empty or equal versions, or fewer than two segments give false.
     */
    public static boolean isLocalVersionNewer(LocalComponentInfo localInfo, SoBuildInfo buildInfo) {
        if (localInfo == null || buildInfo == null) {
            return false;
        }
        String localVersion = localInfo.version;
        String buildVersion = buildInfo.version;
        if (TextUtils.isEmpty(localVersion) || TextUtils.isEmpty(buildVersion)) {
            return false;
        }
        if (TextUtils.equals(localVersion, buildVersion)) {
            return false;
        }
        String[] oldV = NullSafeOps.safeStringSplit(localVersion, "\\.");
        String[] newV = NullSafeOps.safeStringSplit(buildVersion, "\\.");
        if (oldV.length < 2 || newV.length < 2) {
            // 版本号只比较前两段
            return false;
        }
        for (int i = 0; i < 2; i++) {
            int local = NumberUtils2.parseInt(oldV[i]);
            int build = NumberUtils2.parseInt(newV[i]);
            if (local != build) {
                return local > build;
            }
        }
        return false;
    }

    /**
     * 解压时报错分类
     */
    public static DynamicSoError getUnzipFailType(String errMsg) {
        // Classification is by substring of the message, checked in this order; errMsg must not be
        // null because contains is called on it directly.
        if (errMsg.contains("No space left on device")) {
            return DynamicSoError.UNZIP_NO_SPACE_FAIL;
        } else if (errMsg.contains("Permission denied")) {
            return DynamicSoError.UNZIP_PERMISSION_FAIL;
        } else {
            return DynamicSoError.UNZIP_FAIL;
        }
    }

    public static DynamicSoError fromCode(int code) {
        // Scans all enum constants in order; the first whose code matches wins, else UNKNOWN.
        for (DynamicSoError error : DynamicSoError.values()) {
            if (error.getCode() == code) {
                return error;
            }
        }
        return DynamicSoError.UNKNOWN;
    }

    public static DynamicSoError toFetchFailType(FetchReporter.FetchResultType resultType) {
        if (resultType == null) {
            return DynamicSoError.FETCH_FAIL;
        }
        // The code is FETCH_FAIL's code plus the result type's ordinal: ordinal 0 maps to
        // FETCH_FAIL itself, ordinal 2 to whichever error has code FETCH_FAIL+2, and a sum with no
        // matching error falls back to FETCH_FAIL.
        DynamicSoError error = fromCode(DynamicSoError.FETCH_FAIL.getCode() + resultType.ordinal());
        return error == DynamicSoError.UNKNOWN ? DynamicSoError.FETCH_FAIL : error;
    }

    /**
     * 解压空间不足时清理缓存，只触发一次
     */
    public static synchronized String clearCacheOnNoSpace(DynamicSoError error) {
        // The flag is set only when all three conditions hold, so earlier errors of other kinds
        // don't use up the single clearing; every later call returns the empty string.
        if (!clearedCacheOnNoSpace && error == DynamicSoError.UNZIP_NO_SPACE_FAIL && isClearCacheOnNoSpaceEnabled()) {
            clearedCacheOnNoSpace = true;
            return DynamicSoProviderManager.getProvider().getProviderName();
        }
        return "";
    }

    /**
     * so md5校验间隔，默认1天
     */
    private static long getMd5CheckIntervalMs() {
        // The default is 1*24*60*60*1000 = 86,400,000 ms, and the AB string value is parsed as a
        // long.
        return NumberUtils2.parseLong(AbTest.getStringValue("dynamic_so_check_so_md5_time_gap_7090", String.valueOf(1 * 24 * 60 * 60 * 1000)));
    }
}
