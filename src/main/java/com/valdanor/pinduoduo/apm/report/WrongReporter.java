/*
 * Turns a MonitorRecord into an ExceptionBean and uploads it as a crash-style JSON report.
 * reportWrong runs uploadWrong either on the shared worker handler or inline. uploadWrong checks
 * the record's name, calls buildExceptionBean, rate-limits on a hash of the stacks, builds the
 * JSON, notifies listeners, caches the JSON to a file and uploads it. buildExceptionBean fills
 * each field from the record and falls back to PapmContext, ApmConfig or device values;
 * buildThreadStacks and combineExtraInfo supply the per-thread JSON array and the merged extras.
 * PapmContext must already hold a config and an application, or no report is built.
 */
package com.valdanor.pinduoduo.apm.report;

import android.app.Application;
import android.os.Process;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ActionCallback;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.api.ExceptionExtrasProvider;
import com.valdanor.pinduoduo.apm.common.protocol.ThreadStackProtocol;
import com.valdanor.pinduoduo.apm.common.thread.PapmThreadPool;
import com.valdanor.pinduoduo.apm.common.upload.HttpUploader;
import com.valdanor.pinduoduo.apm.common.utils.SoUuidUtil;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.MapSanitizer;
import com.valdanor.pinduoduo.apm.crash.capture.AnrTimeRecorder;
import com.valdanor.pinduoduo.apm.crash.capture.CrashBuilder;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.capture.WrongProcessor;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.report.CrashUploadLimiter;
import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; every method catches its own exceptions, so a failed report
 * is only logged and never thrown to the caller.
 */
public class WrongReporter {
    /**
     * A null record is only logged. With async set, the whole build and upload, including logcat
     * and memory reads, runs on the worker handler; otherwise it runs on the calling thread before
     * this method returns.
     */
    public static void reportWrong(MonitorRecord monitorRecord, boolean async) {
        if (monitorRecord == null) {
            com.valdanor.pinduoduo.apm.common.Log2.warn("Papm.WrongReporter", "wrongInfo is null!");
        } else {
            Runnable wrongReporter = () -> uploadWrong(monitorRecord);
            if (async) {
                PapmThreadPool.getInstance().getWorkerHandler().post("Papm#reportWrong", wrongReporter);
            } else {
                wrongReporter.run();
            }
        }
    }

    /**
     * Returns null in three cases: PapmContext lacks a config or application, the record has no
     * snapshot or that snapshot has neither stack, or any step throws. uploadWrong treats null as
     * a failed build and stops.
     */
    private static ExceptionBean buildExceptionBean(MonitorRecord monitorRecord) {
        ExceptionBean exceptionBean = null;
        try {
            ApmConfig config = PapmContext.getInstance().getConfig();
            Application application = PapmContext.getInstance().getApplication();
            if (config == null || application == null) {
                com.valdanor.pinduoduo.apm.common.Log2.warn("Papm.WrongReporter", "please init papm!");
                return null;
            }
            MonitorRecord.ThreadSnapshot crashThread = monitorRecord.getSnapshot();
            if (crashThread == null || (TextUtils.isEmpty(crashThread.getJavaStack()) && TextUtils.isEmpty(crashThread.getNativeStack()))) {
                com.valdanor.pinduoduo.apm.common.Log2.warn("Papm.WrongReporter", "not set wrong stacks info!");
                return null;
            }
            ExceptionBean bean = new ExceptionBean();
            bean.setId(com.valdanor.pinduoduo.apm.common.utils.CommonUtil.getRandomUuid());
            // Type 0 is used whenever a native stack exists, 1 when only the Java stack is
            // present.
            if (TextUtils.isEmpty(crashThread.getNativeStack())) {
                bean.setCrashType(1);
            } else {
                bean.setCrashType(0);
            }
            String name = monitorRecord.getStack();
            String emptyText = "";
            if (name == null) {
                name = emptyText;
            }
            bean.setExceptionName(name);
            String info = monitorRecord.getMessage();
            if (info == null) {
                info = emptyText;
            }
            bean.setExceptionInfo(info);
            // With both stacks present the Java stack is appended under a marker line; e.g. native
            // "a" and Java "b" give "a\n******* Java stack for JNI crash *******\nb". The newline
            // is added only when missing, so the marker always starts its own line.
            String stacks = crashThread.getNativeStack();
            if (TextUtils.isEmpty(stacks)) {
                stacks = crashThread.getJavaStack();
            } else if (!TextUtils.isEmpty(crashThread.getJavaStack())) {
                if (!stacks.endsWith("\n")) {
                    stacks = stacks + "\n";
                }
                stacks = (stacks + "******* Java stack for JNI crash *******\n") + crashThread.getJavaStack();
            }
            bean.setCrashStacks(stacks);
            // When external is set, fallbacks that read this process's live state (pid,
            // foreground, page log, logcat, memory info) are skipped. Fields such as process name,
            // user id, versions and memory sizes still fall back to local values.
            boolean external = monitorRecord.isExternal();
            Integer pid = monitorRecord.getPid();
            if (pid == null && !external) {
                pid = Integer.valueOf(Process.myPid());
            }
            // An external record without a pid is stored as -1.
            bean.setPid(pid == null ? -1 : pid.intValue());
            String processName = monitorRecord.getProcessName();
            if (processName == null) {
                processName = PapmContext.getInstance().getProcessName();
            }
            bean.setCrashProcessName(processName);
            String userId = monitorRecord.getUserId();
            if (userId == null) {
                userId = config.getUserId();
            }
            bean.setUserId(userId);
            Boolean foreground = monitorRecord.getForeground();
            if (foreground == null && !external) {
                foreground = PapmContext.getInstance().isAppForeground();
            }
            // Foreground defaults to true and becomes false only on an explicit false, so an
            // external record with no value is reported as foreground.
            boolean isForeground = true;
            if (foreground != null && !foreground.booleanValue()) {
                isForeground = false;
            }
            bean.setAppForeground(isForeground);
            Long crashTime = monitorRecord.getStartTime();
            if (crashTime == null) {
                crashTime = Long.valueOf(System.currentTimeMillis());
            }
            bean.setCrashTime(crashTime.longValue());
            Long liveTime = monitorRecord.getLiveTime();
            // The record's value is divided by 1000, e.g. 65000 becomes 65, while the PapmContext
            // fallback is used unscaled.
            bean.setLiveTime(liveTime == null ? PapmContext.getInstance().getLiveTime() : liveTime.longValue() / 1000);
            Boolean startByUser = monitorRecord.getAppStartByUser();
            bean.setAppStartByUser(startByUser == null ? config.isAppStartByUser() : startByUser.booleanValue());
            Boolean actionSign = monitorRecord.getUserActionSign();
            bean.setUserActionSign(actionSign == null ? PapmContext.getInstance().getUserActionSign() : actionSign.booleanValue());
            String appVersion = monitorRecord.getAppVersion();
            if (appVersion == null) {
                appVersion = config.getAppVersion();
            }
            bean.setAppVersion(appVersion);
            String versionCode = monitorRecord.getDetailVersionCode();
            if (versionCode == null) {
                versionCode = config.getDetailVersionCode();
            }
            bean.setDetailVersionCode(versionCode);
            String internalNo = monitorRecord.getInternalNo();
            if (internalNo == null) {
                internalNo = config.getInternalNo();
            }
            bean.setInternalNo(internalNo);
            // Subtype comes from the record's scene, then the config, then the empty string, so it
            // is never null.
            String subType = monitorRecord.getScene();
            if (subType == null) {
                subType = config.getSubType();
            }
            if (subType == null) {
                subType = emptyText;
            }
            bean.setSubType(subType);
            String channel = monitorRecord.getChannel();
            if (channel == null) {
                channel = config.getChannel();
            }
            bean.setChannel(channel);
            // Device memory and storage fallbacks are read even for external records, unlike the
            // pid and foreground fallbacks.
            Float availMemory = monitorRecord.getAvailMemory();
            if (availMemory == null) {
                availMemory = Float.valueOf(DeviceUtil2.getAvailableMemory(application));
            }
            bean.setAvailMemory(availMemory.floatValue());
            Float totalMemory = monitorRecord.getTotalMemory();
            if (totalMemory == null) {
                totalMemory = Float.valueOf(DeviceUtil2.getTotalMemory(application));
            }
            bean.setTotalMemory(totalMemory.floatValue());
            Float internalStorage = monitorRecord.getAvailableInternalStorageSize();
            if (internalStorage == null) {
                internalStorage = Float.valueOf(DeviceUtil2.getAvailableDataSize());
            }
            bean.setAvailableInternalStorageSize(internalStorage.floatValue());
            Float sdCardFree = monitorRecord.getSdCardFreeSize();
            if (sdCardFree == null) {
                sdCardFree = Float.valueOf(DeviceUtil2.getTotalDataSize());
            }
            bean.setSdCardFreeSize(sdCardFree.floatValue());
            String pageLog = monitorRecord.getPageLog();
            if (pageLog == null && !external) {
                pageLog = config.getPageLog();
            }
            if (pageLog == null) {
                pageLog = "";
            }
            bean.setPageLog(pageLog);
            String logcat = monitorRecord.getLogcat();
            if (logcat == null && !external) {
                logcat = com.valdanor.pinduoduo.apm.common.utils.CommonUtil.getLogcatTail(Process.myPid());
            }
            if (logcat == null) {
                logcat = "";
            }
            bean.setLogcat(logcat);
            String memoryInfo = monitorRecord.getMemoryInfo();
            if (memoryInfo == null && !external) {
                memoryInfo = MemoryUtils.getProcessMemoryInfo(application);
            }
            if (memoryInfo == null) {
                memoryInfo = "";
            }
            bean.setProcessMemoryInfo(memoryInfo);
            // Passed through as given, with no fallback or null substitution.
            bean.setAllThreadNameAndPriority(monitorRecord.getAllThreadNameAndPriority());
            String threadName = crashThread.getThreadName();
            if (threadName == null) {
                threadName = emptyText;
            }
            bean.setCrashThreadName(threadName);
            bean.setCrashThreadId(crashThread.getThreadId());
            bean.setExtraInfo(combineExtraInfo(monitorRecord));
            bean.setThreadBases(buildThreadStacks(monitorRecord));
            return bean;
        } catch (Exception e) {
            // exceptionBean is still null here, so any exception makes the method return null.
            Log2.logException("Papm.WrongReporter", "buildExceptionBeanByWrongInfo error", e);
            return exceptionBean;
        }
    }

    /**
     * Always returns an array, empty when there is no snapshot, no config or an early exception.
     * The crash thread is added first, then the other snapshots in list order; an exception
     * partway keeps the threads already added.
     */
    private static JSONArray buildThreadStacks(MonitorRecord monitorRecord) {
        JSONArray threads = new JSONArray();
        try {
            MonitorRecord.ThreadSnapshot crashThread = monitorRecord.getSnapshot();
            if (crashThread == null) {
                return threads;
            }
            ApmConfig config = PapmContext.getInstance().getConfig();
            if (config == null) {
                Log2.warn("Papm.WrongReporter", "please init papm!");
                return threads;
            }
            boolean external = monitorRecord.isExternal();
            boolean versionSoUuid = config.useVersionSoUuid();
            String currentInternalNo = config.getInternalNo();
            String internalNo = monitorRecord.getInternalNo();
            if (internalNo == null) {
                internalNo = config.getInternalNo();
            }
            // The current so uuids only apply when the record belongs to this build
            Map soUuids = new HashMap();
            // Trace: versionSoUuid false, external true, record internal number "x", current "y"
            // leaves the map empty; versionSoUuid false with a local record loads the current map.
            if (!(versionSoUuid || (external && !internalNo.equals(currentInternalNo)))) {
                soUuids = SoUuidUtil.getAllSoUuidMap();
            }
            String versionCode = monitorRecord.getDetailVersionCode();
            if (versionCode == null) {
                versionCode = config.getDetailVersionCode();
            }
            // The per-version map is loaded only when versionSoUuid and external are both true,
            // keyed by the record's version code and internal number; in every other case it is
            // null.
            Map versionSoUuids = (!versionSoUuid || !external) ? null : SoUuidUtil.getApkSoUuidMap(versionCode, internalNo);
            parseThreadStack(threads, crashThread, true, soUuids, versionSoUuid, external, versionSoUuids);
            List<MonitorRecord.ThreadSnapshot> otherThreads = monitorRecord.getSnapshots();
            if (otherThreads == null || otherThreads.isEmpty()) {
                return threads;
            }
            Iterator<MonitorRecord.ThreadSnapshot> it = otherThreads.iterator();
            while (it.hasNext()) {
                parseThreadStack(threads, it.next(), false, soUuids, versionSoUuid, external, versionSoUuids);
            }
        } catch (Exception e) {
            Log2.logException("Papm.WrongReporter", "parseThreadStacksInfo error.", e);
        }
        return threads;
    }

    /**
     * A null snapshot is ignored. Exceptions are caught per thread, so one bad snapshot does not
     * drop the threads parsed before or after it.
     */
    private static void parseThreadStack(JSONArray threads, MonitorRecord.ThreadSnapshot threadSnapshot, boolean isCrashThread, Map<String, String> soUuids, boolean versionSoUuid, boolean external, Map<String, String> versionSoUuids) {
        if (threadSnapshot != null) {
            try {
                String threadName = threadSnapshot.getThreadName();
                if (threadName == null) {
                    threadName = "";
                }
                // A non-empty native stack sends the thread through CrashBuilder with both stacks
                // and a marker line, then returns; otherwise only the Java stack is converted, and
                // a null result from ThreadStackProtocol is skipped.
                if (hasJniStack(threadSnapshot)) {
                    CrashBuilder.appendStackTraces(threadName, String.valueOf(threadSnapshot.getThreadId()), threadSnapshot.getNativeStack(), threadSnapshot.getJavaStack(), "******* Java stack for JNI *******", threads, isCrashThread, soUuids, versionSoUuid, external, null, versionSoUuids);
                    return;
                }
                JSONObject threadJson = ThreadStackProtocol.buildThreadJson(threadSnapshot.getJavaStack(), threadSnapshot.getThreadId(), threadName, isCrashThread);
                if (threadJson != null) {
                    threads.put(threadJson);
                }
            } catch (Exception e) {
                Log2.logException("Papm.WrongReporter", "parseThreadStacksInfo error.", e);
            }
        }
    }

    private static boolean hasJniStack(MonitorRecord.ThreadSnapshot threadSnapshot) {
        return !TextUtils.isEmpty(threadSnapshot.getNativeStack());
    }

    /**
     * Sources are merged in a fixed order with putAll, so a later source overwrites an earlier one
     * on the same key. For example, a record tag "page"="a" is replaced by a provider's
     * "page"="b". External records get only their own tags. The map is returned even after an
     * exception, holding whatever was merged so far.
     */
    private static Map<String, String> combineExtraInfo(MonitorRecord monitorRecord) {
        HashMap extras = new HashMap();
        try {
            Map recordExtras = monitorRecord.getTags();
            if (recordExtras != null && !recordExtras.isEmpty()) {
                extras.putAll(recordExtras);
            }
            if (monitorRecord.isExternal()) {
                return extras;
            }
            Map contextExtras = PapmContext.getInstance().getExtraInfo();
            if (contextExtras != null && !contextExtras.isEmpty()) {
                extras.putAll(contextExtras);
            }
            Map configExtras = PapmContext.getInstance().getConfig().getExtraInfo();
            if (!configExtras.isEmpty()) {
                extras.putAll(configExtras);
            }
            PluginCallback pluginCallback = CrashPlugin.getInstance().getConfig();
            if (pluginCallback != null) {
                Map pluginExtras = pluginCallback.getCustomInfo(3);
                if (pluginExtras != null && !pluginExtras.isEmpty()) {
                    extras.putAll(pluginExtras);
                }
            }
            Map anrExtras = AnrTimeRecorder.getPageInfo();
            if (anrExtras != null && !anrExtras.isEmpty()) {
                extras.putAll(anrExtras);
            }
            // The listener set is copied while holding its monitor, so provider callbacks run
            // without that lock and later changes to the set do not affect this loop.
            List<ExceptionExtrasProvider> providers = new ArrayList<>();
            Set providerSet = CrashPlugin.getInstance().getExceptionListeners();
            synchronized (providerSet) {
                providers.addAll(providerSet);
            }
            for (ExceptionExtrasProvider exceptionExtrasProvider : providers) {
                Map providerExtras = null;
                // Throwable is caught per provider, so one failing provider does not stop the
                // remaining ones or the final appendUdMap call.
                try {
                    providerExtras = exceptionExtrasProvider.getExtraInfo();
                } catch (Throwable t) {
                    Log2.e("Papm.WrongReporter", "get wrong callback extraInfo error.", t);
                }
                if (providerExtras != null && !providerExtras.isEmpty()) {
                    extras.putAll(providerExtras);
                }
            }
            // Runs on the merged map after every source, and only for non-external records.
            MapSanitizer.appendUdMap(extras);
        } catch (Exception e) {
            Log2.logException("Papm.WrongReporter", "combineWrongExtraInfo error", e);
        }
        return extras;
    }

    /**
     * Steps run in order: name check, bean build, rate limit, JSON build, listener notification,
     * cache file, upload. Each step returns early on failure.
     */
    private static void uploadWrong(MonitorRecord monitorRecord) {
        try {
            String wrongType = monitorRecord.getName();
            // The name becomes the report type in buildCrashInfoJson; an empty name stops the
            // report before any data is collected.
            if (TextUtils.isEmpty(wrongType)) {
                Log2.warn("Papm.WrongReporter", "report wrong but not set wrong type");
                return;
            }
            ExceptionBean bean = buildExceptionBean(monitorRecord);
            if (bean == null) {
                Log2.warn("Papm.WrongReporter", "buildExceptionBeanByWrongInfo failed");
                return;
            }
            // The MD5 of the combined stacks is the rate-limit key. The same key goes to
            // recordUpload only in onComplete, so only successful uploads count toward later
            // shouldUpload checks.
            String stackHash = com.valdanor.pinduoduo.apm.common.utils.CommonUtil.getStringMd5(bean.getCrashStacks());
            if (!CrashUploadLimiter.shouldUpload(3, CrashPlugin.getElapsedTime(), stackHash)) {
                Log2.d("Papm.WrongReporter", "uploadWrong too frequent");
                return;
            }
            JSONObject report = CrashBuilder.buildCrashInfoJson(monitorRecord.getName(), bean, false);
            if (report == null) {
                Log2.d("Papm.WrongReporter", "reportWrong build wrong info is null, return.");
                return;
            }
            // Listeners are notified before the cache write and upload, so they see the bean even
            // if the upload later fails.
            WrongProcessor.notifyListeners(bean, CrashPlugin.getInstance().getExceptionListeners());
            // The JSON is written to disk before uploading. The file is deleted on success or on
            // HTTP 413 (payload too large); any other failure leaves it in place.
            final String cachePath = WrongProcessor.saveJsonToFile(report, CrashPlugin.getElapsedTime());
            HttpUploader.upload(report, new ActionCallback() {
                @Override
                public void onComplete() {
                    Log2.d("Papm.WrongReporter", "report Wrong success" + wrongType);
                    CrashUploadLimiter.recordUpload(3, CrashPlugin.getElapsedTime(), stackHash);
                    FileUtils.deleteFile(new File(cachePath));
                }

                @Override
                public void onFailure(int code, String message) {
                    Log2.d("Papm.WrongReporter", "report Wrong failed" + wrongType + message);
                    // 413 is the HTTP status for a request body that is too large; the cached copy
                    // has the same size, so it is removed.
                    if (code == 413) {
                        FileUtils.deleteFile(new File(cachePath));
                        Log2.d("Papm.WrongReporter", "report Wrong content too large. delete cache file");
                    }
                }
            }, PapmContext.getInstance().getConfig().isTestEnvironment());
        } catch (Exception e) {
            // Covers every step above, including the config read for the upload's test-environment
            // flag.
            Log2.logException("Papm.WrongReporter", "reportWrong error", e);
        }
    }
}
