/*
 * Turns the system's ApplicationExitInfo records of earlier processes into crash-style reports.
 * saveCurrentProcessState stores a snapshot ExceptionBean and the current pid in shared
 * preferences, and the singleton constructor reads that snapshot back in the next process, so a
 * report is built only when the exited pid equals the saved pid. onProcessExitHappen filters by
 * config and dispatches by reason to helpers that build a pseudo stack, fill the cached bean and
 * upload it. Crash, native-crash and ANR exits are instead attached to an already reported event
 * when pids match, or skipped when getCacheProcessExitInfo already handed out that pid's info.
 */
package com.valdanor.pinduoduo.apm.crash.processexit;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.protocol.ExceptionType;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.upload.HttpUploader;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.common.utils.MapSanitizer;
import com.valdanor.pinduoduo.apm.common.utils.TombstoneParser;
import com.valdanor.pinduoduo.apm.crash.capture.BinderRecorder;
import com.valdanor.pinduoduo.apm.crash.capture.CrashBuilder;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.capture.WrongProcessor;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ProcessExitMonitor {

    /**
     * Log tag shared by every log call in this class.
     */
    static final String TAG = "Papm.ApplicationExitInfo";

    /**
     * Each type string is used twice: as the label inside the pseudo-stack message and as the
     * report type given to CrashBuilder.buildJavaCrashJson.
     */
    static final String EXIT_SELF = "exit_self";
    static final String EXIT_LOW_MEMORY = "exit_low_memory";
    static final String EXIT_CRASH = "exit_crash";
    static final String EXIT_CRASH_NATIVE = "exit_crash_native";
    static final String EXIT_ANR = "exit_anr";
    static final String EXIT_INITIALIZATION_FAILURE = "exit_initialization_failure";
    static final String EXIT_PERMISSION_CHANGE = "exit_permission_change";
    static final String EXIT_EXCESSIVE_RESOURCE_USAGE = "exit_excessive_resource_usage";
    static final String EXIT_DEPENDENCY_DIED = "exit_dependency_died";
    static final String EXIT_OTHER = "exit_other";
    static final String EXIT_SIGNALED = "exit_signaled";
    static final String EXIT_UNKNOWN = "exit_unknown";
    static final String EXIT_FREEZER = "exit_freezer";

    private static volatile ProcessExitMonitor instance;

    /**
     * Preference keys written by saveCurrentProcessState and read once, in the constructor.
     */
    static final String KEY_PROCESS_STATE = "cache_process_state";
    static final String KEY_PID = "cache_pid";
    /**
     * Snapshot left by the previous process; it may be null, which getCacheExceptionBean treats as
     * "nothing to report".
     */
    private final ExceptionBean cacheExceptionBean;
    /**
     * Pid saved with the snapshot, or 0 when the key is absent.
     */
    private final int cachePid;

    /**
     * Pid whose exit info was already given out by getCacheProcessExitInfo; it starts at 0 and
     * only the last such pid is kept.
     */
    private int hasCarryExitInfoPid;

    /**
     * Bean describing the current process, filled by saveCurrentProcessState and its delayed task;
     * it is separate from cacheExceptionBean.
     */
    private final ExceptionBean exceptionBean = new ExceptionBean();

    /**
     * The previous process's state is read here, before any saveCurrentProcessState call in this
     * process can overwrite the same keys. That order holds because saving needs the instance.
     */
    private ProcessExitMonitor() {
        cacheExceptionBean = JsonFormatUtils.fromJson(NullSafeOps.safeGetSharedString(PapmContext.getInstance().getSharedPrefs(), KEY_PROCESS_STATE, null), ExceptionBean.class);
        cachePid = PapmContext.getInstance().getSharedPrefs().getInt(KEY_PID, 0);
    }

    /**
     * Double-checked lazy singleton; the first call fixes the cached snapshot for the life of the
     * process.
     */
    public static ProcessExitMonitor instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ProcessExitMonitor.class) {
            if (instance != null) {
                return instance;
            }
            instance = new ProcessExitMonitor();
            return instance;
        }
    }

    /**
     * Returns true when the exit needs no report of its own. That is the case when this pid's info
     * was already carried, or when the last ANR record (for ANR) or the last exception (otherwise)
     * has the same pid; then the exit info is uploaded as an event under that id. Example: last
     * exception id "abc" with pid 1234 and exit pid 1234 gives reportEvent("abc", CRASH, map) and
     * true; exit pid 1300 gives false, and the caller builds a full report.
     */
    private boolean checkUpdateExitInfo2Server(ApplicationExitInfo applicationExitInfo) {
        if (applicationExitInfo.getPid() == hasCarryExitInfoPid) {
            return true;
        }
        int lastCrashPid = -1;
        int reason = applicationExitInfo.getReason();
        String lastCrashId = null;
        ExceptionType reportEventType = null;
        if (reason == ApplicationExitInfo.REASON_ANR) {
            com.valdanor.pinduoduo.apm.anr.ApmRecord record = CrashPlugin.getInstance().getCrashRecord();
            if (record != null) {
                lastCrashId = record.recordId;
                lastCrashPid = record.pid;
                reportEventType = ExceptionType.ANR;
            }
        } else {
            ExceptionBean lastException = CrashPlugin.getInstance().getLastException();
            if (lastException != null) {
                lastCrashId = lastException.getId();
                lastCrashPid = lastException.getPid();
                reportEventType = ExceptionType.CRASH;
            }
        }
        Log2.infoFormat(TAG, "checkUpdateExitInfo2Server, lastCrashId:%s, exitPid:%s, crashId:%s", lastCrashPid, applicationExitInfo.getPid(), lastCrashId);
        // A missing record leaves lastCrashId null and lastCrashPid -1, so the check fails and the
        // method returns false.
        if (lastCrashId != null && lastCrashPid == applicationExitInfo.getPid()) {
            Map<String, String> info = getExitInfoMap(applicationExitInfo);
            HttpUploader.reportEvent(lastCrashId, reportEventType, info);
            return true;
        }
        return false;
    }

    /**
     * Hands out the snapshot only for the exit of the process that saved it. The same object is
     * returned every time, so each report mutates one shared bean.
     */
    private ExceptionBean getCacheExceptionBean(int exitPid) {
        if (cacheExceptionBean == null) {
            Log2.debug(TAG, "cacheExceptionBean is null");
            return null;
        } else if (cachePid != exitPid) {
            Log2.infoFormat(TAG, "cache pid:%d, exit pid:%d, not match, return", cachePid, exitPid);
            return null;
        } else {
            return cacheExceptionBean;
        }
    }

    /**
     * Builds the map that is uploaded or merged into a report. "applicationExitInfo" always holds
     * the record's toString, and "traceInputStream" is added when the system kept a trace. A read
     * failure is only logged, so the map still carries the toString entry.
     */
    private Map<String, String> getExitInfoMap(ApplicationExitInfo applicationExitInfo) {
        Map<String, String> exitInfoMap = new HashMap<>();
        NullSafeOps.safeMapPut(exitInfoMap, "applicationExitInfo", applicationExitInfo.toString());
        try {
            InputStream traceInputStream = applicationExitInfo.getTraceInputStream();
            if (traceInputStream != null) {
                String traceInfo = null;
                // Native crashes get a parsed tombstone; ANR and all other reasons read the raw
                // text.
                if (applicationExitInfo.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    traceInfo = TombstoneParser.parseTombstone(traceInputStream);
                } else if (applicationExitInfo.getReason() == ApplicationExitInfo.REASON_ANR) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(traceInputStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // For ANR, lines up to the first one containing "ABI:" are skipped, and at
                        // most the 50 lines after it are kept.
                        if (line.contains("ABI:")) {
                            //read 50 line
                            for (int i = 0; i < 50; i++) {
                                sb.append(bufferedReader.readLine());
                                sb.append("\n");
                            }
                            break;
                        }
                    }
                    traceInfo = sb.toString();
                    bufferedReader.close();
                } else {
                    // For any other reason, the whole stream is copied with a newline after each
                    // line.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(traceInputStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    traceInfo = sb.toString();
                    bufferedReader.close();
                }
                if (traceInfo != null) {
                    exitInfoMap.put("traceInputStream", traceInfo);
                }
            }
        } catch (Throwable e) {
            Log2.trace(TAG, "read traceInputStream throw " + e);
        }
        return exitInfoMap;
    }

    /**
     * Produces a one-line pseudo-stack message of the form
     * "ApplicationExitInfo(reason=<code>(exit_self) subreason=... importance=... description=...
     * status=...)". An optional " tag=<result>" is appended from the config mappings.
     */
    private String getThrowableMessage(String prefix, ApplicationExitInfo info) {
        String applicationInfo = info.toString();
        int idx = -1;
        String subReason = null;
        // The subreason runs from "subreason=" up to and including the first ")" after it; for
        // example, "x subreason=7 (A) y" yields "subreason=7 (A)".
        if ((idx = applicationInfo.indexOf("subreason=")) != -1) {
            subReason = SafeOperations.safeSubstringRange(applicationInfo, idx, applicationInfo.indexOf(")", idx) + 1);
        }
        StringBuilder fakeRaise = new StringBuilder();
        fakeRaise
                .append("ApplicationExitInfo(")
                .append("reason=").append(info.getReason()).append("(").append(prefix).append(")")
                .append(subReason == null ? "" : " " + subReason)
                .append(" importance=").append(info.getImportance())
                .append(" description=").append(info.getDescription())
                .append(" status=").append(info.getStatus())
                .append(")");
        ProcessExitConfig exitConfig = CrashPlugin.getInstance().getConfig().getProcessExitHandler();
        String tag = null;
        // Without a config or mappings, the message carries no tag.
        if (exitConfig == null || exitConfig.exitInfoMappings == null) {
            return fakeRaise.toString();
        }
        Iterator<ProcessExitConfig.ExitInfoMapping> it = NullSafeOps.safeListIterator(exitConfig.exitInfoMappings);
        while (it.hasNext()) {
            ProcessExitConfig.ExitInfoMapping mapping = it.next();
            // The regex must match the whole toString text (matches, not find), and the first
            // matching mapping wins. The pattern is compiled on every call, and an invalid regex
            // makes Pattern.compile throw out of this method.
            if (mapping.regex != null && Pattern.compile(mapping.regex).matcher(applicationInfo).matches()) {
                tag = mapping.result;
                break;
            }
        }
        if (tag != null) {
            fakeRaise.append(" tag=").append(tag);
        }
        return fakeRaise.toString();
    }

    /**
     * Below API 30 (R) this returns null. Otherwise it asks for at most one record for this
     * package and pid, and any error is logged and becomes null.
     */
    public ApplicationExitInfo getApplicationExitInfo(int exitPid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        try {
            Application application = PapmContext.getInstance().getApplication();
            ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exitInfoList = activityManager.getHistoricalProcessExitReasons(application.getPackageName(), exitPid, 1);
            return (exitInfoList == null || exitInfoList.isEmpty()) ? null : exitInfoList.get(0);
        } catch (Throwable e) {
            Log2.errorWithCause(TAG, "getApplicationExitInfo error!", e);
            return null;
        }
    }

    /**
     * Same lookup as getApplicationExitInfo. The pid is stored in hasCarryExitInfoPid before the
     * map is built, so a later crash or ANR exit for that pid is treated as already carried;
     * errors give null without logging.
     */
    public Map<String, String> getCacheProcessExitInfo(int pid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        try {
            Application application = PapmContext.getInstance().getApplication();
            ActivityManager activityManager = (ActivityManager)application.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exitInfoList = activityManager.getHistoricalProcessExitReasons(application.getPackageName(), pid, 1);
            if (exitInfoList == null || exitInfoList.isEmpty()) {
                return null;
            }
            hasCarryExitInfoPid = pid;
            return getExitInfoMap(exitInfoList.get(0));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Like the pid overload, but it uses a record the caller already holds and marks its pid as
     * carried.
     */
    public Map<String, String> getCacheProcessExitInfo(ApplicationExitInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || info == null) {
            return null;
        }
        try {
            hasCarryExitInfoPid = info.getPid();
            return getExitInfoMap(info);
        } catch (Throwable e) {
            Log2.errorWithCause(TAG, "getCacheProcessExitInfo error!", e);
            return null;
        }
    }

    /**
     * Merges custom info (only once the plugin is initialized), then builtin info, then external
     * info; a later source overwrites an earlier one on a duplicate key. MapSanitizer.appendUdMap
     * then adds to the result.
     */
    public Map<String, String> getExtraInfo() {
        Map<String, String> info = new HashMap<>();
        if (CrashPlugin.getInstance().isInitialized()) {
            Map<String, String> customInfo = CrashPlugin.getInstance().getConfig().getCustomInfo(3);
            if (customInfo != null && !customInfo.isEmpty()) {
                info.putAll(customInfo);
            }
        }
        Map<String, String> builtinInfo = PapmContext.getInstance().getBuiltinInfo();
        if (builtinInfo != null && !builtinInfo.isEmpty()) {
            info.putAll(builtinInfo);
        }
        Map<String, String> externalInfo = PapmContext.getInstance().getConfig().getExternalInfo();
        if (!externalInfo.isEmpty()) {
            info.putAll(externalInfo);
        }
        MapSanitizer.appendUdMap(info);
        return info;
    }

    public void onProcessExitHappen(ApplicationExitInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        int reason = info.getReason();
        // The ignore keywords are matched against the full toString, not just getDescription.
        String description = info.toString();
        ProcessExitConfig exitConfig = CrashPlugin.getInstance().getConfig().getProcessExitHandler();
        if (exitConfig != null) {
            if (exitConfig.ignoreExitDescriptions != null) {
                Iterator<String> it = NullSafeOps.safeListIterator(exitConfig.ignoreExitDescriptions);
                while (it.hasNext()) {
                    String keyword = it.next();
                    // The first keyword found anywhere in that text drops the exit without any
                    // report.
                    if (description.contains(keyword)) {
                        Log2.debug(TAG, "ignore upload processExit, description:" + description);
                        return;
                    }
                }
            }
            if (exitConfig.exitReasonsAbKeys != null) {
                // The AB map is keyed by the decimal reason code, so reason 6 looks up key "6";
                // without an entry the exit is not filtered here.
                String key = (String) NullSafeOps.safeMapGet(exitConfig.exitReasonsAbKeys, String.valueOf(reason));
                if (key != null && !AbTest.isTrue(key, false)) {
                    // foreground exits are still reported when the ab switch is off
                    if (info.getImportance() != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Log2.debug(TAG, "ignore upload processExit, reason:" + reason);
                        return;
                    }
                }
            }
        }
        // Each known reason goes to its own helper; a reason not listed here produces no report.
        if (reason == ApplicationExitInfo.REASON_ANR) {
            logProcessExitAnr(info);
        } else if (reason == ApplicationExitInfo.REASON_CRASH) {
            logProcessExitCrash(info);
        } else if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            logProcessExitCrashNative(info);
        } else if (reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED) {
            logProcessExitDependencyDied(info);
        } else if (reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) {
            logProcessExitExcessiveResourceUsage(info);
        } else if (reason == ApplicationExitInfo.REASON_EXIT_SELF) {
            logProcessExitSelf(info);
        } else if (reason == ApplicationExitInfo.REASON_FREEZER) {
            logProcessExitFreezer(info);
        } else if (reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
            logProcessExitInitializationFailure(info);
        } else if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
            logProcessExitLowMemory(info);
        } else if (reason == ApplicationExitInfo.REASON_OTHER) {
            logProcessExitOther(info);
        } else if (reason == ApplicationExitInfo.REASON_PERMISSION_CHANGE) {
            logProcessExitPermissionChange(info);
        } else if (reason == ApplicationExitInfo.REASON_SIGNALED) {
            logProcessExitSignaled(info);
        } else if (reason == ApplicationExitInfo.REASON_UNKNOWN) {
            logProcessExitUnknown(info);
        }
    }

    /**
     * Non-crash helpers follow one pattern: build the pseudo-stack message with their type label,
     * wrap it in a Throwable and pass both to logProcessExit.
     */
    private void logProcessExitSelf(ApplicationExitInfo info) {
        String pseudoStack = getThrowableMessage(EXIT_SELF, info);
        logProcessExit(new Throwable(pseudoStack), EXIT_SELF, info);
    }

    private void logProcessExitLowMemory(ApplicationExitInfo info) {
        String pseudoStack = getThrowableMessage(EXIT_LOW_MEMORY, info);
        logProcessExit(new Throwable(pseudoStack), EXIT_LOW_MEMORY, info);
    }

    private void logProcessExitCrash(ApplicationExitInfo info) {
        // Crash, native-crash and ANR helpers first try to attach the exit to an existing report,
        // and build their own only when that fails.
        if (!checkUpdateExitInfo2Server(info)) {
            String pseudoStack = getThrowableMessage(EXIT_CRASH, info);
            logProcessExit(new Throwable(pseudoStack), EXIT_CRASH, info);
        }
    }

    private void logProcessExitCrashNative(ApplicationExitInfo info) {
        if (!checkUpdateExitInfo2Server(info)) {
            String pseudoStack = getThrowableMessage(EXIT_CRASH_NATIVE, info);
            logProcessExit(new Throwable(pseudoStack), EXIT_CRASH_NATIVE, info);
        }
    }

    private void logProcessExitAnr(ApplicationExitInfo applicationExitInfo) {
        if (!checkUpdateExitInfo2Server(applicationExitInfo)) {
            String pseudoStack = getThrowableMessage(EXIT_ANR, applicationExitInfo);
            logProcessExit(new Throwable(pseudoStack), EXIT_ANR, applicationExitInfo);
        }
    }

    private void logProcessExitInitializationFailure(ApplicationExitInfo info) {
        String pseudoStack = getThrowableMessage(EXIT_INITIALIZATION_FAILURE, info);
        logProcessExit(new Throwable(pseudoStack), EXIT_INITIALIZATION_FAILURE, info);
    }

    private void logProcessExitPermissionChange(ApplicationExitInfo info) {
        String pseudoStack = getThrowableMessage(EXIT_PERMISSION_CHANGE, info);
        logProcessExit(new Throwable(pseudoStack), EXIT_PERMISSION_CHANGE, info);
    }

    private void logProcessExitExcessiveResourceUsage(ApplicationExitInfo info) {
        String pseudoStack = getThrowableMessage(EXIT_EXCESSIVE_RESOURCE_USAGE, info);
        logProcessExit(new Throwable(pseudoStack), EXIT_EXCESSIVE_RESOURCE_USAGE, info);
    }

    private void logProcessExitDependencyDied(ApplicationExitInfo info) {
        String pseudoStack = getThrowableMessage(EXIT_DEPENDENCY_DIED, info);
        logProcessExit(new Throwable(pseudoStack), EXIT_DEPENDENCY_DIED, info);
    }

    private void logProcessExitOther(ApplicationExitInfo info) {
        String pseudoStack = getThrowableMessage(EXIT_OTHER, info);
        logProcessExit(new Throwable(pseudoStack), EXIT_OTHER, info);
    }

    private void logProcessExitSignaled(ApplicationExitInfo info) {
        String pseudoStack = getThrowableMessage(EXIT_SIGNALED, info);
        logProcessExit(new Throwable(pseudoStack), EXIT_SIGNALED, info);
    }

    private void logProcessExitFreezer(ApplicationExitInfo info) {
        String pseudoStack = getThrowableMessage(EXIT_FREEZER, info);
        logProcessExit(new Throwable(pseudoStack), EXIT_FREEZER, info);
    }

    private void logProcessExitUnknown(ApplicationExitInfo info) {
        // The unknown reason skips getThrowableMessage, so its message is the label plus the raw
        // toString and never gets a mapping tag.
        String pseudoStack = EXIT_UNKNOWN + ": " + info;
        logProcessExit(new Throwable(pseudoStack), EXIT_UNKNOWN, info);
    }

    /**
     * Nothing is reported unless the saved snapshot belongs to the exited pid.
     */
    private void logProcessExit(Throwable throwable, String type, ApplicationExitInfo info) {
        ExceptionBean exceptionBean = getCacheExceptionBean(info.getPid());
        if (exceptionBean == null) return;

        // Name, message, stack and thread fields come from the Throwable created by the caller, so
        // they describe the current thread, not the process that exited.
        String crashStack = CrashBuilder.buildStackTraceText(throwable);
        exceptionBean.setExceptionName(throwable.getClass().getName());
        exceptionBean.setExceptionInfo(NullSafeOps.safeThrowableMessage(throwable));
        exceptionBean.setCrashStacks(crashStack);
        exceptionBean.setCrashThreadName(Thread.currentThread().getName());
        exceptionBean.setCrashThreadId(Thread.currentThread().getId());

        logProcessExit(exceptionBean, type, info);
    }

    /**
     * Completes the cached bean and uploads it. Extra info saved with the snapshot is extended in
     * place, and exit-info keys overwrite saved entries with the same name.
     */
    private void logProcessExit(ExceptionBean exceptionBean, String type, ApplicationExitInfo info) {
        Map<String, String> extraInfo = exceptionBean.getExtraInfo();
        if (extraInfo == null) {
            extraInfo = new HashMap<>();
        }

        extraInfo.putAll(getExitInfoMap(info));
        // stackMd5 is the hash of the pseudo stack, so exits with the same message text get the
        // same value.
        NullSafeOps.safeMapPut(extraInfo, "stackMd5", CommonUtil.getStringMd5(exceptionBean.getCrashStacks()));
        Map<String, String> bgBinderRecords = BinderRecorder.getBinderRecords(String.valueOf(info.getPid()));
        if (bgBinderRecords != null) {
            extraInfo.putAll(bgBinderRecords);
        }
        exceptionBean.setExtraInfo(extraInfo);
        // The crash time and the foreground flag come from the exit record, not from the moment of
        // upload.
        exceptionBean.setCrashTime(info.getTimestamp());
        exceptionBean.setAppForeground(info.getImportance() == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        exceptionBean.setUserId(PapmContext.getInstance().getConfig().getUserId());
        exceptionBean.setThreadBases(CrashBuilder.buildCurrentThreadJson(exceptionBean.getCrashStacks(), exceptionBean.getCrashThreadId(), exceptionBean.getCrashThreadName()));

        JSONObject jsonObject = CrashBuilder.buildJavaCrashJson(type, exceptionBean);
        // Without a JSON body nothing is saved or uploaded.
        if (jsonObject == null) {
            Log2.debug(TAG, "logProcessExit but java Crash is null, return.");
            return;
        }
        // The report is written to a file before the upload, and the file is deleted only in
        // onComplete, so a failed upload leaves it on disk.
        String crashFilePath = WrongProcessor.saveJsonToFile(jsonObject, CrashPlugin.getElapsedTime());
        HttpUploader.quickReport(jsonObject, new com.valdanor.pinduoduo.apm.common.api.ActionCallback() {
            @Override
            public void onFailure(int code, String errorResponse) {
                Log2.infoFormat(TAG, "upload process exit failed, errorCode:%d, error:%s, applicationExitInfo:%s, ",
                        code, errorResponse, info);
            }

            @Override
            public void onComplete() {
                Log2.debug(TAG, "upload process exit success:" + info);
                FileUtils.deleteFile(new File(crashFilePath));
            }
        }, PapmContext.getInstance().getConfig().getUploadUrl());
    }

    /**
     * Saves a snapshot of the current process for the next process to report against: a fresh id,
     * crashType 1, process, version and device fields, and Process.myPid. The preferences are
     * overwritten on every call, and apply writes them asynchronously.
     */
    public void saveCurrentProcessState() {
        boolean isDelaySave = AbTest.isTrue("ab_delay_save_process_state_7170", false);
        // A UUID string has 36 characters; removing its 4 dashes leaves a 32-character id.
        exceptionBean.setId(UUID.randomUUID().toString().replace("-", ""));
        exceptionBean.setCrashType(1);
        exceptionBean.setCrashProcessName(PapmContext.getInstance().getProcessName());
        exceptionBean.setAppStartByUser(PapmContext.getInstance().getConfig().isAppStartByUser());
        exceptionBean.setUserActionSign(PapmContext.getInstance().isResumed());
        exceptionBean.setAppVersion(PapmContext.getInstance().getConfig().getAppVersion());
        exceptionBean.setDetailVersionCode(PapmContext.getInstance().getConfig().getDetailVersionCode());
        exceptionBean.setInternalNo(ProtocolConfig.getInstance().getInternalNo());
        exceptionBean.setTotalMemory(DeviceUtil2.getTotalMemory(PapmContext.getInstance().getApplication()));
        // When the AB switch is on, the first write leaves extra info unset, and the delayed task
        // adds it.
        if (!isDelaySave) {
            exceptionBean.setExtraInfo(getExtraInfo());
        }
        exceptionBean.setChannel(PapmContext.getInstance().getConfig().getChannel());
        exceptionBean.setSubType(PapmContext.getInstance().getConfig().getSubType());

        SharedPreferences.Editor editor = PapmContext.getInstance().getSharedPrefs().edit();
        editor.putString(KEY_PROCESS_STATE, JsonFormatUtils.toJson(exceptionBean));
        editor.putInt(KEY_PID, Process.myPid());
        editor.apply();
        Log2.debug(TAG, "save current process state");

        // After 2000 ms the task rebuilds extra info and rewrites both keys. A process that ends
        // before then keeps the snapshot without extra info.
        if (isDelaySave) {
            ThreadPool.getInstance().delayTask(ThreadBiz.Papm, "ProcessExitMonitor#saveCurrentProcessState", new Runnable() {
                @Override
                public void run() {
                    exceptionBean.setExtraInfo(getExtraInfo());
                    SharedPreferences.Editor editor = PapmContext.getInstance().getSharedPrefs().edit();
                    editor.putString(KEY_PROCESS_STATE, JsonFormatUtils.toJson(exceptionBean));
                    editor.putInt(KEY_PID, Process.myPid());
                    editor.apply();
                }
            }, 2000L);
        }
    }
}
