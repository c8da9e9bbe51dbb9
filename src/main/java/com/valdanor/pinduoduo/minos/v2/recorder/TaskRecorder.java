/*
 * Keeps three per-task score maps in a multi-process key-value store: reported history, results of
 * the current run, and scores sent by the server. The constructor loads all three from JSON
 * strings and holds them in memory afterward; only the server map is written back in this class.
 * Public methods synchronize on the single instance. getReportResult2 and getAllReportResults
 * merge the sources, with current-run results taking priority over history.
 */
package com.valdanor.pinduoduo.minos.v2.recorder;

import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

import java.util.HashMap;
import java.util.Map;

public class TaskRecorder {
    private static final String TAG = "Minos.TaskRecorder";
    private static volatile TaskRecorder instance;
    private final KvStore store;
    private final Map<String, Float> historyTaskResults; //任务历史上报结果
    private final Map<String, TaskResultsModel> currentTaskResults; //当前执行任务结果
    private final Map<String, Float> serverTaskResults; //服务端下发的分数

    /**
     * Every key ends in the device model, so results saved under one model name are not read back
     * under another; a null model becomes an empty suffix.
     */
    private final static String deviceModel = Build.MODEL != null ? Build.MODEL : "";
    private static final String historyResultsKey = "history_task_result_" + deviceModel;
    private static final String currentResultsKey = "current_exec_task_results_" + deviceModel;
    private static final String serverResultsKey = "server_task_results_" + deviceModel;
    private static final String forceSeasonVersionKey = "force_task_season_version_" + deviceModel;
    /**
     * Loaded from the store in the constructor, with 0 when no value is stored.
     */
    private int forceTaskSeasonVersion; //强制任务季节版本

    private TaskRecorder() {
        store = new KvStoreFactory.MmkvStoreBuilder(BizModule.BS, "Minos")
            .setProcessMode(KvStoreFactory.ProcessMode.multiProcess).build();
        forceTaskSeasonVersion = store.getInt(forceSeasonVersionKey, 0);

        String historyStr = store.getStringCompat(historyResultsKey);
        // When parsing yields null, the map falls back to an empty HashMap; this holds for all
        // three maps, so these final fields are never null.
        Map<String, Float> map = JsonFormatUtils.json2Map(historyStr, new TypeToken<Map<String, Float>>() {});
        if (map != null) {
            historyTaskResults = map;
        } else {
            historyTaskResults = new HashMap<>();
        }
        Logger.i(TAG, "onInitTaskResults, historyTaskResult: %s", historyTaskResults);

        String currentResultsStr = store.getStringCompat(currentResultsKey);
        Map<String, TaskResultsModel> resultsMap = JsonFormatUtils.json2Map(currentResultsStr, new TypeToken<Map<String, TaskResultsModel>>() {});
        if (resultsMap != null) {
            currentTaskResults = resultsMap;
        } else {
            currentTaskResults = new HashMap<>();
        }
        Logger.i(TAG, "onInitTaskResults, current exec task results: %s", currentTaskResults);

        String serverStr = store.getStringCompat(serverResultsKey);
        Map<String, Float> serverMap = JsonFormatUtils.json2Map(serverStr, new TypeToken<Map<String, Float>>() {});
        if (serverMap != null) {
            serverTaskResults = serverMap;
        } else {
            serverTaskResults = new HashMap<>();
        }
        Logger.i(TAG, "onInitTaskResults, server task results: %s", serverTaskResults);
    }

    public static TaskRecorder getInstance() {
        if (instance == null) {
            synchronized (TaskRecorder.class) {
                if (instance == null) {
                    instance = new TaskRecorder();
                }
            }
        }
        return instance;
    }

    private synchronized void saveServerTaskResults(){
        String serverStr = JsonFormatUtils.toJson(serverTaskResults);
        Logger.i(TAG, "save server task results: %s", serverStr);
        store.putString(serverResultsKey, serverStr);
    }

    /**
     * Merges rather than replaces: ids in scoreMap add or overwrite entries, other stored server
     * scores stay, and the whole map is then written back.
     */
    public synchronized void saveServerScores(Map<String, Float> scoreMap) {
        for (String taskId : scoreMap.keySet()){
            Float scoreObj = (Float) NullSafeOps.safeMapGet(scoreMap, taskId);
            NullSafeOps.safeMapPut(serverTaskResults, taskId, scoreObj);
        }

        saveServerTaskResults();
    }

    /**
     * Lookup order is a non-null current-run report result, then the history value, then the
     * server score, which is -1 when that is absent too. For example, with no current result and
     * history 3.0, this returns 3.0 even if the server sent 5.0.
     */
    public synchronized Float getReportResult2(String taskId){
        TaskResultsModel resultsModel = (TaskResultsModel) NullSafeOps.safeMapGet(currentTaskResults, taskId);
        if (resultsModel != null){
            Float result = resultsModel.getReportResult();
            if (result != null) {
                return result;
            }
        }

        Float taskScore = (Float) NullSafeOps.safeMapGet(historyTaskResults, taskId);
        if (taskScore != null){
            return taskScore;
        }

        return getServerScore(taskId);
    }

    /**
     * Returns -1 rather than null when no server score exists for the id.
     */
    public synchronized Float getServerScore(String taskId) {
        Float score = null;
        score = (Float) NullSafeOps.safeMapGet(serverTaskResults, taskId);
        if (score != null) {
            return score;
        }
        return -1F;
    }

    /**
     * Works on copies, so the caller gets a new map and the stored maps are untouched. Any
     * current-run report result overwrites the history value for the same id, and current entries
     * without a report result are skipped.
     */
    public synchronized Map<String, Float> getAllReportResults() {
        Map<String, TaskResultsModel> copyCurrentResults = new HashMap<>(currentTaskResults);
        Map<String, Float> copyHistoryResults = new HashMap<>(historyTaskResults);

        for (Map.Entry<String, TaskResultsModel> scoreModelEntry : copyCurrentResults.entrySet()) {
            if (scoreModelEntry == null || scoreModelEntry.getValue().getReportResult() == null){
                continue;
            }

            NullSafeOps.safeMapPut(copyHistoryResults, scoreModelEntry.getKey(), scoreModelEntry.getValue().getReportResult());
        }

        return copyHistoryResults;
    }

}
