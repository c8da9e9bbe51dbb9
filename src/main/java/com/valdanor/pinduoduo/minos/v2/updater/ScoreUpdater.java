/*
 * Sends locally recorded task results and the OS major version to a device score mapping endpoint,
 * then stores the per-task scores that come back. Unless forced, updateScore first checks an
 * interval and whether the environment is ready. It then sorts the configured tasks by whether the
 * result store holds a value for their id. No request goes out until setApiDomain and
 * setApiHeaders have supplied a non-empty domain and header map; both are static, so every caller
 * shares them. The asynchronous callback writes scores and model results to the two recorders and
 * reports failures through ErrorReporter.
 */
package com.valdanor.pinduoduo.minos.v2.updater;

import android.os.Build;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.minos.v2.Minos;
import com.valdanor.pinduoduo.minos.v2.MinosControl;
import com.valdanor.pinduoduo.minos.v2.config.AtomicTaskConfig;
import com.valdanor.pinduoduo.minos.v2.config.MinosConfig;
import com.valdanor.pinduoduo.minos.v2.util.ScoreValidator;
import com.valdanor.pinduoduo.minos.v2.recorder.TaskRecorder;
import com.valdanor.pinduoduo.minos.v2.recorder.TaskScoreRecorder;
import com.valdanor.pinduoduo.minos.v2.report.ErrorReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScoreUpdater implements MinosControl {

    /**
     * The recorders and config are fetched once, in the constructor, and kept for the singleton's
     * lifetime.
     */
    private final TaskRecorder resultStore;
    private final MinosConfig config;
    private final TaskScoreRecorder scoreStore;
    private static volatile ScoreUpdater instance;
    /**
     * Stays empty until setApiDomain is called, and an empty value makes updateScore return before
     * sending.
     */
    private static volatile String apiDomain = "";
    private static volatile HashMap<String, String> apiHeaders = new HashMap<>();

    private ScoreUpdater() {
        resultStore = TaskRecorder.getInstance();
        config = MinosConfig.get();
        scoreStore = TaskScoreRecorder.getInstance();
    }

    /**
     * Double-checked locking. The volatile field lets the unsynchronized first check see a fully
     * built object, and the second check inside the lock stops two racing threads from each
     * constructing one.
     */
    public static ScoreUpdater getInstance() {
        if (instance == null) {
            synchronized (ScoreUpdater.class) {
                if (instance == null) {
                    instance = new ScoreUpdater();
                }
            }
        }
        return instance;
    }

    @Override
    public void updateScore(boolean force) {
        // A forced call skips all three gates below. Otherwise, take lastUpdate 1000, an interval
        // of 3600000 and now 5000: the elapsed 4000 is under the interval, so the call returns. A
        // missing provider or an environment that is not ready also returns.
        if (!force) {
            long lastUpdate = scoreStore.getLastScoreUpdateTime();
            long inteval = config.getUpdateDeviceScoreIntervalMS();
            if (System.currentTimeMillis() - lastUpdate < inteval || Minos.getProvider() == null
                    || !Minos.getProvider().getEnvironment().isReady()) {
                Logger.i("Minos.ScoreUpdater",
                        "updateScore, last update score time is: %s, will not update this time",
                        lastUpdate);
                return;
            }
        }

        // Each configured task goes into exactly one list: the with-result list if the result
        // store has a value under its id, otherwise the without-result list by id alone. Null
        // config entries are skipped.
        Map<String, Float> localResults = resultStore.getAllReportResults();
        final List<TaskResult> tasksWithResult = new ArrayList<>();
        final List<String> tasksWithoutResult = new ArrayList<>();
        final List<AtomicTaskConfig> atomicTaskConfigs = config.getAtomicTasks();
        Iterator iterator = NullSafeOps.safeListIterator(atomicTaskConfigs);
        while (iterator.hasNext()) {
            AtomicTaskConfig task = (AtomicTaskConfig) iterator.next();
            if (task == null) {
                continue;
            }
            Float localResult = (Float) NullSafeOps.safeMapGet(localResults, task.getTaskId());
            if (localResult != null) {
                tasksWithResult.add(new TaskResult(task.getTaskId(), UnboxGuard.unboxFloat(localResult)));
            } else {
                tasksWithoutResult.add(task.getTaskId());
            }
        }
        // This check runs after the partitioning loop, so when the config lists no tasks both
        // lists are built but nothing is sent.
        if (atomicTaskConfigs.isEmpty()) {
            Logger.i("Minos.ScoreUpdater", "update score, finish. tasks from config is empty.");
            return;
        }

        // Build.VERSION.RELEASE may be null.
        String cVERSION = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
        // The dot is escaped because split takes a regex. A release of 12.1 gives 12, so the
        // request carries Android 12. majorVersion stays 0 only when the split yields no parts,
        // and -1 is the fallback passed to the parse.
        String[] version = NullSafeOps.safeStringSplit(cVERSION, "\\.");
        int majorVersion = 0;
        if (version.length > 0) {
            majorVersion = NumberUtils2.parseInt(version[0], -1);
        }

        Logger.i("Minos.ScoreUpdater",
                "update score, tasksWithResult: %s, tasksWithoutResult: %s, majorOSVersion: %s",
                tasksWithResult, tasksWithoutResult, majorVersion);
        ServiceProvider.RequestBuilder builder =
            Foundation.getInstance().getServices().getRequestBuilder()
                .addParam("minos_major_os_version", "Android " + majorVersion)
                .addParam("tasks_with_result", tasksWithResult)
                .addParam("tasks_without_result", tasksWithoutResult);

        // Domain and headers come from setApiDomain and setApiHeaders; until both are set, no
        // request is sent.
        if (apiDomain.isEmpty() || apiHeaders.isEmpty()) {
            Logger.w("Minos.ScoreUpdater", "apiDomain or apiHeaders is empty: domain: %s, headers: %s", apiDomain,
                    apiHeaders);
            return;
        }

        // Report Minos SDK request device score mapping.
        ErrorReporter.reportError(0);
        // Retries are off, so one failed attempt waits for the next updateScore call.
        QuickCall.Builder request = QuickCall.newWebBuilder(apiDomain + "/api/one-gateway-client/zone/v2/device_score/mapping");
        // Every header from setApiHeaders is copied onto the request. The map is held by
        // reference, so later changes to the caller's map affect later calls.
        for (Map.Entry<String, String> header : apiHeaders.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        request.setRetryEnabled(false)
                .setRequestBody(builder.build())
                .build()
                .enqueue(new QuickCall.Callback<ScoreResponse>() {
                    // Transport failure. The exception message, or an empty string when the
                    // exception is null, is reported under the IOException key with code 2. No
                    // store is written and markScoreUpdated is not called.
                    @Override
                    public void onFailure(IOException e) {
                        Logger.e("Minos.ScoreUpdater", "onFailure", e);
                        // Report Minos SDK Sync failed.
                        HashMap<String, String> callBack = new HashMap<>();
                        NullSafeOps.safeMapPut(callBack, "IOException",
                                e == null ? "" : e.getMessage());
                        ErrorReporter.reportScoreUpdateError(
                                2, new HashMap<>(),
                                callBack, new HashMap<>(), new HashMap<>());
                    }

                    @Override
                    public void onResponse(HttpErrorResponse<ScoreResponse> resp) {
                        // A null or unsuccessful response reports its HTTP code with code 1, using
                        // -1 when the response itself is null, and returns before any store is
                        // written.
                        if (resp == null || !resp.isSuccessful()) {
                            // Report Minos SDK Sync response code failed.
                            HashMap<String, String> callBack = new HashMap<>();
                            NullSafeOps.safeMapPut(callBack, "code", String.valueOf(resp == null ? -1 : resp.code()));
                            ErrorReporter.reportScoreUpdateError(
                                    1,
                                    callBack, new HashMap<>(), new HashMap<>(),
                                    new HashMap<>());
                            return;
                        }
                        HashMap<String, String> serverInfo = new HashMap<>();
                        HashMap<String, String> clientInfo = new HashMap<>();
                        HashMap<String, Float> floatData = new HashMap<>();
                        HashMap<String, Long> longData = new HashMap<>();
                        ScoreResponse scoreResponse = resp.body();
                        // A successful response with no body returns silently, storing and
                        // reporting nothing.
                        if (scoreResponse == null) {
                            return;
                        }
                        HashMap<String, Integer> scores = new HashMap<>();
                        HashMap<String, Float> modelResults = new HashMap<>();
                        HashMap<String, Integer> syncFailedTask = new HashMap<>();
                        List<String> syncSuccessTask = new ArrayList<>();
                        // success turns false at the first task whose code is not SYNC_SUCSESS
                        // while the AB switch is on. It then decides whether the update is marked
                        // or reported as failed.
                        boolean success = true;
                        Iterator scoreIterator = NullSafeOps.safeListIterator(scoreResponse.getTasksScore());
                        while (scoreIterator.hasNext()) {
                            TaskScore taskScore = (TaskScore) scoreIterator.next();
                            Logger.i("Minos.ScoreUpdater", "updateScore, taskScore: %s", taskScore);
                            // code defaults to -1 when the server omits it, so such a task counts
                            // as failed. With the switch off, every task is stored whatever its
                            // code.
                            String taskId = taskScore.getTaskId();
                            // Tasks the server failed to sync are collected for the report instead of being stored.
                            if (AbTest.isTrue("ab_minos_server_sync_opt_7470", true)
                                    && taskScore.getCode() != TaskScore.SYNC_SUCSESS) {
                                // Server info is taken only from the first failed task, because
                                // success is still true only on that pass.
                                if (success) {
                                    NullSafeOps.safeMapPut(serverInfo, "minos_server_os_version", taskScore.getOSVersion());
                                    NullSafeOps.safeMapPut(serverInfo, "minos_server_mapping_os_version", taskScore.getMappingOSVersion());
                                    NullSafeOps.safeMapPut(serverInfo, "minos_server_model", taskScore.getModel());
                                    NullSafeOps.safeMapPut(serverInfo, "minos_server_platform", taskScore.getPlatform());
                                }
                                NullSafeOps.safeMapPut(syncFailedTask, taskId, taskScore.getCode());
                                success = false;
                                continue;
                            }
                            int score = taskScore.getFinalScore();
                            // A score rejected by ScoreValidator is dropped, but the task still
                            // counts as synced. Model results of zero or below, including the -1
                            // default, are not stored.
                            if (ScoreValidator.isValid(score)) {
                                NullSafeOps.safeMapPut(scores, taskId, score);
                            }
                            float result = taskScore.getModelAverageResult();
                            if (result > 0) {
                                NullSafeOps.safeMapPut(modelResults, taskId, result);
                            }
                            syncSuccessTask.add(taskId);
                        }

                        // Both stores are written even when some tasks failed, so on a partial
                        // sync the tasks that succeeded keep their new values.
                        resultStore.saveServerScores(modelResults);
                        scoreStore.saveTaskScores(scores);

                        // Only a fully successful sync calls markScoreUpdated. A partial failure
                        // reports code 3 instead.
                        if (success) {
                            scoreStore.markScoreUpdated();
                            // Report Minos SDK Sync mapping code success.
                            ErrorReporter.reportError(99);
                        } else {
                            // The client's OS version, model and platform are added to serverInfo
                            // alongside the server's values, so the report holds both sides.
                            // floatData and longData are passed empty.
                            String cVERSION = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
                            String cMODEL = Build.MODEL != null ? Build.MODEL : "";
                            NullSafeOps.safeMapPut(serverInfo, "minos_client_os_version", cVERSION);
                            NullSafeOps.safeMapPut(serverInfo, "minos_client_model", cMODEL);
                            NullSafeOps.safeMapPut(serverInfo, "minos_client_platform", "Android");
                            NullSafeOps.safeMapPut(clientInfo, "sync_failed_task_ids", syncFailedTask.toString());
                            NullSafeOps.safeMapPut(clientInfo, "sync_success_task_ids", syncSuccessTask.toString());
                            NullSafeOps.safeMapPut(clientInfo, "tasks_without_result", tasksWithoutResult.toString());
                            NullSafeOps.safeMapPut(clientInfo, "tasks_with_result", tasksWithResult.toString());
                            ErrorReporter.reportScoreUpdateError(
                                    3, serverInfo, clientInfo,
                                    floatData, longData);
                        }
                    }
                });
    }

    /**
     * Takes effect on the next updateScore, and the static volatile field makes the new value
     * visible to other threads.
     */
    @Override
    public void setApiDomain(String domain) {
        apiDomain = domain;
    }

    /**
     * Keeps the caller's map itself rather than a copy. An empty map blocks sending just as an
     * empty domain does.
     */
    @Override
    public void setApiHeaders(HashMap<String, String> headers) {
        apiHeaders = headers;
    }
}
