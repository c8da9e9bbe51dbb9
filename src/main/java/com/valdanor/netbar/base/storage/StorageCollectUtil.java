/*
 * Shared helpers for storage collection: a non-recursive directory size, a short text summary of
 * recorded large entries, and pruning of large directories that contain other large directories.
 */
package com.valdanor.netbar.base.storage;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StorageCollectUtil {

    /**
     * 获取指定目录下所有非文件夹的大小
     */
    public static long getDirSize(File dir) {
        // Returns 0 for null, for non-directories and for unreadable directories. Subdirectories
        // are skipped, not descended.
        if (dir != null && dir.isDirectory()) {
            long size = 0L;
            File[] files = dir.listFiles();
            if (files == null) {
                return 0L;
            } else {
                for(File file : files) {
                    if (file != null && file.isFile()) {
                        size += file.length();
                    }
                }
                return size;
            }
        } else {
            return 0L;
        }
    }

    /**
     * Writes entries as key:value; in map order and stops after limit entries, so {a=300, b=250}
     * with limit 5 gives "a:300;b:250;". Null or empty input gives an empty string.
     */
    public static String buildLargeDetail(Map<String, Long> record, int limit){
        if (record == null || record.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int count = 0;
        for(Map.Entry<String, Long> entry : record.entrySet()) {
            sb.append(entry.getKey());
            sb.append(":");
            sb.append(entry.getValue());
            sb.append(";");
            ++count;
            if (count >= limit) {
                PLog.i("storage.StorageCollectUtil", "buildLargeDetailString over size, only report " + limit);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * 过滤掉重叠的内部目录
     * 父目录和子目录都存在时，只保留子目录
     */
    public static void filterNestedDirs(Map<String, Long> largeDirs, String tag) {
        if (NullSafeOps.safeMapSize(largeDirs) <= 1) {
            return;
        }
        Set<String> toRemove = new HashSet<>();

        // Compares every pair. The separator suffix keeps ext_files/a from matching ext_files/ab,
        // so only true ancestors are removed: given ext_files/a and ext_files/a/b, ext_files/a
        // goes.
        for (String path1 : largeDirs.keySet()) {
            for (String path2 : largeDirs.keySet()) {
                if (!NullSafeOps.safeStringEquals(path1,path2)) {
                    // 判断是否是包含关系
                    if (path2.startsWith(path1 + File.separator)) {
                        // 删除父目录，保留子目录
                        toRemove.add(path1);
                        break;
                    }
                }
            }
        }

        // Removal waits until both loops finish, because removing keys while iterating keySet
        // would throw ConcurrentModificationException.
        for (String path : toRemove) {
            largeDirs.remove(path);
        }
        PLog.i(tag, "filterNestedLargeDirs removed:%s, remain:%s", toRemove.size(), NullSafeOps.safeMapSize(largeDirs));
    }
}
