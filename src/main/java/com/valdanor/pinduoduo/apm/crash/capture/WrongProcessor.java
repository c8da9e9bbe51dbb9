/*
 * Turns native errors and caught Java throwables into JSON crash reports, and retries reports left
 * on disk. Both upload paths merge context maps into the report's extra info and key it by an MD5
 * of the crash stacks. CrashUploadLimiter (type 3) is asked whether that key may be sent, and the
 * report is saved to a file before it is posted. A successful upload records the key with the
 * limiter and deletes the file; a failed one leaves the file on disk. checkCachedWrongFiles later
 * walks cached `.pddwrong` files and applies the same limiter and delete-on-success rule, using
 * the time taken from each file name.
 */
package com.valdanor.pinduoduo.apm.crash.capture;

import android.app.Application;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valdanor.pinduoduo.apm.crash.callback.ExceptionCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ActionCallback;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.upload.HttpUploader;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.MapSanitizer;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.SoUuidUtil;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.data.NativeWrongBean;
import com.valdanor.pinduoduo.apm.crash.report.CrashFiles;
import com.valdanor.pinduoduo.apm.crash.report.CrashUploadLimiter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrongProcessor {
    /**
     * Returns without doing anything unless CrashPlugin is initialized, the config exists, the
     * limiter allows this stack's MD5 and a JSON report can be built. Unlike
     * uploadCaughtException, it also tags the report with eventType ERROR and notifies no
     * listeners.
     */
    public static void uploadNative(String processName, NativeWrongBean bean, Map<String, String> params) {
        if (!CrashPlugin.getInstance().isInitialized()) {
            Log2.debug("Papm.Crash.WrongProcessor", "uploadNativeWrong: CrashPlugin not init, return!");
            return;
        }
        ExceptionBean exceptionBean = buildExceptionBean(bean, params);
        if (exceptionBean == null) {
            return;
        }
        // The MD5 is both the limiter key here and the value checkCachedWrongFiles later expects
        // to find at content.appBase.otherData.stackMd5 in a cached report.
        final String stackMd5 = CommonUtil.getStringMd5(exceptionBean.getCrashStacks());
        if (!CrashUploadLimiter.shouldUpload(3, CrashPlugin.getElapsedTime(), stackMd5)) {
            Log2.debug("Papm.Crash.WrongProcessor", "uploadNativeWrong !canUploadFrequent.");
            return;
        }
        Map<String, String> extraInfo = exceptionBean.getExtraInfo();
        if (extraInfo != null) {
            NullSafeOps.safeMapPut(extraInfo, "stackMd5", stackMd5);
            NullSafeOps.safeMapPut(extraInfo, "eventType", "ERROR");
        }
        MapSanitizer.appendUdMap(extraInfo);
        JSONObject report = CrashBuilder.buildCrashInfoJson(processName, exceptionBean, true);
        if (report == null) {
            return;
        }
        // Saving comes before posting, so a failed upload, or a process that dies mid-upload,
        // still leaves the report on disk for checkCachedWrongFiles.
        final String savedPath = saveJsonToFile(report, CrashPlugin.getElapsedTime());
        boolean enabled = PapmContext.getInstance().getConfig().isEnabled();
        HttpUploader.quickReport(report, new ActionCallback() {
            @Override
            public void onComplete() {
                Log2.debug("Papm.Crash.WrongProcessor", "upload native wrong success");
                // The limiter records the current elapsed time here. The cached-file path records
                // the time parsed from the file name instead.
                CrashUploadLimiter.recordUpload(3, CrashPlugin.getElapsedTime(), stackMd5);
                FileUtils.deleteFile(new File(savedPath));
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                Log2.debug("Papm.Crash.WrongProcessor", "upload native wrong failed" + errorMsg);
            }
        }, enabled);
    }

    /**
     * Builds a report for a throwable the app caught and passes it to the registered listeners. It
     * then uploads the report the same way uploadNative does: rate-limit, save, post, delete on
     * success. Extra info is layered with putAll in a fixed order: throwable extras, params,
     * common other data, config tags, crash custom info, page info. A later map wins on a shared
     * key, so if params and tags both hold "page", the tag's value is kept.
     */
    public static void uploadCaughtException(Throwable throwable, Thread thread, final String crashType, Set<ExceptionCallback> exceptionListeners, Map<String, String> params) {
        if (!CrashPlugin.getInstance().isInitialized()) {
            Log2.debug("Papm.Crash.WrongProcessor", "uploadCaughtException: CrashPlugin not init, return!");
            return;
        }
        ApmConfig config = PapmContext.getInstance().getConfig();
        Application application = PapmContext.getInstance().getApplication();
        Map<String, String> extraInfo = CrashBuilder.collectThrowableExtraInfo(throwable, exceptionListeners);
        if (params != null && !params.isEmpty()) {
            extraInfo.putAll(params);
        }
        Map<String, String> commonOtherData = PapmContext.getInstance().getCommonOtherData();
        if (commonOtherData != null && !commonOtherData.isEmpty()) {
            extraInfo.putAll(commonOtherData);
        }
        Map<String, String> tags = config.getTags();
        if (tags != null && !tags.isEmpty()) {
            extraInfo.putAll(tags);
        }
        if (CrashPlugin.getInstance().isInitialized()) {
            Map<String, String> crashExtra = CrashPlugin.getInstance().getConfig().getCustomInfo(3);
            if (crashExtra != null && !crashExtra.isEmpty()) {
                extraInfo.putAll(crashExtra);
            }
        }
        Map<String, String> timeRecords = AnrTimeRecorder.getPageInfo();
        if (timeRecords != null && !timeRecords.isEmpty()) {
            extraInfo.putAll(timeRecords);
        }
        // The bean is built before the limiter check because the MD5 key is computed from the
        // bean's crash stacks.
        final ExceptionBean exceptionBean = CrashBuilder.buildExceptionBean(throwable, thread, ProtocolConfig.getInstance().getInternalNo(), CommonUtil.isAppInForeground(application), DeviceUtil2.getAvailableMemory(application), DeviceUtil2.getTotalMemory(application), DeviceUtil2.getAvailableDataSize(), DeviceUtil2.getTotalDataSize(), extraInfo, CommonUtil.getLogcatTail(Process.myPid()), MemoryUtils.getProcessMemoryInfo(application), null);
        Log2.debug("Papm.Crash.WrongProcessor", "uploadCaughtException: " + exceptionBean.toString());
        final String stackMd5 = CommonUtil.getStringMd5(exceptionBean.getCrashStacks());
        if (!CrashUploadLimiter.shouldUpload(3, CrashPlugin.getElapsedTime(), stackMd5)) {
            Log2.debug("Papm.Crash.WrongProcessor", "uploadCaughtException !canUploadFrequent");
            return;
        }
        // The open-fd list is added only when fd-leak capture is enabled and the whitelist check
        // on the throwable's message passes.
        if (CrashPlugin.getInstance().getConfig().isFdLeakEnabled() && CrashPlugin.getInstance().getConfig().isProcessWhitelisted(NullSafeOps.safeGetMessage(throwable))) {
            NullSafeOps.safeMapPut(extraInfo, "fdList", CommonUtil.getOpenFdList());
        }
        NullSafeOps.safeMapPut(extraInfo, "stackMd5", stackMd5);
        // stackMd5 is put into extraInfo after the bean is built. This only reaches the report if
        // the bean keeps this same map rather than a copy.
        MapSanitizer.appendUdMap(extraInfo);
        JSONObject report = CrashBuilder.buildJavaCrashJson(crashType, exceptionBean);
        if (report == null) {
            Log2.debug("Papm.Crash.WrongProcessor", "uploadCaughtException java Crash is null, return.");
            return;
        }
        // Listeners are reached only after the limiter allowed the stack and the JSON was built,
        // so a throttled or unbuildable exception is never delivered to them.
        notifyListeners(exceptionBean, exceptionListeners);
        final String savedPath = saveJsonToFile(report, CrashPlugin.getElapsedTime());
        boolean enabled = PapmContext.getInstance().getConfig().isEnabled();
        HttpUploader.quickReport(report, new ActionCallback() {
            @Override
            public void onComplete() {
                Log2.debug("Papm.Crash.WrongProcessor", "upload caught exception success" + crashType);
                CrashUploadLimiter.recordUpload(3, CrashPlugin.getElapsedTime(), stackMd5);
                FileUtils.deleteFile(new File(savedPath));
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                Log2.debug("Papm.Crash.WrongProcessor", "upload caught exception failed" + crashType + errorMsg);
            }
        }, enabled);
    }

    /**
     * Holds the set's lock for the whole pass and iterates over a copy. A callback that changes
     * the set on this thread is allowed, because the lock is reentrant, and it does not disturb
     * the loop. A null set throws NullPointerException at the synchronized statement.
     */
    public static void notifyListeners(ExceptionBean bean, Set<ExceptionCallback> set) {
        synchronized (set) {
            ArrayList<ExceptionCallback> arrayList = new ArrayList<>(set);
            Iterator<ExceptionCallback> listener = NullSafeOps.safeListIterator(arrayList);
            while (listener.hasNext()) {
                ExceptionCallback exceptionCallback = listener.next();
                // Each callback is isolated, so a throwing listener is logged and the remaining
                // listeners still run.
                try {
                    exceptionCallback.onException(bean);
                } catch (Throwable th) {
                    Log2.errorWithCause("Papm.Crash.WrongProcessor", "", th);
                }
            }
        }
    }

    /**
     * Writes the JSON text as bytes in the platform default charset to the file CrashFiles chooses
     * for the given time, and returns that file's path. The callers delete this path after a
     * successful upload.
     */
    public static String saveJsonToFile(JSONObject json, long currentTimeMillis) {
        File wrongReportFile = CrashFiles.wrongReportFile(currentTimeMillis);
        FileUtils.writeBytesToFile(json.toString().getBytes(), wrongReportFile);
        return NullSafeOps.safeGetFilePath(wrongReportFile);
    }

    /**
     * Returns early when CommonUtil.isCurrentProcess is false for the application. Otherwise it
     * handles each cached report in turn: it deletes files that are too old, unreadable or refused
     * by the limiter, uploads the rest, and starts at most six uploads per call. File.listFiles
     * gives no ordering guarantee, so which files fall inside that cap is not fixed.
     */
    public static void checkCachedWrongFiles() {
        if (!CommonUtil.isCurrentProcess(PapmContext.getInstance().getApplication())) {
            Log2.debug("Papm.Crash.WrongProcessor", "checkCachedWrongFiles not main process, return.");
            return;
        }
        // listFiles returns null when the directory is missing or cannot be read, which the check
        // below treats the same as an empty result.
        File[] errorFiles = CrashFiles.crashReportDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file == null || !file.isFile()) {
                    return false;
                }
                String fileName = file.getName();
                if (TextUtils.isEmpty(fileName)) {
                    return false;
                }
                return fileName.endsWith(".pddwrong");
            }
        });
        if (errorFiles == null || errorFiles.length == 0) {
            Log2.debug("Papm.Crash.WrongProcessor", "checkCachedWrongFiles errorFiles is empty, return.");
            return;
        }
        // Counts only uploads actually started; deleted or skipped files do not advance it.
        int i = 0;
        for (final File errorFile : errorFiles) {
            if (errorFile != null) {
                String name = errorFile.getName();
                // The report time is the name up to the first dot, so "12345.pddwrong" yields
                // 12345. Every accepted name contains a dot because of the suffix filter.
                final long wrongTime = SafeLongParser.parseLong(SafeOperations.safeSubstringRange(name, 0, name.indexOf(".")));
                final JSONObject cachedReport;
                // Cached files older than 14 days are dropped.
                if (CrashPlugin.getElapsedTime() - wrongTime > 1209600000L) {
                    Log2.debug("Papm.Crash.WrongProcessor", "checkCachedWrongFiles too old file, return. wrongTime: " + wrongTime + " currentTime: " + CrashPlugin.getElapsedTime());
                    FileUtils.deleteFile(errorFile);
                } else if (i > 5) {
                    Log2.debug("Papm.Crash.WrongProcessor", "checkCachedWrongFiles upload > 20 one time, return.");
                    return;
                } else if ((cachedReport = CrashBuilder.readCrashJson(errorFile)) != null) {
                    try {
                        final JSONObject content = cachedReport.optJSONObject("content");
                        JSONObject appBase = content != null ? content.optJSONObject("appBase") : null;
                        JSONObject otherData = appBase != null ? appBase.optJSONObject("otherData") : null;
                        final String stackMd5 = otherData != null ? otherData.optString("stackMd5") : null;
                        // An empty or missing stackMd5 returns from the whole method, not just
                        // this file. The file is kept, and files later in the array are not
                        // visited on this call.
                        if (TextUtils.isEmpty(stackMd5)) {
                            return;
                        }
                        // The limiter is asked with the file's own time, not the current time,
                        // matching the time later passed to recordUpload.
                        if (!CrashUploadLimiter.shouldUpload(3, wrongTime, stackMd5)) {
                            Log2.debug("Papm.Crash.WrongProcessor", "checkCachedCrashFiles can not upload frequent, return. crashTime: " + wrongTime + " currentTime: " + CrashPlugin.getElapsedTime());
                            FileUtils.deleteFile(errorFile);
                        } else {
                            Log2.debug("Papm.Crash.WrongProcessor", "checkCachedWrongFiles upload file: " + errorFile.getName());
                            boolean enabled = PapmContext.getInstance().getConfig().isEnabled();
                            HttpUploader.quickReport(cachedReport, new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    Log2.debug("Papm.Crash.WrongProcessor", "upload saved files success: " + errorFile.getName());
                                    FileUtils.deleteFile(errorFile);
                                    CrashUploadLimiter.recordUpload(3, wrongTime, stackMd5);
                                }

                                @Override
                                public void onFailure(int code, String errorMsg) {
                                    Log2.debug("Papm.Crash.WrongProcessor", "upload saved files failed\uff1a " + errorFile.getName());
                                    // Payload too large: strip the logs and save the report again.
                                    if (code == 413) {
                                        try {
                                            JSONObject crashInfoBase = content.optJSONObject("crashInfoBase");
                                            if (crashInfoBase != null) {
                                                crashInfoBase.put("logcat", "");
                                                crashInfoBase.put("pageLog", "");
                                            }
                                            FileUtils.deleteFile(errorFile);
                                            WrongProcessor.saveJsonToFile(cachedReport, wrongTime);
                                        } catch (Throwable th) {
                                            Log2.debug("Papm.Crash.WrongProcessor", Log.getStackTraceString(th));
                                        }
                                    }
                                }
                            }, enabled);
                            i++;
                        }
                    } catch (Throwable th) {
                        Log2.verbose("Papm.Crash.WrongProcessor", "checkCachedWrongFiles : " + Log.getStackTraceString(th));
                    }
                } else {
                    // A file that readCrashJson cannot turn into JSON is deleted rather than
                    // retried.
                    FileUtils.deleteFile(errorFile);
                }
            }
        }
    }

    /**
     * Builds the ExceptionBean for a native error, or returns null only when the APM config is
     * missing. Extra info uses the same merge order as uploadCaughtException minus the throwable
     * extras, so the same later-wins rule applies.
     */
    private static ExceptionBean buildExceptionBean(NativeWrongBean ex, Map<String, String> params) {
        boolean skipSoUuid;
        ApmConfig config = PapmContext.getInstance().getConfig();
        if (config == null) {
            Log2.debug("Papm.Crash.WrongProcessor", "callback is null, return");
            return null;
        }
        Map<String, String> extraInfo = new HashMap<>();
        if (params != null && !params.isEmpty()) {
            extraInfo.putAll(params);
        }
        Map<String, String> commonOtherData = PapmContext.getInstance().getCommonOtherData();
        if (commonOtherData != null && !commonOtherData.isEmpty()) {
            extraInfo.putAll(commonOtherData);
        }
        Map<String, String> tags = config.getTags();
        if (tags != null && !tags.isEmpty()) {
            extraInfo.putAll(tags);
        }
        if (CrashPlugin.getInstance().isInitialized()) {
            Map<String, String> crashExtra = CrashPlugin.getInstance().getConfig().getCustomInfo(3);
            if (crashExtra != null && !crashExtra.isEmpty()) {
                extraInfo.putAll(crashExtra);
            }
        }
        Map<String, String> timeRecords = AnrTimeRecorder.getPageInfo();
        if (timeRecords != null && !timeRecords.isEmpty()) {
            extraInfo.putAll(timeRecords);
        }
        ApmConfig config2 = PapmContext.getInstance().getConfig();
        // When so UUID collection is skipped, appendJniStack receives an empty map instead of the
        // full so UUID map.
        if (config2 != null && config2.shouldSkipSoUuid()) {
            skipSoUuid = true;
        } else {
            skipSoUuid = false;
        }
        Application application = PapmContext.getInstance().getApplication();
        JSONArray threadBases = new JSONArray();
        String buildNativeStack = buildNativeStack(ex);
        String javaStack = ex.getJavaStack();
        // Native frames come first, then a marker line, then the Java stack, and the marker is
        // added only when a Java stack exists. Each native frame already ends in a newline, so the
        // marker starts on its own line unless the native stack is empty.
        String crashStacks = TextUtils.isEmpty(javaStack) ? buildNativeStack : buildNativeStack + "******* Java stack for JNI crash *******\n" + javaStack;
        // appendJniStack is given the local threadBases array, which the bean receives below
        // through setThreadBases.
        CrashBuilder.appendJniStack(ex.getThreadName(), String.valueOf(ex.getThreadId()), buildNativeStack, javaStack, threadBases, true, skipSoUuid ? new HashMap<>() : SoUuidUtil.getAllSoUuidMap(), skipSoUuid, false, null, null);
        ExceptionBean exceptionBean = new ExceptionBean();
        // Removing the hyphens from a random UUID leaves a 32-character hex id.
        exceptionBean.setId(UUID.randomUUID().toString().replace("-", ""));
        exceptionBean.setCrashType(0);
        exceptionBean.setExceptionName(ex.getExceptionName());
        exceptionBean.setExceptionInfo(ex.getDescription());
        exceptionBean.setCrashStacks(crashStacks);
        exceptionBean.setCrashProcessName(PapmContext.getInstance().getProcessName());
        exceptionBean.setCrashThreadName(ex.getThreadName());
        exceptionBean.setCrashThreadId(ex.getThreadId());
        exceptionBean.setCrashTime(System.currentTimeMillis());
        exceptionBean.setLiveTime(PapmContext.getInstance().getElapsedSeconds());
        exceptionBean.setAppStartByUser(config.isReportAllowed());
        exceptionBean.setChannel(config.getDeviceBrand());
        exceptionBean.setSubType(config.getSessionId());
        exceptionBean.setUserId(config.getUserId());
        exceptionBean.setAppVersion(config.getVersion());
        exceptionBean.setDetailVersionCode(config.getVersionNoDots());
        exceptionBean.setInternalNo(ProtocolConfig.getInstance().getInternalNo());
        exceptionBean.setAppForeground(CommonUtil.isAppInForeground(application));
        exceptionBean.setAvailMemory(DeviceUtil2.getAvailableMemory(application));
        exceptionBean.setTotalMemory(DeviceUtil2.getTotalMemory(application));
        exceptionBean.setAvailableInternalStorageSize(DeviceUtil2.getAvailableDataSize());
        exceptionBean.setSdCardFreeSize(DeviceUtil2.getTotalDataSize());
        exceptionBean.setLogcat(CommonUtil.getLogcatTail(Process.myPid()));
        exceptionBean.setProcessMemoryInfo(MemoryUtils.getProcessMemoryInfo(application));
        exceptionBean.setPageLog(config.getUrlPrefix());
        exceptionBean.setAllThreadNameAndPriority(null);
        exceptionBean.setThreadBases(threadBases);
        exceptionBean.setExtraInfo(extraInfo);
        return exceptionBean;
    }

    /**
     * Formats each backtrace entry as a two-digit-padded index, the pc as 16 zero-padded hex
     * digits, then the entry's second field. For example, frame 3 with pc 0x1a2b and text
     * "libfoo.so" becomes "#03 pc 0000000000001a2b libfoo.so". A null or empty backtrace yields
     * "", which leaves the crash stacks with only the Java part, if any.
     */
    private static String buildNativeStack(NativeWrongBean bean) {
        Pair<Long, String>[] backtrace = bean.getBacktrace();
        if (backtrace == null || backtrace.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < backtrace.length; i++) {
            // Indexes from 10 up are printed as is, so frame 12 gives "#12" and frame 123 gives
            // "#123".
            builder.append(SafeCalls.formatSafely("#" + (i < 10 ? "0" + i : String.valueOf(i)) + " pc %016x %s", Long.valueOf(UnboxGuard.unboxLong(backtrace[i].first)), backtrace[i].second) + "\n");
        }
        return builder.toString();
    }
}
