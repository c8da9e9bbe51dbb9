/*
 * Keeps one decompression task per component key in a static map, so repeat requests for the same
 * component share a task while different components stay independent, and sends timing and failure
 * stats for preset decompression. Callers get a task through addTask and run it, then may query
 * its success through getCurrentStatus or drop it with removeTask. These three methods lock on the
 * class, so their check-then-act steps never interleave with each other.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 不同comp相互独立，相同comp进行去重
 */
public class PresetCompDecompressControl {

    private static Map<String, PresetCompDecompressTask> mDecompressMap = new ConcurrentHashMap<>();

    /**
     * Reuses the stored task while it has not succeeded, so concurrent or retried requests share
     * its lock and state. An absent or null entry, or a task that already succeeded, is replaced
     * by a new task. An empty key returns null.
     */
    public static synchronized PresetCompDecompressTask addTask(String compKey) {

        if (TextUtils.isEmpty(compKey)) {
            return null;
        }

        if (mDecompressMap.containsKey(compKey)) {
            PresetCompDecompressTask task = (PresetCompDecompressTask) SafeCalls.get(mDecompressMap, compKey);
            if (task != null) {
                if (!task.getCurrentStatus()) {//未完成解压
                    return task;
                }
            }
        }
        PresetCompDecompressTask task = new PresetCompDecompressTask();
        SafeCalls.put(mDecompressMap, compKey, task);

        return task;
    }

    /**
     * Returns false only for an empty key; a key with no task still gives true.
     */
    public static synchronized boolean removeTask(String compKey) {

        if (TextUtils.isEmpty(compKey)) {
            return false;
        }
        mDecompressMap.remove(compKey);
        return true;
    }

    /**
     * True only when a task exists for the key and has succeeded; an empty key, an absent key or a
     * null entry each give false.
     */
    public static synchronized boolean getCurrentStatus(String compKey) {

        if (TextUtils.isEmpty(compKey)) {
            return false;
        }

        if (!mDecompressMap.containsKey(compKey)) {
            return false;
        }

        PresetCompDecompressTask task = (PresetCompDecompressTask) SafeCalls.get(mDecompressMap, compKey);
        if (task == null) {
            return false;
        }

        return task.getCurrentStatus();
    }

    /**
     * Numbers are sent as decimal strings, e.g. a costTime of 250 becomes "250". Both report
     * methods use the same event name and differ by carrying either the costTime key or the
     * decompressFailed key.
     */
    public static void reportCostTime(String componentName, long costTime, int presetType) {
        VitaManager.StatsReporter vitaReporter = VitaContext.getReporter();
        Map<String, String> presetMap = new HashMap<>();
        SafeCalls.put((Map) presetMap, "componentName", (Object) componentName);
        SafeCalls.put((Map) presetMap, "costTime", (Object) (costTime + ""));
        SafeCalls.put((Map) presetMap, "presetType", (Object) (presetType + ""));
        vitaReporter.onStats("preset_component_decompress", null, presetMap, null, null);
    }

    public static void reportDecompressError(String componentName, String errorCode, int presetType) {
        VitaManager.StatsReporter vitaReporter = VitaContext.getReporter();
        Map<String, String> presetMap = new HashMap<>();
        SafeCalls.put((Map) presetMap, "componentName", (Object) componentName);
        SafeCalls.put((Map) presetMap, "presetType", (Object) ("" + presetType));
        SafeCalls.put((Map) presetMap, "decompressFailed", (Object) errorCode);
        vitaReporter.onStats("preset_component_decompress", null, presetMap, null, null);
    }
}
