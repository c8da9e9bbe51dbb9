/*
 * Keeps one decompression task per component key in a static map, so concurrent requests for the
 * same backup component share one task and its lock. addTask, removeTask and getCurrentStatus
 * synchronize on the class. The two report methods send the same stats event, one carrying the
 * elapsed time and the other the failure text.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackupCompDecompressControl {

    private static Map<String, BackupCompDecompressTask> mDecompressMap = new ConcurrentHashMap<>();

    public static synchronized BackupCompDecompressTask addTask(String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            return null;
        }
        // A fresh task replaces the stored one when the key is absent, maps to null, or maps to a
        // task that already reports success. Otherwise the stored task, whose status is false, is
        // returned and shared. Example: after a successful decompress, the next addTask for that
        // key gets a new task.
        if (!mDecompressMap.containsKey(compKey) || SafeCalls.get(mDecompressMap, compKey) == null
                || ((BackupCompDecompressTask) SafeCalls.get(mDecompressMap, compKey)).getCurrentStatus()
        ) {
            BackupCompDecompressTask decompressTask = new BackupCompDecompressTask();
            SafeCalls.put(mDecompressMap, compKey, decompressTask);
            return decompressTask;
        }
        return (BackupCompDecompressTask) SafeCalls.get(mDecompressMap, compKey);
    }

    /**
     * Returns true for any non-empty key, whether or not a task was stored.
     */
    public static synchronized boolean removeTask(String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            return false;
        }
        mDecompressMap.remove(compKey);
        return true;
    }

    /**
     * Returns false for an empty key, an absent or null entry, and a task that has not succeeded.
     */
    public static synchronized boolean getCurrentStatus(String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            return false;
        }
        if (!mDecompressMap.containsKey(compKey)) {
            return false;
        }
        BackupCompDecompressTask decompressTask = (BackupCompDecompressTask) SafeCalls.get(mDecompressMap, compKey);
        if (decompressTask == null) {
            return false;
        }
        return decompressTask.getCurrentStatus();
    }

    /**
     * The component key is converted with CompIdUtils before reporting, and the numbers are sent
     * as strings.
     */
    public static void reportCostTime(String compKey, long costTime, int backupType) {
        VitaManager.StatsReporter vitaReporter = VitaContext.getReporter();
        Map<String, String> infoMap = new HashMap<>();
        SafeCalls.put(infoMap, "componentName", CompIdUtils.getCompId(compKey));
        SafeCalls.put(infoMap, "costTime", "" + costTime);
        SafeCalls.put(infoMap, "backupType", "" + backupType);
        vitaReporter.onStats("backup_component_decompress", null, infoMap, null, null);
    }

    public static void reportDecompressError(String compKey, String errorMsg, int backupType) {
        VitaManager.StatsReporter vitaReporter = VitaContext.getReporter();
        Map<String, String> infoMap = new HashMap<>();
        SafeCalls.put(infoMap, "componentName", CompIdUtils.getCompId(compKey));
        SafeCalls.put(infoMap, "backupType", "" + backupType);
        SafeCalls.put(infoMap, "decompressFailed", errorMsg);
        vitaReporter.onStats("backup_component_decompress", null, infoMap, null, null);
    }
}
