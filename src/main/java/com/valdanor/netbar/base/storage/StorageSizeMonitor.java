/*
 * Measures the app's storage use and sends it as one custom report, at most once per process.
 * reportStorageStats gates the run and moves it to an IO thread. StorageStatsQuery hands app, data
 * and cache byte totals to collectAppSize, which checks them against the SD card figures.
 * collectSizeInfo then loads thresholds, scan directories and white lists before
 * collectAndUploadAppSize walks the package directory. The recursive scan fills the shared
 * large-file, large-directory and detail collections, which later steps turn into report fields.
 * All sizes are sent in kilobytes, using integer division by unitSize.
 */
package com.valdanor.netbar.base.storage;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.netbar.base.storage.dir.AppDataDir;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StorageSizeMonitor {

    /**
     * Divisor that turns byte counts into kilobytes; for example, 1,500,000 bytes becomes 1464 KB.
     */
    private final int unitSize = 1024;
    /**
     * Static, so once any instance sets it, later reportStorageStats calls on every instance
     * return early. It is set before the same-day check and before any collection, so a run that
     * is skipped or fails still counts as done.
     */
    public static volatile boolean hasReported = false;

    /**
     * Byte totals that collectAppSize sets from the stats query and the SD card reading;
     * collectAndUploadAppSize converts them to KB.
     */
    long appSize = 0;
    long dataSize = 0;
    long cacheSize = 0;
    long sdAvailableSpace = 0;
    long sdTotalSpace = 0;

    private long dirScanStartTime = 0L;           // 本轮目录扫描的开始时间戳（毫秒）
    private int scannedFileCount = 0;               // 本轮已扫描的文件数
    private final Context context;
    /**
     * Thresholds in kilobytes, compared against size / unitSize in scanDirSize. Only entries below
     * the package directory's direct children are compared.
     */
    private long singleFileMaxSize = 0;
    private final Map<String, Long> largeFileMap = new LinkedHashMap<>();   // 存储超限的大文件
    private long singleDirMaxSize = 0;
    private final Map<String, Long> largeDirMap = new LinkedHashMap<>();    // 存储超限的大目录
    private List<String> dirDetailList = new ArrayList<>();       // 存放扫描到的需要上报的目录detail信息

    /**
     * Holds the files and cache directories, whose second-level sizes are copied into the report
     * under their absolute paths.
     */
    private final List<File> scanDirs = new ArrayList<>(4);

    /**
     * Paths are matched by their exact absolute path string. Entries in the first list get their
     * scanned size reported; entries in the second list get their direct children listed in the
     * detail text.
     */
    private final List<String> dirReportWhiteList = new ArrayList<>();
    private final List<String> dirReportDetailWhiteList = new ArrayList<>();

    public StorageSizeMonitor(Context context) {
        this.context = context;
    }

    /**
     * Adds the files and cache directories, creating either one if it is missing. A directory is
     * left out only when mkdirs fails. A null directory leaves exists true and is still added; the
     * scanDirs loop in collectInternalStorageSize skips null entries.
     */
    private void collectScanDirs() {
        File filesDir = NullSafeOps.safeGetFilesDir(context);
        boolean exists = true;
        if (filesDir != null && !NullSafeOps.safeFileExists(filesDir)) {
            exists = filesDir.mkdirs();
        }
        if (exists) {
            scanDirs.add(filesDir);
        }
        File cacheDir = context.getCacheDir();
        exists = true;
        if (cacheDir != null && !NullSafeOps.safeFileExists(cacheDir)) {
            exists = cacheDir.mkdirs();
        }
        if (exists) {
            scanDirs.add(cacheDir);
        }
    }

    private void loadWhiteLists() {
        dirReportWhiteList.addAll(StorageAbUtil.getWhiteListDirs(context));
        dirReportDetailWhiteList.addAll(StorageAbUtil.getDetailWhiteListDirs(context));
        PLog.i("storage.StorageSizeMonitor", "mDirReportWhiteList: " + dirReportWhiteList + ", mDirReportDetailWhiteList: " + dirReportDetailWhiteList);
    }

    /**
     * Builds the three report maps and sends them: longDataMap holds numeric fields in KB, tagsMap
     * holds the has_large flags and extraMap holds the detail strings. The scan results depend on
     * loadThresholds, collectScanDirs and loadWhiteLists having run first.
     */
    private void collectAndUploadAppSize() {
        Map<String, Long> longDataMap = new LinkedHashMap<>();
        Map<String, String> tagsMap = new HashMap<>();
        Map<String, String> extraMap = new HashMap<>();
        long dataSizeKb = dataSize / unitSize;
        long appSizeKb = appSize / unitSize;
        long cacheSizeKb = cacheSize / unitSize;
        long sdAvailableSpaceKb = sdAvailableSpace / unitSize;
        long sdTotalSpaceKb = sdTotalSpace / unitSize;

        // A data size larger than the whole card is treated as an impossible reading, and nothing
        // is scanned or reported.
        if ((dataSizeKb) > sdTotalSpaceKb) {
            Logger.e("storage.StorageSizeMonitor", "collectAndUploadAppSize exception, sdTotalSpaceKb: ");
            return;
        }

        // Holds the start time here; once collection ends, it becomes the elapsed milliseconds of
        // all the steps in between.
        long collectCost = SystemClock.elapsedRealtime();
        // 采集 internal_subFiles.
        collectInternalSubFiles(longDataMap);

        // 采集 /data/data和 /data/user/0 字节数
        collectInternalStorageSize(longDataMap);


        // Runs after the scan has filled largeDirMap and before fillLargeFileInfo counts it, so
        // the reported count and detail come from the filtered map.
        StorageCollectUtil.filterNestedDirs(largeDirMap, "storage.StorageSizeMonitor");

        // 生成两个report的字段
        fillLargeFileInfo(longDataMap, tagsMap, extraMap);

        // 填充指定目录的detail信息
        fillDirDetailInfo(extraMap);

        // 采集外部存储
        if (StorageAbUtil.isEnabled() && StorageAbUtil.shouldCollectExternal()) {
            // External storage is collected only when both switches are on. A failure there is
            // logged, and the internal fields are still reported.
            try {
                new ExternalStorageCollector(context).collect(longDataMap, tagsMap, extraMap);
            } catch (Exception e) {
                PLog.e("storage.StorageSizeMonitor", "collectExternalStorageSize exception: " + android.util.Log.getStackTraceString(e));
            }
        }

        collectCost = SystemClock.elapsedRealtime() - collectCost;
        NullSafeOps.safeMapPut(longDataMap, "collect_cost", collectCost);

        if (fileSizeError) {
            Logger.e("storage.StorageSizeMonitor", "collectAndUploadAppSize.file size exception");
            return;
        }

        // total_size is app plus data, each already truncated to KB; for example, 40000 KB of app
        // and 250000 KB of data give 290000.
        long longTotalSize = appSizeKb + dataSizeKb;
        NullSafeOps.safeMapPut(longDataMap, "total_size", longTotalSize);
        NullSafeOps.safeMapPut(longDataMap, "app_size", appSizeKb);
        NullSafeOps.safeMapPut(longDataMap, "data_size", dataSizeKb);
        NullSafeOps.safeMapPut(longDataMap, "cache_size", cacheSizeKb);
        NullSafeOps.safeMapPut(longDataMap, "sd_available_space_size", sdAvailableSpaceKb);
        NullSafeOps.safeMapPut(longDataMap, "sd_total_space_size", sdTotalSpaceKb);
        NullSafeOps.safeMapPut(longDataMap, "sdk_version", (long) Build.VERSION.SDK_INT);

        // HashMap copies are passed on, so the insertion order kept by the LinkedHashMap is not
        // carried into the report.
        Map<String, Long> longDataMapNew = new HashMap<>(longDataMap);
        Map<String, String> tagsMapNew = new HashMap<>(tagsMap);
        Map<String, String> extraMapNew = new HashMap<>(extraMap);

        reportToTracker(longDataMapNew, tagsMapNew, extraMapNew);

    }

    /**
     * Records three sizes in KB from StorageCollectUtil.getDirSize: the package directory (the
     * parent of the files directory), the files directory and the cache directory. No entry is
     * added if the files directory or its parent is null.
     */
    private void collectInternalSubFiles(Map<String, Long> longDataMap) {

        // 获取内部文件List
        File appFileRoot = NullSafeOps.safeGetFilesDir(context);
        if (appFileRoot == null) return;
        File packageDir = appFileRoot.getParentFile();
        if (packageDir == null) return;

        // 采集子文件
        // 统计/data/data子文件
        NullSafeOps.safeMapPut(longDataMap, "internal_subFiles", StorageCollectUtil.getDirSize(packageDir)/unitSize);
        NullSafeOps.safeMapPut(longDataMap, "internal_subFiles/files_subFiles", StorageCollectUtil.getDirSize(appFileRoot)/unitSize);
        NullSafeOps.safeMapPut(longDataMap, "internal_subFiles/cache_subFiles", StorageCollectUtil.getDirSize(context.getCacheDir())/unitSize);
    }

    /**
     * 采集 /data/data 字节数
     */
    private void collectInternalStorageSize(Map<String, Long> longDataMap) {

        // 获取内部文件List
        File appFileRoot = NullSafeOps.safeGetFilesDir(context);
        // Returns without adding any field when the files directory or its parent is null.
        // Otherwise, the walk below fills the white-listed entries, largeFileMap, largeDirMap and
        // dirDetailList as side effects.
        if (appFileRoot == null) return;
        File packageDir = appFileRoot.getParentFile();
        if (packageDir == null) return;

        // 重置扫描文件数量和耗时限制
        dirScanStartTime = SystemClock.elapsedRealtime();
        // Resetting the count and the start time gives this walk its own budget of 100,000 files
        // and 30 seconds.
        scannedFileCount = 0;
        // Receives each direct child of the package directory with its size in KB. Its entry count
        // is reported as first_second_over_size, and the files and cache entries are copied out
        // below.
        Map<String, Long> secondLayerMap = new LinkedHashMap<>();
        // 0表示遍历的第一层目录
        Long internalFileSizeSum = scanDirSize(packageDir, longDataMap, 0, secondLayerMap);

        // Sum of all file lengths reached before the scan budget ran out, in KB; calls made after
        // the limit add 0.
        NullSafeOps.safeMapPut(longDataMap, "internal_file", internalFileSizeSum/unitSize);
        NullSafeOps.safeMapPut(longDataMap, "first_second_over_size", (long) NullSafeOps.safeMapSize(secondLayerMap));
        PLog.w("storage.StorageSizeMonitor", "secondLayerMap over size: " + NullSafeOps.safeMapSize(secondLayerMap));

        Iterator iterator = NullSafeOps.safeListIterator(scanDirs);
        while (iterator.hasNext()) {
            File scanDir = (File) iterator.next();
            // Keys must match exactly: scanDirs holds the files and cache directories, while
            // secondLayerMap is keyed by the absolute paths of the package directory's children. A
            // directory with no matching key is simply not reported.
            if (scanDir != null && NullSafeOps.safeMapGet(secondLayerMap, scanDir.getAbsolutePath()) != null) {
                NullSafeOps.safeMapPut(longDataMap, scanDir.getAbsolutePath(), (Long) NullSafeOps.safeMapGet(secondLayerMap, scanDir.getAbsolutePath()));
            }
        }
    }

    /**
     * Returns the total bytes under fileOrDir by recursion, with directoryPlace counting the depth
     * from the package directory at 0. After summing, each call records into the shared maps:
     * white-listed paths into longDataMap, depth-1 entries into secondLayerMap, and deeper entries
     * over the KB thresholds into largeFileMap or largeDirMap. For example, a depth-2 directory of
     * 5,242,880 bytes is 5120 KB and enters largeDirMap when singleDirMaxSize is 4096.
     */
    private long scanDirSize(File fileOrDir, Map<String, Long> longDataMap, int directoryPlace, Map<String, Long> secondLayerMap) {
        // Once 100,000 files are counted or 30 seconds have passed since dirScanStartTime, every
        // further call returns 0 without touching the maps, so the totals from a cut-short walk
        // are too low.
        if (scannedFileCount > 100000 || (SystemClock.elapsedRealtime() - dirScanStartTime) > 30000) {
            return 0L;
        }
        long size = 0L;                // 用于保存文件或文件夹的大小
        String fileOrDirPath = fileOrDir.getAbsolutePath();          // 使用String保存文件或文件夹的路径
        try {
            if (fileOrDir.isFile()) { // 判断是否是文件
                // 如果是文件的话，则添加文件大小到size中
                scannedFileCount += 1;
                size += fileOrDir.length();
            } else if (fileOrDir.isDirectory()) { // 如果是文件夹的话则先读取文件夹中的所有子文件。
                // 通过调用listFiles方法获取文件夹下所有文件, 其中包括文件或者文件夹。
                File[] filesList = fileOrDir.listFiles();
                // listFiles gives null for a directory it cannot read, which then counts as 0
                // bytes.
                if (filesList != null) {
                    for (int i = 0; i < filesList.length; i++) {
                        //如果当前遍历到的文件是文件夹的话，则递归调用该方法来获取到该文件夹下所有文件的大小。
                        size += scanDirSize(filesList[i], longDataMap, directoryPlace + 1, secondLayerMap);
                    }

                }
            }
            // The checks run after the children are summed, so a directory's recorded size
            // includes everything below it.
            if (dirReportWhiteList.contains(fileOrDirPath)) {
                longDataMap.put(fileOrDirPath, size / unitSize);
            }
            if (directoryPlace == 1) {
                secondLayerMap.put(fileOrDirPath, size / unitSize);
            }
            if (directoryPlace > 1) {
                if (fileOrDir.isFile() && size / unitSize > singleFileMaxSize) {
                    largeFileMap.put(fileOrDir.getAbsolutePath(), size / unitSize);
                } else if (fileOrDir.isDirectory() && size / unitSize > singleDirMaxSize) {
                    // A directory whose path contains xLog never enters largeDirMap, whatever its
                    // size; files inside it are still checked against the file threshold.
                    boolean isXLog = !TextUtils.isEmpty(fileOrDirPath) && fileOrDirPath.contains("xLog");
                    if (!isXLog) {
                        largeDirMap.put(fileOrDir.getAbsolutePath(), size / unitSize);
                    }
                }
            }

            // Each direct child is written as path:length; with the pkg_root substitution, capped
            // at getMaxDetailRecords entries and stopping at the first null entry. For a plain
            // file, listFiles gives null and nothing is added.
            if (AbTest.isTrue("ab_report_dir_detail_32400", false) && dirReportDetailWhiteList.contains(fileOrDirPath)) {
                StringBuilder sb = new StringBuilder();
                File[] fileList = fileOrDir.listFiles();
                if (fileList != null) {
                    for (int i = 0; i < fileList.length && i < StorageAbUtil.getMaxDetailRecords(); i++) {
                        if (fileList[i] == null || fileList[i].getPath() == null) {
                            break;
                        }
                        sb.append(fileList[i].getPath().replace(AppDataDir.getDataDir2(), "pkg_root"));
                        sb.append(":");
                        sb.append(fileList[i].length());
                        sb.append(";");
                    }
                    dirDetailList.add(sb.toString());
                }
            }
        } catch (Exception ex) {
            // An exception keeps the size summed so far and skips the remaining recording steps
            // for this entry.
            PLog.e("storage.StorageSizeMonitor", android.util.Log.getStackTraceString(ex));
        }
        return size;
    }


    /**
     * The has_large_file and has_large_dir tags are always set, to 1 or 0. Detail strings come
     * from buildLargeDetail with a limit argument of 5 and are added only when the matching map is
     * non-empty.
     */
    private void fillLargeFileInfo(Map<String, Long> longDataMap, Map<String, String> tagsMap, Map<String, String> extraMap) {

        NullSafeOps.safeMapPut(longDataMap, "large_file_size", (long) NullSafeOps.safeMapSize(largeFileMap));
        NullSafeOps.safeMapPut(longDataMap, "large_dir_size", (long) NullSafeOps.safeMapSize(largeDirMap));

        if (NullSafeOps.safeMapSize(largeFileMap) > 0) {
            NullSafeOps.safeMapPut(tagsMap, "has_large_file", "1");
            NullSafeOps.safeMapPut(extraMap, "large_file_detail", StorageCollectUtil.buildLargeDetail(largeFileMap, 5));
        } else {
            NullSafeOps.safeMapPut(tagsMap, "has_large_file", "0");
        }

        if (NullSafeOps.safeMapSize(largeDirMap) > 0) {
            NullSafeOps.safeMapPut(tagsMap, "has_large_dir", "1");
            NullSafeOps.safeMapPut(extraMap, "large_dir_detail", StorageCollectUtil.buildLargeDetail(largeDirMap, 5));
        } else {
            NullSafeOps.safeMapPut(tagsMap, "has_large_dir", "0");
        }
    }

    private void fillDirDetailInfo(Map<String, String> extraMap) {
        if (NullSafeOps.safeListSize(dirDetailList) > 0) {
            // Stored in List.toString form, for example [a:1;b:2;]. No key is added when the list
            // is empty.
            NullSafeOps.safeMapPut(extraMap, "dir_detail_info", dirDetailList.toString());
        }
    }

    /**
     * Nothing is sent, and reportFinish is not logged, when longDataMap has more entries than
     * getMaxReportMapSize allows. Each white-listed path and each copied scan directory adds its
     * own key to that count.
     */
    private void reportToTracker(Map<String, Long> longDataMap, Map<String, String> tagsMap, Map<String, String> extraMap) {
        logReportMaps(longDataMap, tagsMap, extraMap);

        if (NullSafeOps.safeMapSize(longDataMap) > StorageAbUtil.getMaxReportMapSize()) {
            PLog.i("storage.StorageSizeMonitor", "try to report, but found longDataMap over size, skip.");
            return;
        }

        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setReportId(91628L)
                .setTags(tagsMap)
                .setExtras(extraMap)
                .setLongFields(longDataMap)
                .build();
        ITracker.PMMReport().report(customReport);
        reportFinish();
    }


    private void logReportMaps(Map<String, Long> longDataMap, Map<String, String> tagsMap, Map<String, String> extraMap) {
        PLog.i("storage.StorageSizeMonitor", "writeToLog, longDataMap.size: " + NullSafeOps.safeMapSize(longDataMap)
                + ", tagsMap.size: " + NullSafeOps.safeMapSize(tagsMap)
                + ", extraMap.size: " + NullSafeOps.safeMapSize(extraMap));
        for (Map.Entry<String, Long> entry : longDataMap.entrySet()) {
            PLog.i("storage.StorageSizeMonitor", "longDataMap, k:v, " + entry.getKey() + " : " + entry.getValue());
        }
        for (Map.Entry<String, String> entry : tagsMap.entrySet()) {
            PLog.i("storage.StorageSizeMonitor", "tagsMap, k:v, " + entry.getKey() + " : " + entry.getValue());
        }
        for (Map.Entry<String, String> entry : extraMap.entrySet()) {
            PLog.i("storage.StorageSizeMonitor", "extraMap, k:v, " + entry.getKey() + " : " + entry.getValue());
        }

        PLog.i("storage.StorageSizeMonitor", "largeFileList.size: " + NullSafeOps.safeMapSize(largeFileMap)
                + ", largeDirSize: " + NullSafeOps.safeMapSize(largeDirMap));

        PLog.i("storage.StorageSizeMonitor", "mLargeFileList: " + (largeFileMap) + ", mLargeDirList: " + (largeDirMap));

    }

    /**
     * Receives [app, data, cache] bytes on the caller's thread. The run stops when any value is
     * zero or negative, as with the pre-O query that returns zeros, or when the cache is larger
     * than the data. SdCardSpaceInfo returns [total, available], which is why index 1 is read as
     * the available space.
     */
    private void collectAppSize(long[] sizeArray) {
        appSize = NullSafeOps.safeLongArrayGet(sizeArray, 0);
        dataSize = NullSafeOps.safeLongArrayGet(sizeArray, 1);
        cacheSize = NullSafeOps.safeLongArrayGet(sizeArray, 2);

        if (appSize <= 0 || dataSize <= 0 || cacheSize <= 0 || cacheSize > dataSize) {
            PLog.i("storage.StorageSizeMonitor", "app size is illegal, skip.");
            return;
        }

        long[] sdCardSpace = SdCardSpaceInfo.getSdCardSpace();
        sdAvailableSpace = NullSafeOps.safeLongArrayGet(sdCardSpace, 1);
        sdTotalSpace = NullSafeOps.safeLongArrayGet(sdCardSpace, 0);
        // A zero from SdCardSpaceInfo means the media is unmounted or the read failed; available
        // space above the total is rejected as inconsistent.
        if (sdAvailableSpace == 0 || sdTotalSpace == 0 || sdAvailableSpace > sdTotalSpace) {
            PLog.i("storage.StorageSizeMonitor", "sd card size is illegal, skip.");
            return;
        }

        if (appSize > sdTotalSpace) {
            Logger.e("storage.StorageSizeMonitor", "collectAppSize.app size exception");
            return;
        }

        // 分身应用，跳过
        if (AppCloneChecker.isAppClone()) {
            Logger.e("storage.StorageSizeMonitor", "collectAppSize.is app clone, skip");
            return;
        }

        PLog.i("storage.StorageSizeMonitor", "appSize:%s; dataSize:%s; cacheSize:%s; sdAvailableSpace:%s; sdTotalSpace:%s.", appSize, dataSize, cacheSize, sdAvailableSpace, sdTotalSpace);
        // This is reached only when every check passes, and it is the single path into the scan
        // and the report.
        collectSizeInfo();
    }

    private void queryAppSize() {
        // Below KitKat nothing is queried. Otherwise StorageStatsQuery calls collectAppSize
        // directly before returning, so the whole collection runs on the calling IO thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        StorageSizeMonitor self = this;
        StorageStatsQuery.query(context, self::collectAppSize);

    }

    private boolean fileSizeError = false;

    private void collectSizeInfo() {
        // Order matters: scanDirSize reads the thresholds, scanDirs and both white lists, so all
        // of them must be loaded before collectAndUploadAppSize walks the tree.
        this.loadThresholds();
        this.collectScanDirs();
        this.loadWhiteLists();
        collectAndUploadAppSize();
    }

    /**
     * 读取单个文件（夹）大小的阈值
     */
    private void loadThresholds() {
        singleFileMaxSize = StorageAbUtil.getSingleFileMaxSize();
        singleDirMaxSize = StorageAbUtil.getSingleDirMaxSize();
        PLog.i("storage.StorageSizeMonitor", "mSingleFileMaxSizeThreshold: " + singleFileMaxSize
                + ", mSingleDirMaxSizeThreshold: " + singleDirMaxSize);
    }

    public void reportStorageStats() {

        // The previous time is read and the current time stored before the same-day check, so a
        // call that is skipped as same-day still refreshes the stored time.
        if (hasReported) {
            PLog.i("storage.StorageSizeMonitor", "abStorageOpen abandon, hasReport: " + hasReported);
            return;
        }
        hasReported = true;

        long lastReportTimeStamp = StorageReportStore.getLastReportTime();
        StorageReportStore.setLastReportTime(System.currentTimeMillis());

        if (StorageAbUtil.shouldReportOnceADay() && DateUtil.isSameDay(System.currentTimeMillis(), lastReportTimeStamp)) {
            PLog.i("storage.StorageSizeMonitor", "hasReport today, skip");
            return;
        }

        reportStart();
        PLog.i("storage.StorageSizeMonitor", "reportStorageStats, start to collect app size");

        // Collection is handed to the IO pool, and this method returns at once; an exception there
        // is only logged.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "StorageSizeMonitor#reportStorageStats", new Runnable() {
            @Override
            public void run() {
                try {
                    queryAppSize();
                } catch (Exception e) {
                    PLog.e("storage.StorageSizeMonitor", android.util.Log.getStackTraceString(e));
                }
            }
        });
    }

    public void reportStart() {
        PLog.i("storage.StorageSizeMonitor", "stoReportStart");
    }

    /**
     * reportStart and reportFinish only write log markers; reportFinish runs only after the
     * tracker report has been issued.
     */
    public void reportFinish() {
        PLog.i("storage.StorageSizeMonitor", "stoReportFinish");
    }
}
