/*
 * Looks up, on API 30 and above, why the process whose pid an earlier call stored in shared
 * preferences ended, and reports it. reportLastProcessExit swaps the stored pid for the current
 * one and fetches the matching ApplicationExitInfo through getLastExitInfo and
 * findExitInfoForProcess. It passes that record to ExceptionExitReasonProcessor and the plugin
 * config, then filters and throttles it before queuing event 70058 on a work thread. The stored
 * pid and the last report time in preferences are the state carried from one launch to the next.
 */
package com.valdanor.pinduoduo.apm.crash;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.processexit.ExceptionExitReasonProcessor;
import com.valdanor.pinduoduo.apm.crash.processexit.ProcessExitMonitor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录上次进程退出原因
 */
public class ApplicationExitInfoReporter {
    private static final String TAG = "Papm.ApplicationExitInfo";

    /**
     * True when the device runs below API 26 (Android O).
     */
    public static boolean isBeforeOreo() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * The current pid is recorded only when this method runs, so an exit can be found on a later
     * launch only if this ran in the exited process; exceptions are caught and logged here.
     */
    public static void reportLastProcessExit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            SharedPreferences sharedPreferences = PapmContext.getInstance().getSharedPrefs();
            // 0 means no pid has been stored yet, as on the first run with these preferences.
            int prePid = sharedPreferences.getInt("last_process_pid", 0);
            Log2.debug(TAG, "last process pid: " + prePid);
            // commit() writes synchronously and comes before the first-run return below, so the
            // current pid is stored even when no previous exit is looked up.
            sharedPreferences.edit().putInt("last_process_pid", Process.myPid()).commit();

            // Placed before the prePid check so the current state is saved on first launches too.
            if (CrashPlugin.getInstance().getConfig().isBackgroundReportEnabled() &&
                PapmContext.getInstance().isMainProcess()) {
                ProcessExitMonitor.instance().saveCurrentProcessState();
            }

            if (prePid == 0) {
                return;
            }

            // Null when the query fails, finds nothing, or in debug mode finds no record for this
            // process name.
            ApplicationExitInfo applicationExitInfo = getLastExitInfo(prePid);
            if (applicationExitInfo == null) {
                Log2.debug(TAG, "applicationExitInfo is null.");
                return;
            }

            // Each consumer has its own try, so a failure in one still lets the other and the
            // upload run; both run before the filters below, so they see every exit found.
            try {
                ExceptionExitReasonProcessor.getInstance().handleProcessExit(applicationExitInfo);
            } catch (Exception exception) {
                Log2.warnWithCause(TAG, "ExceptionExitReasonProcessor checkProcessExitReason error!", exception);
            }

            try {
                CrashPlugin.getInstance().getConfig().onProcessExit(applicationExitInfo);
            } catch (Exception exception) {
                Log2.warnWithCause(TAG, "onFindLastProcessExitInfo callback error!", exception);
            }

            Log2.debug(TAG, "applicationExitInfo:\n" + applicationExitInfo.toString());

            // 两分钟内只上报一次
            long lastReportTime = sharedPreferences.getLong("process_exit_info_report_time", 0);
            long now = System.currentTimeMillis();
            // The window is 2 * 60 * 1000 = 120000 ms: a report saved at 1,000,000 blocks one at
            // 1,100,000 (difference 100,000) but not one at 1,130,000.
            if (now - lastReportTime < 2 * 60 * 1000) {
                Log2.debug(TAG, "process exit too frequent, return");
                return;
            }

            // Exits the user asked for are handed to the consumers above but not uploaded.
            if (applicationExitInfo.getReason() == ApplicationExitInfo.REASON_USER_REQUESTED) {
                Log2.debug(TAG, "reason user requested, return");
                return;
            }

            // Uploading is limited to the main process; other processes stop after the consumers
            // have run.
            if (!PapmContext.getInstance().isMainProcess()) {
                Log2.debug(TAG, "not main thread, not upload, return");
                return;
            }

            String description = applicationExitInfo.getDescription();
            // An empty or null description passes; only a text that both starts with
            // "scheduleCrash for" and ends with "failed" is dropped.
            if (!TextUtils.isEmpty(description) && description.startsWith("scheduleCrash for") && description.endsWith("failed")) {
                Log2.debug(TAG, "scheduleCrash for xxx failed., return");
                return;
            }


            // The time is stored only after every filter has passed, so skipped exits never
            // restart the window; apply() writes it asynchronously.
            sharedPreferences.edit().putLong("process_exit_info_report_time", now).apply();

            String processName = CommonUtil.getCachedAppId();
            // 通用信息.
            LinkedHashMap<String, String> runtimeInfo = new LinkedHashMap<>();
            // Both maps are LinkedHashMaps, so keys reach the reporter in insertion order; numeric
            // fields are sent as decimal strings.
            runtimeInfo.put("processName", processName);
            runtimeInfo.put("reason", String.valueOf(applicationExitInfo.getReason()));
            runtimeInfo.put("status", String.valueOf(applicationExitInfo.getStatus()));
            runtimeInfo.put("importance", String.valueOf(applicationExitInfo.getImportance()));
            runtimeInfo.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));

            LinkedHashMap<String, String> customInfo = new LinkedHashMap<>();
            customInfo.put("description", applicationExitInfo.getDescription());
            customInfo.put("timeStamp", String.valueOf(applicationExitInfo.getTimestamp()));
            customInfo.put("detailInfo", applicationExitInfo.toString());
            customInfo.put("brand", CommonUtil.getBrand());

            // 异步线程上报
            WorkThreadManager.getInstance().executeTask(new Runnable() {
                @Override
                public void run() {
                    // Runs on the work thread and repeats the background check made before the pid
                    // lookup; any throwable is logged instead of leaving run().
                    try {
                        CrashPlugin.getInstance().getConfig().reportEvent(70058, runtimeInfo, customInfo);

                        if (CrashPlugin.getInstance().getConfig().isBackgroundReportEnabled() &&
                            PapmContext.getInstance().isMainProcess()) {
                            ProcessExitMonitor.instance().onProcessExitHappen(applicationExitInfo);
                        }
                    } catch (Throwable e) {
                        Log2.errorWithCause(TAG, "ApplicationExitInfo error.", e);
                    }
                }
            });

            // Receives the same two map objects that the queued task hands to reportEvent.
            CrashPlugin.getInstance().getConfig().appendCustomInfo(runtimeInfo, customInfo);
        } catch (Exception exception) {
            Log2.warnWithCause(TAG, "printLastApplicationExitInfo error!", exception);
        }
    }

    /**
     * Asks ActivityManager for this package's exit records with the given pid: one record
     * normally, all records in debug mode. In debug mode it picks the newest record whose process
     * name matches, first trying CommonUtil.getProcessName and then the system-reported name.
     * Returns null below API 30, on any exception, on an empty result, or when debug mode finds no
     * name match.
     */
    private static ApplicationExitInfo getLastExitInfo(int pid) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return null;
            }

            Application application = PapmContext.getInstance().getApplication();
            ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);

            PluginCallback config = CrashPlugin.getInstance().getConfig();
            boolean debugMode = config == null ? false : config.isDebugMode();

            List<ApplicationExitInfo> exitInfoList = null;
            int maxNum = debugMode ? 0 : 1; //最大获取个数，0 为全部

            try {
                // A failing query is logged here and leaves the list null, which makes the method
                // return null just below.
                exitInfoList = activityManager.getHistoricalProcessExitReasons(application.getPackageName(), pid, maxNum);
            } catch (Throwable throwable) {
                Log2.warnWithCause(TAG, "get applicationExitInfo error!", throwable);
            }

            if (exitInfoList == null || exitInfoList.isEmpty()) {
                Log2.debug(TAG, "applicationExitInfo is not exit.");
                return null;
            }

            // 非 debug 模式只获取了一条
            if (!debugMode) {
                return exitInfoList.get(0);
            }

            String processName = CommonUtil.getProcessName(application);
            ApplicationExitInfo info = findExitInfoForProcess(exitInfoList, processName);
            if (info != null) {
                return info;
            }

            String systemProcessName = CommonUtil.getProcessNameFromSystem(application);
            // The second search runs only when the first name is null or differs from the system
            // name, since an equal name would give the same result.
            if (processName == null || !processName.equals(systemProcessName)) {
                info = findExitInfoForProcess(exitInfoList, systemProcessName);
            }

            if (info != null) {
                return info;
            }

            // Reached only in debug mode: the unmatched records are logged and the method falls
            // through to return null.
            Log2.verbose(TAG, "not find ApplicationExitInfo for process:" + processName + "/" + systemProcessName);
            Log2.verbose(TAG, "but find ApplicationExitInfo for pid:" + pid + " " + exitInfoList.get(0));
        } catch (Exception exception) {
            Log2.warnWithCause(TAG, "getLastApplicationExitInfo error!", exception);
        }
        return null;
    }

    /**
     * Returns the record whose process name equals the given one and has the largest timestamp; on
     * equal timestamps the earlier list entry wins because the comparison is strict, e.g. matches
     * at 100, 300, 300 give the first 300. Returns null below API 30, for a null or empty list,
     * for an empty name, or when nothing matches.
     */
    private static ApplicationExitInfo findExitInfoForProcess(List<ApplicationExitInfo> exitInfoList, String processName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        ApplicationExitInfo ret = null;
        long latestTime = -1;
        if (exitInfoList == null || exitInfoList.isEmpty() || TextUtils.isEmpty(processName)) {
            return null;
        }
        Iterator<ApplicationExitInfo> iterator = NullSafeOps.safeListIterator(exitInfoList);
        while (iterator.hasNext()) {
            ApplicationExitInfo history = iterator.next();
            if (!NullSafeOps.safeStringEquals(processName, history.getProcessName())) {
                continue;
            }

            if (ret == null || latestTime < history.getTimestamp()) {
                ret = history;
                latestTime = history.getTimestamp();
            }
        }

        return ret;
    }
}
