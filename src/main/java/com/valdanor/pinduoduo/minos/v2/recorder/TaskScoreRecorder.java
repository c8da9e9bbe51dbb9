/*
 * Persists one integer score per atomic task id and the time scores were last refreshed, using the
 * same store name as TaskRecorder. Scores load once in the singleton constructor and are replaced
 * wholesale by saveTaskScores. getTaskScore passes each score through ScoreValidator and returns
 * -1 for missing or invalid values.
 */
package com.valdanor.pinduoduo.minos.v2.recorder;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.minos.v2.util.ScoreValidator;

import java.util.HashMap;
import java.util.Map;

public class TaskScoreRecorder {
    private static final String TAG = "Minos.TaskScoreRecorder";
    private static volatile TaskScoreRecorder instance;
    private final KvStore store;
    private Map<String, Integer> taskScores = new HashMap<>();
    /**
     * Loaded from the store at construction; markScoreUpdated sets it to the current time and
     * persists it.
     */
    long lastScoreUpdateTime = 0;

    private TaskScoreRecorder() {
        store = new KvStoreFactory.MmkvStoreBuilder(BizModule.BS, "Minos")
                .setProcessMode(KvStoreFactory.ProcessMode.multiProcess).build();
        String scoresJson = store.getStringCompat("atomic_task_score");
        Map<String, Integer> map = JsonFormatUtils.json2Map(scoresJson, new TypeToken<Map<String, Integer>>() {
        });
        if (map != null) {
            taskScores = map;
        } else {
            taskScores = new HashMap<>();
        }

        lastScoreUpdateTime = store.getLongCompat("last_score_update_time");

    }

    public static TaskScoreRecorder getInstance() {
        if (instance == null) {
            synchronized (TaskScoreRecorder.class) {
                if (instance == null) {
                    instance = new TaskScoreRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces rather than merges: ids absent from scores are dropped in memory and in storage.
     * The caller's map becomes the live map, so later changes to it show up in getTaskScore.
     */
    public void saveTaskScores(Map<String, Integer> scores) {
        Logger.i(TAG, "saveTaskScores, before: %s, after: %s", this.taskScores, scores);
        this.taskScores = scores;
        String scoresJson = JsonFormatUtils.toJson(scores);
        store.putString("atomic_task_score", scoresJson);
    }

    public void markScoreUpdated(){
        lastScoreUpdateTime = System.currentTimeMillis();
        store.putLong("last_score_update_time", lastScoreUpdateTime);
    }

    public long getLastScoreUpdateTime(){
        return this.lastScoreUpdateTime;
    }

    /**
     * Returns -1 both for an unknown id and for a stored score that ScoreValidator rejects; only
     * the log line tells the two cases apart.
     */
    public int getTaskScore(String taskId) {
        Integer score = (Integer) NullSafeOps.safeMapGet(taskScores, taskId);
        if (score == null) {
            Logger.i(TAG, "getTaskScore: %s, score is null", taskId);
            return -1;
        }

        if (ScoreValidator.isValid(UnboxGuard.unboxInteger(score))) {
            Logger.i(TAG, "getTaskScore: %s, score: %s", taskId, score);
            return score;
        } else {
            Logger.w(TAG, "getTaskScore: %s, score is invalid: %s", taskId, score);
            return -1;
        }
    }

}
