/*
 * Process-wide singleton that answers score and result queries, first from recorded values and
 * then from combine tasks in MinosConfig. A lookup returns the task's own recorded value when it
 * is usable. Otherwise it scans combine tasks with a matching id and derives a value from the
 * recorded values of their dependencies, each scaled by its ratio. The task's algorithm combines
 * them, or, for scores without the AB switch, a weighted sum. getScore can instead map the
 * combined result to a score through the mapping config. Both methods return -1 when nothing
 * usable is found.
 */
package com.valdanor.pinduoduo.minos.v2.reader;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.minos.v2.TaskReader;
import com.valdanor.pinduoduo.minos.v2.algorithm.Aggregator;
import com.valdanor.pinduoduo.minos.v2.algorithm.AggregatorFactory;
import com.valdanor.pinduoduo.minos.v2.config.CombineTaskConfig;
import com.valdanor.pinduoduo.minos.v2.config.MinosConfig;
import com.valdanor.pinduoduo.minos.v2.util.ScoreValidator;
import com.valdanor.pinduoduo.minos.v2.recorder.TaskRecorder;
import com.valdanor.pinduoduo.minos.v2.recorder.TaskScoreRecorder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultTaskReader implements TaskReader {
    private final MinosConfig config;
    private final TaskScoreRecorder scoreRecorder;
    private final TaskRecorder resultRecorder;

    /**
     * Volatile for the double-checked locking in getInstance. The constructor looks up the config
     * and both recorders only once.
     */
    private volatile static DefaultTaskReader instance = null;

    private DefaultTaskReader() {
        config = MinosConfig.get();
        scoreRecorder = TaskScoreRecorder.getInstance();
        resultRecorder = TaskRecorder.getInstance();
    }

    public static DefaultTaskReader getInstance() {
        if (instance == null) {
            synchronized (DefaultTaskReader.class) {
                if (instance == null) {
                    instance = new DefaultTaskReader();
                }
            }
        }
        return instance;
    }

    @Override
    public int getScore(String taskId) {
        int scoreTasks = scoreRecorder.getTaskScore(taskId);
        if (ScoreValidator.isValid(scoreTasks)) {
            //已有直接保存的分数直接返回
            Logger.i("Minos.TaskReader", "getTaskScore, taskId: %s, score: %s", taskId, scoreTasks);
            return scoreTasks;
        }

        // With no usable recorded score, the lookup falls back to combine tasks; an empty list
        // ends it with -1.
        final List<CombineTaskConfig> tasks = config.getCombineTasks();
        if (tasks.isEmpty()) {
            Logger.w("Minos.TaskReader", "getTaskScore, taskId: %s,  combine tasks list is empty", taskId);
            return -1;
        }

        Iterator iterator = NullSafeOps.safeIterator(tasks);
        while (iterator.hasNext()) {
            CombineTaskConfig task = (CombineTaskConfig) iterator.next();
            // Null entries and other ids are skipped. Several entries may share an id, and a later
            // one is tried when an earlier one yields nothing valid.
            if (null == task || !TextUtils.equals(task.getTaskId(), taskId)) {
                continue;
            }

            // Mapping mode derives the score from getResult's combined result and returns it as
            // is, without validation.
            if (task.getUseMappingConfig()) {
                Float result = getResult(taskId);
                int score = task.getCombineTaskMappingScore(result);
                Logger.i("Minos.TaskReader", "getTaskScore, taskId: %s, use mapping config, result: %f, score: %d", taskId, result, score);
                return score;
            }

            // AB path: collects ratio × dependency score for each dependency and aggregates the
            // list with the task's algorithm.
            if (AbTest.isTrue("ab_key_minos_combine_post_process_enable_71600", false)) {
                List<CombineTaskConfig.DependencyConfig> depTasks = task.getDependencyTaskConfigList();
                final List<Float> scores = new ArrayList<>(NullSafeOps.safeListSize(depTasks));
                Iterator depIterator = NullSafeOps.safeIterator(depTasks);
                while (depIterator.hasNext()) {
                    CombineTaskConfig.DependencyConfig depTask = (CombineTaskConfig.DependencyConfig) depIterator.next();
                    String depTaskId = depTask.getTaskId();
                    float ratio = depTask.getRatio();

                    final int depScore = scoreRecorder.getTaskScore(depTaskId);
                    Logger.i("Minos.TaskReader", "getTaskScore, taskId: %s, dependency task: %s, ratio: %s, score: %s", taskId, depTaskId, ratio, depScore);

                    // One invalid dependency empties the list, so this entry yields no score.
                    if (!ScoreValidator.isValid(depScore)) {
                        scores.clear();
                        break;
                    }

                    scores.add(ratio * depScore);
                }

                // E.g. dependencies scoring 80 and 60 with ratio 0.5 give [40, 30]: "avg" rounds
                // to 35, "geo_mean" rounds 34.64 to 35, and "sum" gives 70.
                if (!scores.isEmpty()) {
                    Aggregator aggregator = AggregatorFactory.create(task.getProcessAlgorithm());
                    int combinedScore = Math.round(aggregator.compute(scores));
                    if (ScoreValidator.isValid(combinedScore)) {
                        return combinedScore;
                    }
                }
                // Reached when there is no valid aggregate; moves on to the next entry instead of
                // the weighted-sum path.
                continue;
            }

            // Legacy path: a weighted sum of dependency scores, e.g. 0.5 × 80 + 0.5 × 60 = 70.
            float combinedScore = 0;
            Iterator depIterator = NullSafeOps.safeIterator(task.getDependencyTaskConfigList());
            while (depIterator.hasNext()) {
                CombineTaskConfig.DependencyConfig depTask = (CombineTaskConfig.DependencyConfig) depIterator.next();
                String depTaskId = depTask.getTaskId();
                float ratio = depTask.getRatio();

                final int depScore = scoreRecorder.getTaskScore(depTaskId);
                Logger.i("Minos.TaskReader", "getTaskScore, taskId: %s, dependency task: %s, ratio: %s, score: %s", taskId, depTaskId, ratio, depScore);

                // -1 marks the sum as unusable, so the positive check below rejects it.
                if (!ScoreValidator.isValid(depScore)) {
                    combinedScore = -1;
                    break;
                }

                combinedScore += ratio * depScore;
            }
            // Only a positive sum counts, so an entry with no dependencies (sum 0) also falls
            // through.
            if (combinedScore > 0) {
                int scoreToTask = Math.round(combinedScore);
                if (ScoreValidator.isValid(scoreToTask)) {
                    return scoreToTask;
                }
            }
        }
        return -1;
    }

    @Override
    public Float getResult(final String taskId) {
        Float score = resultRecorder.getReportResult2(taskId);
        // With the AB switch off, the recorded result is returned as is, without combining.
        if (!AbTest.isTrue("ab_key_minos_enable_combine_task_result_cal_72000", true))
            return score;

        // Only exactly -1 is treated as absent here; any other recorded value, including other
        // negatives, is returned.
        if (UnboxGuard.unboxFloat(score) != -1) {
            //已有直接保存的分数直接返回
            Logger.i("Minos.TaskReader", "getTaskResult, taskId: %s, score: %s", taskId, score);
            return score;
        }

        final List<CombineTaskConfig> tasks = config.getCombineTasks();
        if (tasks.isEmpty()) {
            Logger.w("Minos.TaskReader", "getTaskResult, taskId: %s,  combine tasks list is empty", taskId);
            return -1f;
        }

        Iterator iterator = NullSafeOps.safeIterator(tasks);
        while (iterator.hasNext()) {
            CombineTaskConfig task = (CombineTaskConfig) iterator.next();
            if (null == task || !TextUtils.equals(task.getTaskId(), taskId)) {
                continue;
            }

            List<CombineTaskConfig.DependencyConfig> depTasks = task.getDependencyTaskConfigList();
            final List<Float> scores = new ArrayList<>(NullSafeOps.safeListSize(depTasks));

            Iterator depIterator = NullSafeOps.safeIterator(depTasks);
            while (depIterator.hasNext()) {
                CombineTaskConfig.DependencyConfig depTask = (CombineTaskConfig.DependencyConfig) depIterator.next();
                String depTaskId = depTask.getTaskId();
                float ratio = depTask.getRatio();

                final Float depScore = resultRecorder.getReportResult2(depTaskId);
                Logger.i("Minos.TaskReader", "getTaskResult, taskId: %s, dependency task: %s, ratio: %s, result: %s", taskId, depTaskId, ratio, depScore);

                // Any negative dependency result discards the whole list for this entry.
                if (UnboxGuard.unboxFloat(depScore) < 0) {
                    scores.clear();
                    break;
                }

                scores.add(ratio * UnboxGuard.unboxFloat(depScore));
            }

            // E.g. results 0.8 and 0.5 with ratio 1 under "geo_mean" give sqrt(0.4) ≈ 0.632.
            // Unlike scores, results are not rounded.
            if (!scores.isEmpty()) {
                Aggregator aggregator = AggregatorFactory.create(task.getProcessAlgorithm());
                Float combinedScore = aggregator.compute(scores);
                // Only a positive aggregate is returned; otherwise the next matching entry is
                // tried.
                if (UnboxGuard.unboxFloat(combinedScore) > 0) {
                    return combinedScore;
                }
            }
        }
        return -1f;
    }
}
