/*
 * Packages heap dumps from the leak directory into zips, then prunes, checks and picks those zips
 * for upload. checkCachedOomInfo walks the per-OOM subfolders under "oom" and passes the first
 * usable dump with its extra key-value info to doShrinkHprof. doShrinkHprof crops the dump, writes
 * a result.info entry and the dump into a dump_temp_ zip, and renames that zip to dump_result_.
 * cleanExpiredFiles, checkDumpResults and getNeedUploadFilePath work on those files; the last two
 * apply isCachedFileValid's size limit and seven-day age limit. The listener held by LeakManager
 * is told when a dump or zip is dropped or deferred.
 */
package com.valdanor.pinduoduo.apm.leak;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.leak.callback.LeakConfig;
import com.valdanor.pinduoduo.apm.leak.callback.LeakListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HprofArchiver {

    /**
     * Archives at most one folder per call and returns true right after it. A folder without its
     * .hprof, or one that fails the size check, is deleted and skipped. A folder whose dump is too
     * recent is skipped but kept for a later call. Returns false when nothing was archived.
     */
    static boolean checkCachedOomInfo() {
        Log2.info("Papm.Leak.Helper", "checkCachedInfoOnNextLaunchAfterOOM enter.");
        File oomRootDir = new File(LeakFileDirs.getLeak600Dir(), "oom");
        File[] files = oomRootDir.listFiles();
        if (files == null || files.length == 0) {
            Log2.info("Papm.Leak.Helper", "checkCachedInfoOnNextLaunchAfterOOM files is empty.");
            return false;
        }
        for (File oomDir : files) {
            if (oomDir == null) {
                continue;
            }

            String oomFileName = oomDir.getName();
            // Inside each subfolder the dump and the optional .extra file are named after the
            // folder itself.
            File hprofFile = new File(oomDir, oomFileName + ".hprof");
            if (!NullSafeOps.safeFileExists(hprofFile)) {
                FileUtils.deleteRecursively(oomDir);
                Log2.debug("Papm.Leak.Helper", "checkCachedInfoOnNextLaunchAfterOOM hprof file not exists: " + oomFileName);
                continue;
            }

            Map<String, String> extraInfo = new HashMap<>();
            File extraInfoFile = new File(oomDir, oomFileName + ".extra");
            if (NullSafeOps.safeFileExists(extraInfoFile)) {
                String jsonString = FileUtils.readFileAsString(NullSafeOps.safeGetFilePath(extraInfoFile));
                // The .extra file holds a JSON map. dump_time and hasLeak are read below, and
                // every entry is later written as a line of result.info.
                Map<String, String> savedInfo = JsonFormatUtils.json2Map(jsonString, TypeToken.get(Map.class));
                if (savedInfo != null && !savedInfo.isEmpty()) {
                    extraInfo.putAll(savedInfo);
                }
            }

            final long dumpTime = SafeLongParser.parseLong(NullSafeOps.safeMapGet(extraInfo, "dump_time"));
            final long currentTime = System.currentTimeMillis();
            LeakListener observer = LeakManager.getInstance().getLeakObserver();
            if (observer != null) {
                try {
                    // onUploadStart fires for every dump found, before any of the outcomes below
                    // is chosen.
                    observer.onUploadStart(currentTime, dumpTime);
                } catch (Exception e) {
                    Log2.warnWithCause("Papm.Leak.Helper", "observer findOomHprof callback error!", e);
                }
            }

            // Example: dump_time 1000 and now 15000 give a gap of 14000, under 20000, so the
            // folder is left for a later call. A gap of zero or less, meaning dump_time is not in
            // the past, does not take this branch.
            if (currentTime - dumpTime > 0 && currentTime - dumpTime < 20000) {
                Log2.debug("Papm.Leak.Helper", "currentTime - dumpTime < 20000, return.");
                if (observer != null) {
                    try {
                        observer.onUploadFinish(currentTime, dumpTime);
                    } catch (Exception e) {
                        Log2.warnWithCause("Papm.Leak.Helper", "observer oomHappenTooClose callback error!", e);
                    }
                }
                continue;
            }

            LeakConfig config = LeakManager.getInstance().getPluginCallback();
            // The size check runs only when a config exists and isReportHeap is true; otherwise a
            // dump of any size goes on to be archived.
            if (config != null && config.isReportHeap() && !HprofFileUtil.isHprofSizeSafe(hprofFile)) {
                long fileLength = hprofFile.length();
                FileUtils.deleteRecursively(oomDir);
                Log2.debug("Papm.Leak.Helper", "delete oom hprof because size:" + fileLength);
                if (observer != null) {
                    try {
                        observer.onDelay(fileLength);
                    } catch (Exception e) {
                        Log2.warnWithCause("Papm.Leak.Helper", "observer oomHprofSizeUseless callback error!", e);
                    }
                }
            } else {
                String mHasLeakInfo = NullSafeOps.safeMapGet(extraInfo, "hasLeak");
                // tags is 1 only when hasLeak is exactly "1"; a missing or different value gives
                // 0.
                int tags = mHasLeakInfo != null ? NullSafeOps.safeStringEquals(mHasLeakInfo, "1") ? 1 : 0 : 0;
                HprofFile oomHprofFile = new HprofFile(hprofFile, extraInfo);
                oomHprofFile.setType(2);
                // The tag is the current time, the dump name without ".hprof", and tags. For
                // example, time 5000, dump oom_7.hprof and hasLeak "1" give
                // dump_result_5000_oom_7_1.zip. The return value is not checked, so the folder
                // below is deleted even when archiving failed.
                doShrinkHprof(oomHprofFile, System.currentTimeMillis() + "_" + SafeOperations.safeSubstringRange(hprofFile.getName(), 0, hprofFile.getName().indexOf(".hprof")) + "_" + tags);
                FileUtils.deleteRecursively(oomDir);
                Log2.debug("Papm.Leak.Helper", "checkCachedInfoOnNextLaunchAfterOOM exit.");
                return true;
            }
        }
        Log2.debug("Papm.Leak.Helper", "checkCachedInfoOnNextLaunchAfterOOM exit.");
        return false;
    }

    /**
     * Returns the finished zip's path. Returns "" when deleteZipIfTooLarge removed the zip, and
     * null when the dump is missing, cropping gives no file, or writing the zip throws.
     */
    public static String doShrinkHprof(HprofFile hprofFile, String extraTag) {
        File inputFile = hprofFile.getHprofFile();
        if (!NullSafeOps.safeFileExists(inputFile)) {
            Log2.debug("Papm.Leak.Helper", "doShrinkHprof hprof file not exist, return.");
            return null;
        }
        long inputFileLength = inputFile.length();

        File outputFile = HprofFileUtil.cropHprofIfNeeded(inputFile, hprofFile);
        if (outputFile == null || !NullSafeOps.safeFileExists(outputFile)) {
            return null;
        }
        // A "crop_" name prefix on the output marks a cropped dump; only then is hprofFileSize,
        // taken from the original length, written.
        boolean isOutputCropped = outputFile.getName().startsWith("crop_");

        File root = LeakFileDirs.getLeak600Dir();
        // The zip is written under a dump_temp_ name and renamed only after it is closed, so code
        // that lists dump_result_ files does not pick up a zip still being written.
        File tempZip = new File(root, toZipName("dump_temp_" + extraTag));
        File realZip = new File(root, toZipName("dump_result_" + extraTag));
        long shrinkStartTime = System.currentTimeMillis();
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempZip)));
            ZipEntry resultInfoEntry = new ZipEntry("result.info");
            ZipEntry hprofEntry = new ZipEntry(outputFile.getName());
            zos.putNextEntry(resultInfoEntry);
            // The writer wraps zos and is only flushed, because closing it would close the zip
            // stream before the hprof entry is added.
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(zos, Charset.forName("UTF-8")));
            pw.println("# Resource Canary Result Infomation. THIS FILE IS IMPORTANT FOR THE ANALYZER !!");
            pw.println("sdkVersion=" + Build.VERSION.SDK_INT);
            pw.println("manufacturer=" + Build.MANUFACTURER);
            pw.println("hprofEntry=" + hprofEntry.getName());
            if (isOutputCropped) {
                pw.println("hprofFileSize=" + (inputFileLength - 21L));
            }

            Map<String, String> extraInfo = hprofFile.getExtraInfo();
            for (String key : extraInfo.keySet()) {
                pw.println(key + "=" + NullSafeOps.safeMapGet(extraInfo, key));
            }
            pw.flush();
            zos.closeEntry();
            zos.putNextEntry(hprofEntry);
            FileUtils.copyFileToStream(outputFile, zos);
            zos.closeEntry();
            zos.close();
        } catch (Throwable e) {
            try {
                FileUtils.deleteFile(tempZip);
                FileUtils.deleteFile(realZip);
                Log2.debug("Papm.Leak.Helper", "doShrinkHprofAndReport error: " + Log.getStackTraceString(e));
            } finally {
                FileUtils.deleteFile(outputFile);
                FileUtils.closeQuietly(zos);
            }
            return null;
        }
        // The output file is deleted on the success path too, since its bytes now live in the zip.
        FileUtils.deleteFile(outputFile);
        FileUtils.closeQuietly(zos);

        FileUtils.deleteFile(realZip);
        if (NullSafeOps.safeFileExists(tempZip)) {
            // The rename's result is not checked; if it fails, deleteDumpTempFiles below removes
            // the temp zip, and deleteZipIfTooLarge then finds no zip and returns false, so the
            // path returned names no file.
            tempZip.renameTo(realZip);
        }
        // Removes every dump_temp_ file in the root, including leftovers from earlier calls.
        deleteDumpTempFiles();
        Log2.debug("Papm.Leak.Helper", SafeCalls.formatSafely("process hprof file use total time:%d", System.currentTimeMillis() - shrinkStartTime) + " result: " + realZip.getName());
        // Records the time of the last finished archive under leak_monitor_time.
        PapmContext.getInstance().getSharedPrefs().edit().putLong("leak_monitor_time", System.currentTimeMillis()).apply();
        boolean deleted = deleteZipIfTooLarge(realZip, hprofFile);
        return deleted ? "" : NullSafeOps.safeGetFilePath(realZip);
    }

    /**
     * Deletes root-level .hprof files and oom subfolders whose names carry a millisecond time more
     * than 604800000 ms (seven days) old.
     */
    public static void cleanExpiredFiles() {
        File root = LeakFileDirs.getLeak600Dir();
        if (root == null) {
            return;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File inputFile : files) {
            if (inputFile == null) {
                continue;
            }
            String fileName = inputFile.getName();
            if (!fileName.endsWith(".hprof")) {
                continue;
            }
            // The time is the part of the name before the first "_". For example, "1000_abc.hprof"
            // becomes "1000_abc" and then "1000"; a name without "_" parses its whole stem.
            long dumpTime = SafeLongParser.parseLong(NullSafeOps.safeStringSplit(SafeOperations.safeSubstringRange(fileName, 0, fileName.indexOf(".hprof")), "_")[0]);
            // A parsed time of 0 is skipped, so such a file is never deleted here.
            if (dumpTime == 0) {
                continue;
            }
            if (System.currentTimeMillis() - dumpTime > 604800000L) {
                FileUtils.deleteFile(inputFile);
            }
        }

        File oomFileRootDir = new File(LeakFileDirs.getLeak600Dir(), "oom");
        File[] oomCacheFileDirs = oomFileRootDir.listFiles();
        if (oomCacheFileDirs == null) {
            return;
        }

        for (File oomCacheFileDir : oomCacheFileDirs) {
            if (oomCacheFileDir == null) {
                continue;
            }
            String cacheDirName = oomCacheFileDir.getName();
            if (!TextUtils.isEmpty(cacheDirName)) {

                String[] tempStrArray = NullSafeOps.safeStringSplit(cacheDirName, "_");

                // Only folder names with exactly one "_" are checked, and the time is taken after
                // it; for example "oom_5000" gives 5000, while "a_b_5000" is left alone.
                if (tempStrArray.length == 2) {
                    long oomHeapTime = 0;

                    oomHeapTime = SafeLongParser.parseLong(tempStrArray[1]);
                    if (System.currentTimeMillis() - oomHeapTime > 604800000L) {
                        FileUtils.deleteRecursively(oomCacheFileDir);
                    }
                }
            }
        }
    }

    /**
     * Runs isCachedFileValid on each dump_result_ zip only for its side effect of deleting invalid
     * ones; the results are ignored.
     */
    public static void checkDumpResults() {
        File root = LeakFileDirs.getLeak600Dir();
        if (root == null) {
            return;
        }

        File[] files = root.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name == null ? false : name.startsWith("dump_result_");
            }
        });
        if (files == null) {
            return;
        }

        for (File file : files) {
            isCachedFileValid(file);
        }
    }

    public static String getNeedUploadFilePath() {
        File root = LeakFileDirs.getLeak600Dir();
        if (root == null) {
            Log2.debug("Papm.Leak.Helper", "getNeedUploadFilePath fileDir is null. return.");
            return null;
        }

        File[] files = root.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name == null ? false : name.startsWith("dump_result_");
            }
        });
        if (files == null) {
            Log2.debug("Papm.Leak.Helper", "getNeedUploadFilePath files is null. return.");
            return null;
        }

        // Sorts by name in descending order, character by character. With time tags of equal digit
        // count the newest comes first, but "dump_result_9000_…" sorts before
        // "dump_result_10000_…".
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareFilesByNameDesc((File) o1, (File) o2);
            }

            public int compareFilesByNameDesc(File file1, File file2) {
                return file1 != null && file2 != null ? file2.getName().compareTo(file1.getName()) : 0;
            }

        });
        // Returns the first zip that passes the check; invalid zips met before it are deleted by
        // isCachedFileValid.
        for (File file : files) {
            if (isCachedFileValid(file)) {
                return NullSafeOps.safeGetFilePath(file);
            }
        }
        return null;
    }

    /**
     * Deletes the file and returns false in three cases: it is unreadable, its size reaches the
     * limit for the type read from its name, or its time tag is more than seven days old. The
     * listener gets the type with the length and limit, or with the two times. Returns true
     * otherwise.
     */
    public static boolean isCachedFileValid(File cachedFile) {
        if (cachedFile == null) {
            return false;
        }

        if (!cachedFile.canRead()) {
            Log2.verbose("Papm.Leak.Helper", "cached file cannot read. delete.");
            FileUtils.deleteFile(cachedFile);
            return false;
        }

        String cacheFileName = cachedFile.getName();
        int heapType = HprofFileUtil.getHprofFileType(cacheFileName);
        long fileLength = cachedFile.length();
        long maxLength = HprofFileUtil.getMaxUploadSizeByType(heapType);
        LeakListener observer = LeakManager.getInstance().getLeakObserver();
        // The comparison is >=, so a zip exactly at the limit is dropped; deleteZipIfTooLarge
        // drops only sizes strictly above its limit.
        if (fileLength >= maxLength) {
            Log2.verbose("Papm.Leak.Helper", "cached file size too large. delete.");
            FileUtils.deleteFile(cachedFile);
            if (observer != null) {
                try {
                    observer.onCollectStart(heapType, fileLength, maxLength);
                } catch (Exception e) {
                    Log2.warnWithCause("Papm.Leak.Helper", "observer deleteTooLargeHprofZipFile callback error.", e);
                }
            }
            return false;
        }

        // The time is the third "_" field. For example "dump_result_5000_oom_7_1.zip" gives
        // "5000", and "dump_result_5000.zip" gives "5000" once ".zip" is cut.
        String[] tempStrArray = NullSafeOps.safeStringSplit(cacheFileName, "_");

        long heapHappenTime = 0;
        try {
            String creatTimeStr = "";
            if (tempStrArray.length >= 3) {
                creatTimeStr = tempStrArray[2];
            }
            if (creatTimeStr.endsWith(".zip")) {
                creatTimeStr = creatTimeStr.substring(0, creatTimeStr.indexOf(".zip"));
            }
            heapHappenTime = SafeLongParser.parseLong(creatTimeStr);
        } catch (Exception e) {
            Log2.error("Papm.Leak.Helper", "get cached file error", e);
        }

        long tempCurrentTime = System.currentTimeMillis();
        if (tempCurrentTime - heapHappenTime > 604800000L) {
            Log2.debug("Papm.Leak.Helper", "cached file happen time > 7 day. delete.");
            FileUtils.deleteFile(cachedFile);
            if (observer != null) {
                try {
                    observer.onCollectFinish(heapType, tempCurrentTime, heapHappenTime);
                } catch (Exception e) {
                    Log2.warnWithCause("Papm.Leak.Helper", "observer deleteTooLargeHprofZipFile callback error.", e);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Acts only when a config exists and isSkipSystemApp is true. Returns true only when it
     * deleted the zip for being strictly over the limit for this dump's type. A listener exception
     * here is not caught per call; it falls to the outer catch.
     */
    private static boolean deleteZipIfTooLarge(File zipFile, HprofFile hprofFile) {
        try {
            if (zipFile == null
                    || !zipFile.exists()) {
                return false;
            }

            LeakConfig config = LeakManager.getInstance().getPluginCallback();
            if (config == null || !config.isSkipSystemApp()) {
                return false;
            }

            long fileLength = zipFile.length();
            long maxLength = HprofFileUtil.getMaxUploadSize(hprofFile);
            if (fileLength > maxLength) {
                FileUtils.deleteFile(zipFile);
                int logType = hprofFile.getType();
                Log2.debug("Papm.Leak.Helper", "zip size too large, delete! size:" + fileLength + " type:" + logType);
                LeakListener observer = LeakManager.getInstance().getLeakObserver();
                if (observer != null) {
                    observer.onCollectStart(logType, fileLength, maxLength);
                }
                return true;
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Leak.Helper", "deleteZipIfTooLarge error!", e);
        }
        return false;
    }

    /**
     * Deletes every root file whose name starts with dump_temp_.
     */
    private static void deleteDumpTempFiles() {
        File root = LeakFileDirs.getLeak600Dir();
        if (root == null) {
            return;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file == null) {
                continue;
            }
            if (file.getName().startsWith("dump_temp_")) {
                FileUtils.deleteFile(file);
            }
        }
    }

    private static String toZipName(String name) {
        return name + ".zip";
    }

}
