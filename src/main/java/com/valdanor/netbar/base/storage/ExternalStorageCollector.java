/*
 * Walks the external files and cache directories, plus an optional public directory, and adds
 * their sizes in KiB, a file count and counts of oversized files and directories to a sizes map.
 * collect drives the walk through the recursive measureSize, which shares one start time and one
 * file count across all three trees. It records oversized entries, shortened by shortenPath, into
 * insertion-ordered maps. After nested large directories are pruned, appendLargeDetails writes
 * flags and up to five entries each into the leak maps.
 */
package com.valdanor.netbar.base.storage;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Desc: 外部存储收集器
 */
public class ExternalStorageCollector {
    private static final String TAG = "storage.ExternalStorageCollector";

    private final Context context;
    /**
     * Both thresholds are in KiB because measureSize compares them with size / 1024. They are read
     * from configuration once per instance.
     */
    private final long singleFileThreshold;
    private final long singleDirThreshold;
    private File externalCacheDir;
    private File externalFilesDir;
    private File publicDir;


    /**
     * fileCount and the two maps are not cleared by collect, so a second collect on the same
     * instance adds to the first run's counts and entries.
     */
    private int fileCount = 0;
    // 统计开始时间，耗时阈值30s
    private long startTime = 0;
    private final Map<String, Long> largeFiles = new LinkedHashMap<>();
    private final Map<String, Long> largeDirs = new LinkedHashMap<>();

    public ExternalStorageCollector(Context context) {
        this.context = context;
        this.singleFileThreshold = StorageAbUtil.getSingleFileMaxSize();
        this.singleDirThreshold = StorageAbUtil.getSingleDirMaxSize();
    }

    /**
     * 统计外部存储大小，并记录大文件/大目录
     */
    public void collect(Map<String, Long> sizes,
                        Map<String, String> possibleLeakMap,
                        Map<String, String> possibleLeakJsonDetail) {
        File tempFilesDir = SensitiveApiGuard.getExternalFilesDir(context, null);
        File tempCacheDir = SensitiveApiGuard.getExternalCacheDir(context);
        externalFilesDir = tempFilesDir;
        externalCacheDir = tempCacheDir;
        // One 30 s budget covers all three trees, so a slow walk of the files directory leaves
        // less time for the cache and public directories.
        startTime = SystemClock.elapsedRealtime();
        long filesSize = 0L;
        long cacheSize = 0L;
        long publicTotalSize = 0;
        if (tempFilesDir != null) {
            filesSize = measureSize(tempFilesDir, 0);
            // Integer division truncates: 1500 bytes report as 1, and anything under 1024 bytes
            // reports as 0.
            NullSafeOps.safeMapPut(sizes, "external_files_size", (long)(filesSize / 1024));
        }
        if (tempCacheDir != null) {
            cacheSize = measureSize(tempCacheDir, 0);
            NullSafeOps.safeMapPut(sizes, "external_cache_size", (long)(cacheSize / 1024));
        }
        File tempPublicDir = StorageAbUtil.getExternalDir();
        // The public directory is measured only if a caller set it through
        // StorageAbUtil.setExternalDir and it exists as a directory.
        if (tempPublicDir != null && NullSafeOps.safeFileExists(tempPublicDir) && tempPublicDir.isDirectory()) {
            publicDir = tempPublicDir;
            publicTotalSize = measureSize(publicDir, 0);
            NullSafeOps.safeMapPut(sizes, "public_total_size", (long)(publicTotalSize / 1024));
        }

        long totalSize = filesSize + cacheSize + publicTotalSize;
        NullSafeOps.safeMapPut(sizes, "external_total_size", (long)(totalSize /1024));

        if (tempFilesDir != null) {
            NullSafeOps.safeMapPut(sizes, "external_sub_files_size", (long)(StorageCollectUtil.getDirSize(tempFilesDir) / 1024));
        }

        NullSafeOps.safeMapPut(sizes, "external_file_count", (long) fileCount);

        // 剔除包含其它大目录的父级目录
        StorageCollectUtil.filterNestedDirs(largeDirs, TAG);

        // These counts are taken after pruning, so a large directory that holds a large
        // subdirectory counts once, as the subdirectory.
        NullSafeOps.safeMapPut(sizes, "external_large_file_size", (long) NullSafeOps.safeMapSize(largeFiles));
        NullSafeOps.safeMapPut(sizes, "external_large_dir_size", (long) NullSafeOps.safeMapSize(largeDirs));

        appendLargeDetails(possibleLeakMap,possibleLeakJsonDetail);

        PLog.i(TAG, "collect done. filesSize:%s, cacheSize:%s, publicSize:%s, fileCount:%s, largeFile:%s, largeDir:%s",
                filesSize / 1024,
                cacheSize / 1024,
                publicTotalSize / 1024,
                fileCount,
                NullSafeOps.safeMapSize(largeFiles),
                NullSafeOps.safeMapSize(largeDirs));

    }

    /**
     * Returns the byte size of a file or directory tree and records oversized entries. Once 30 s
     * have passed since collect started, or more than 50000 files have been counted, every further
     * call returns 0, so totals become partial sums rather than failing. Exceptions are logged and
     * the size summed so far is returned.
     */
    private long measureSize(File file, int depth) {
        long current = SystemClock.elapsedRealtime();
        long diff = current - startTime;
        if (diff > 30 * 1000) {
            // 超时直接返回 0，不统计了
            return 0;
        }
        if (fileCount > 50000) {
            // 超过5W个文件也放弃本次统计了
            return 0;
        }
        long size = 0;
        try {
            if (file.isFile()) {
                fileCount++;
                size += file.length();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        size += measureSize(f, depth + 1);
                    }
                }
            }
            // 收集大文件/大目录路径，depth>0 表示不统计当前目录
            if (depth > 0) {
                // Depth 0 is a root passed in by collect, so roots are never recorded. A directory
                // is inserted only after its children finish, so a large file a/x is recorded
                // before a large directory a.
                if (file.isFile() && (size / 1024) > singleFileThreshold) {
                    largeFiles.put(shortenPath(file.getAbsolutePath()), size / 1024);
                } else if (file.isDirectory() && (size / 1024) > singleDirThreshold) {
                    largeDirs.put(shortenPath(file.getAbsolutePath()), size / 1024);
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
        return size;
    }

    private void appendLargeDetails(Map<String, String> possibleLeakMap, Map<String, String> detail) {
        // Details take the first five entries in insertion order, not the five largest.
        if (NullSafeOps.safeMapSize(largeFiles) > 0) {
            NullSafeOps.safeMapPut(possibleLeakMap, "has_external_large_file", "1");
            NullSafeOps.safeMapPut(detail , "external_large_file_detail", StorageCollectUtil.buildLargeDetail(largeFiles, 5));
        }else {
            NullSafeOps.safeMapPut(possibleLeakMap, "has_external_large_file", "0");
        }
        if (NullSafeOps.safeMapSize(largeDirs) > 0) {
            NullSafeOps.safeMapPut(possibleLeakMap, "has_external_large_dir", "1");
            NullSafeOps.safeMapPut(detail, "external_large_dir_detail", StorageCollectUtil.buildLargeDetail(largeDirs, 5));
        }else {
            NullSafeOps.safeMapPut(possibleLeakMap, "has_external_large_dir", "0");
        }
    }

    /**
     * Replaces a known root prefix with a label, so <files dir>/log/a.txt becomes
     * ext_files/log/a.txt. Paths under no known root are returned unchanged.
     */
    private String shortenPath(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) {
            return fullPath;
        }
        try {
            if (externalFilesDir != null && fullPath.startsWith(externalFilesDir.getAbsolutePath())) {
                return "ext_files" + fullPath.substring(externalFilesDir.getAbsolutePath().length());
            }
            if (externalCacheDir != null && fullPath.startsWith(externalCacheDir.getAbsolutePath())) {
                return "ext_cache" + fullPath.substring(externalCacheDir.getAbsolutePath().length());
            }
            if (publicDir != null && fullPath.startsWith(publicDir.getAbsolutePath())) {
                return "public" + fullPath.substring(publicDir.getAbsolutePath().length());
            }
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
        return fullPath;
    }
}
