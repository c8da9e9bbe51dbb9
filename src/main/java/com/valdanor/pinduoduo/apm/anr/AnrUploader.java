/*
 * Turns ANR trace files into JSON reports, saves each report to disk, uploads it and tells
 * registered callbacks about it. parseAndUploadAnrInfo is the main path: parseAnrInfo reads the
 * trace and its pid ".extra" file into an AnrInfo, recordAnrCallbackInfo keeps a small summary in
 * the "latest_anr_info" file, and buildAnrJson with buildAnrProtocolJson builds the report, which
 * saveAnrInfoToFile writes out. Live ANRs are then uploaded at once through uploadAnrInfoWithFlag.
 * Reports from earlier runs are handled by checkCachedAnrTombstone (leftover trace files) and
 * checkCachedAnrFiles (saved ".pddanr" reports). Every path gates uploads through
 * CrashUploadLimiter, keyed by the happen time and the MD5 of the main-thread stack, and uses the
 * shared AnrCauseParseHelper singleton, which must be reset after each parse.
 */
package com.valdanor.pinduoduo.apm.anr;

import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.anr.cause.AnrCause;
import com.valdanor.pinduoduo.apm.anr.cause.AnrCauseParseHelper;
import com.valdanor.pinduoduo.apm.crash.callback.CrashEventListener;
import com.valdanor.pinduoduo.apm.crash.callback.CrashStateCallback;
import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ActionCallback;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.api.StorageHelper;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.upload.HttpUploader;
import com.valdanor.pinduoduo.apm.common.protocol.AppInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.CatonInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.CatonItemProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.MemoryInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.ProcessInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.protocol.ReportProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.StackFrame;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.common.utils.MapSanitizer;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.crash.capture.AnrTimeRecorder;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.processexit.ProcessExitMonitor;
import com.valdanor.pinduoduo.apm.crash.report.BuddyReportHelper;
import com.valdanor.pinduoduo.apm.crash.report.CrashFiles;
import com.valdanor.pinduoduo.apm.crash.report.CrashUploadLimiter;

import tellevik.TraceTextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnrUploader {

    /**
     * Directory that holds the trace files, their pid ".extra" companions and the latest-ANR
     * summary file; it is read once, when the class loads.
     */
    private static String anrDir = CrashFiles.tombstoneDir();
    /**
     * Built by plain string concatenation, so the file sits inside anrDir only when that directory
     * string ends with a separator.
     */
    private static final String latestAnrInfoPath = anrDir + "latest_anr_info";

    /**
     * Reads back the summary that recordAnrCallbackInfo last wrote. Returns null when the file is
     * missing or unreadable, when its content is empty, or when JsonFormatUtils cannot turn it
     * into an ApmRecord.
     */
    public static ApmRecord loadLatestAnrCallbackInfo() {
        File anrInfoFile = new File(latestAnrInfoPath);
        if (!NullSafeOps.safeFileExists(anrInfoFile) || !anrInfoFile.canRead()) {
            Log2.debug("Papm.Anr.Uploader", "getLatestAnrCallbackInfo file not exist or can not read.");
        } else {
            String content = FileUtils.readFileAsString(NullSafeOps.safeGetFilePath(anrInfoFile));
            Log2.debug("Papm.Anr.Uploader", "getLatestAnrCallbackInfo content is: " + content);
            if (!TextUtils.isEmpty(content)) {
                ApmRecord anrInfo = JsonFormatUtils.fromJson(content, ApmRecord.class);
                Log2.debug("Papm.Anr.Uploader", "getLatestAnrCallbackInfo anrInfo is null: " + (anrInfo == null));
                return anrInfo;
            }
        }
        return null;
    }

    /**
     * Corrects the foreground flag from the system's record of the last process exit. The raw
     * value is kept unless all of these hold: API level is R or newer, exit info exists, the exit
     * reason is REASON_ANR, the exit came no more than 60 s after anrTime, and the description is
     * non-empty. Only then does the description decide the result.
     */
    public static boolean rectifyForeground(boolean isForegroundRaw, ApplicationExitInfo lastExitInfo, long anrTime) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Version's lower than 11.0 must be raw.
            return isForegroundRaw;
        }

        if (lastExitInfo == null) {
            return isForegroundRaw;
        }

        if (lastExitInfo.getReason() != ApplicationExitInfo.REASON_ANR) {
            return isForegroundRaw;
        }
        // Only a late exit is rejected. An exit stamped before anrTime gives a negative difference
        // and still passes. Example: anrTime 1,000,000 and exit timestamp 1,050,000 give 50,000
        // ms, which is accepted, while 1,070,000 gives 70,000 and keeps the raw flag.
        long afterTime = lastExitInfo.getTimestamp() - anrTime;
        if (afterTime > 60 * 1000) {
            // Exit recorded more than a minute after the ANR, it may belong to another exit.
            return isForegroundRaw;
        }

        // Example: a description containing "bg anr" yields false even if the raw flag was true.
        // Any other non-empty text, with or without "fg anr", yields true.
        String desc = lastExitInfo.getDescription();
        if (TextUtils.isEmpty(desc)) {
            return isForegroundRaw;
        }
        // If desc contains "fg anr" return true,that is, in foreground, in other words, when desc contains "bg anr", return false
        return !desc.contains("bg anr");
    }

    /**
     * Chooses the map that later steps read custom keys from (msgLogData, basicData, msgInQueue
     * and so on). A non-empty customDataMap from the ".extra" file always wins. Otherwise the
     * listener is told whether the trace map carries "basicData", and the trace map itself is used
     * only when the fd-leak option is on. In every other case the empty or null customDataMap is
     * returned.
     */
    public static Map<String, String> getCoreCustomDataMap(Map<String, String> parseMap, Map<String, String> customDataMap) {
        if(customDataMap != null && NullSafeOps.safeMapSize(customDataMap) > 0){
            return customDataMap;
        }
        try {
            // Tells whether the native trace parser already supplied the basic data section. It is
            // only reported to the listener and never changes the result.
            boolean jniHasParsed = parseMap != null && parseMap.containsKey("basicData");
            boolean isFdAnr = CrashPlugin.getInstance().getConfig().isFdLeakEnabled();
            CrashEventListener listener = CrashPlugin.getInstance().getStats();
            if (listener != null) {
                listener.onCustomDataParsed(jniHasParsed, isFdAnr);
            }
            // Any exception from the plugin config or the listener is logged and falls through to
            // returning customDataMap, so the caller always gets a value back.
            if (isFdAnr) {
                return parseMap;
            }
        } catch (Exception e) {
            Log2.warn("Papm.Anr.Uploader", "getCoreCustomDataMap error!", e);
        }
        return customDataMap;
    }

    /**
     * Builds the report's cause text from up to three parts, in a fixed order: the parsed cause,
     * then the original main-thread stacks under an "ORIGIN CAUSE:" heading, then threadsFilter.
     * The first two each end with a dashed separator line and are left out when empty. A cause
     * object whose getCause() is empty is skipped.
     */
    public static String buildCauseText(AnrCause parsedCause, String catonStacks, String threadsFilter) {
        StringBuilder sb = new StringBuilder();
        if (parsedCause != null && !TextUtils.isEmpty(parsedCause.getCause())) {
            Log2.debug("Papm.Anr.Uploader", "parse anr cause:" + "\n" + parsedCause);
            sb.append(parsedCause);
            sb.append("---------------------------------------------\n");
        }
        if (!TextUtils.isEmpty(catonStacks)) {
            Log2.debug("Papm.Anr.Uploader", "origin cause:" + "\n" + catonStacks);
            sb.append("ORIGIN CAUSE:");
            sb.append("\n");
            sb.append(catonStacks);
            sb.append("---------------------------------------------\n");
        }
        // threadsFilter is always appended, even when both earlier sections are missing.
        // parseAnrInfo passes the logcat block plus the filtered thread dump here.
        sb.append(threadsFilter);
        return sb.toString();
    }

    /**
     * Handles one trace file end to end. The trace and its pid ".extra" file are deleted on every
     * path that gets past parsing, because all needed data is by then in the saved report. When
     * isCache is false the ANR is from the running session: the report is uploaded now and
     * callbacks fire. When isCache is true, nothing is uploaded or notified here, and the saved
     * report stays on disk.
     */
    public static void parseAndUploadAnrInfo(String logPath, boolean isCache, Set<CrashStateCallback> anrCallbacks) {
        Log2.debug("Papm.Anr.Uploader", "parseAndUploadAnrInfo" + " logPath: " + logPath + " isCache: " + isCache);
        File file = new File(logPath);
        String fileName = file.getName();
        // The file name is split on "_" and its third part is the pid. Example:
        // "tombstone_<time>_<pid>..." gives the pid, which names the companion "<pid>.extra" file
        // in anrDir.
        String[] fileNameArray = NullSafeOps.safeStringSplit(fileName, "_");
        String pid = fileNameArray[2];
        File extraInfoArray = new File(anrDir, pid + ".extra");
        AnrInfo anrInfo = parseAnrInfo(logPath, isCache);
        if (anrInfo == null) {
            Log2.debug("Papm.Anr.Uploader", "parseAndUploadAnrInfo" + ", anrInfo is null.");
            FileUtils.deleteFile(file);
            FileUtils.deleteFile(extraInfoArray);
            return;
        }
        // Removes the buddy placeholder kept for this happen time before anything else, so it is
        // gone on every later path, including the early returns below.
        BuddyReportHelper.deleteQuietly(BuddyReportHelper.anrBuddyFile(anrInfo.getHappenTime()).getPath());
        ApmRecord anrCallbackInfo = recordAnrCallbackInfo(anrInfo);
        if (anrCallbackInfo == null) {
            Log2.debug("Papm.Anr.Uploader", "parseAndUploadAnrInfo" + ", anrCallbackInfo is null, return.");
            FileUtils.deleteFile(file);
            FileUtils.deleteFile(extraInfoArray);
            return;
        }
        // The MD5 of the main-thread stack identifies this ANR's signature. It goes into the
        // report as mainThreadStackMd5, and CrashUploadLimiter uses it to hold back repeats.
        String mainThreadStem = CommonUtil.getStringMd5(anrCallbackInfo.mainThreadStack.toString());
        JSONObject anrJson = buildAnrJson(anrInfo, isCache, mainThreadStem);
        if (anrJson == null) {
            Log2.debug("Papm.Anr.Uploader", "parseAndUploadAnrInfo, anr json is null.");
            FileUtils.deleteFile(file);
            FileUtils.deleteFile(extraInfoArray);
            return;
        }
        // The report is saved before the upload is tried. A failed or skipped upload therefore
        // still leaves a file that the upload callbacks can delete or rewrite.
        String anrInfoSaveFilePath = saveAnrInfoToFile(anrJson, anrInfo.getHappenTime());
        Log2.debug("Papm.Anr.Uploader", "parseAndUploadAnrInfo" + ", saveAnrInfo2File: " + anrInfoSaveFilePath);
        // The source files are deleted only after the report is safely saved, so a crash before
        // this point lets the trace be parsed again later.
        FileUtils.deleteFile(file);
        FileUtils.deleteFile(extraInfoArray);
        try {
            CrashEventListener listener = CrashPlugin.getInstance().getStats();
            if (listener != null) {
                listener.onAnrHappenBeforeUpload(anrInfo, isCache);
            }
        } catch (Exception e) {
            Log2.warn("Papm.Anr.Uploader", "observer onAnrHappenBeforeUpload error!", e);
        }
        // Cached reports skip both the upload and the callbacks here; notifyAnrCallbacks runs only
        // for live ANRs.
        if (!isCache) {
            // The first argument 2 is used in every shouldUpload and recordUpload call in this
            // file. When the limiter refuses, the saved report is dropped so it is never retried,
            // but callbacks still learn about the ANR.
            if (!CrashUploadLimiter.shouldUpload(2, anrInfo.getHappenTime(), mainThreadStem)) {
                Log2.debug("Papm.Anr.Uploader", "parseAndUploadAnrInfo" + ", can not upload frequent.");
                FileUtils.deleteFile(new File(anrInfoSaveFilePath));
                //not upload, callback APMCallback at once
                notifyAnrCallbacks(anrCallbackInfo, anrCallbacks);
                return;
            }
            AnrUploader.uploadAnrInfo(anrInfo.getProcessName(), anrJson, anrInfoSaveFilePath,
                    anrInfo.getHappenTime(), mainThreadStem);
            notifyAnrCallbacks(anrCallbackInfo, anrCallbacks);
        }
    }

    /**
     * Passes the ANR summary to every registered callback. A null record or a null set means
     * nothing is sent. A Throwable from one callback is logged and does not stop the callbacks
     * after it.
     */
    public static void notifyAnrCallbacks(ApmRecord anrCallbackInfo, Set<CrashStateCallback> anrCallbacks) {
        if (anrCallbackInfo == null) {
            Log2.debug("Papm.Anr.Uploader", "notifyAnrCallbacks anrCallback info is null.");
            return;
        }
        if (anrCallbacks == null) {
            Log2.debug("Papm.Anr.Uploader", "notifyAnrCallbacks anrCallbacks is null.");
            return;
        }
        synchronized (anrCallbacks) {
            // The loop runs over an ArrayList copy made while holding the set's lock. Iterating
            // the copy avoids trouble if a callback changes the set during the loop, and the lock
            // stays held while the callbacks run.
            for (Iterator<CrashStateCallback> iterator = NullSafeOps.safeListIterator(new ArrayList<>(anrCallbacks)); iterator.hasNext(); ) {
                CrashStateCallback listener = iterator.next();
                try {
                    listener.onStateChanged(anrCallbackInfo);
                } catch (Throwable e) {
                    Log2.printError("Papm.Anr.Uploader", "", e);
                }
            }
        }
    }

    /**
     * Builds the callback summary from the first entry of the thread list, which parseThreads is
     * expected to return as the main thread. Returns null when that thread has no frame lines, and
     * the caller then drops the ANR. On success the summary is also written as JSON to
     * latestAnrInfoPath for loadLatestAnrCallbackInfo.
     */
    public static ApmRecord recordAnrCallbackInfo(AnrInfo anrInfo) {
        CatonItem thread = NullSafeOps.safeListGet(anrInfo.getThreads(), 0);
        List<String> mainStack = thread.getFrameLines();
        if (mainStack == null || mainStack.isEmpty()) {
            Log2.debug("Papm.Anr.Uploader", "recordAnrCallbackInfo main thread stack is empty.");
            return null;
        }
        // Field mapping follows parseAnrInfo's builder. The record id is the trace file's MD5,
        // stored in AnrInfo's process-name slot. The app version comes from the os-version slot,
        // and the real version code from the cpu-info slot.
        ApmRecord anrCallbackInfo = ApmRecord.Builder.create()
                .setHappenTime(anrInfo.getHappenTime())
                .setUsageDuration(anrInfo.getUsageDuration())
                .setExtraInfo(anrInfo.getExtraInfo())
                .setMainThreadStack(mainStack)
                .setPid(anrInfo.getPid())
                .setRecordId(anrInfo.getProcessName())
                .setForeground(anrInfo.isForeground())
                .setAppVersion(anrInfo.getOsVersion())
                .setRealVersionCode(anrInfo.getCpuInfo())
                .build();
        if (anrCallbackInfo != null) {
            String anrInfoStr = JsonFormatUtils.toJson(anrCallbackInfo);
            Log2.debug("Papm.Anr.Uploader", "AnrCallbackInfo is: " + anrInfoStr);
            if (!TextUtils.isEmpty(anrInfoStr)) {
                File anrInfoFile = new File(latestAnrInfoPath);

                // The old summary is deleted before writing, so the file only ever holds the most
                // recent ANR. A failed write is only printed, and the record is still returned.
                FileUtils.deleteFile(anrInfoFile);
                try {
                    anrInfoFile.createNewFile();
                    FileUtils.writeBytesToFile(anrInfoStr.getBytes(), anrInfoFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log2.debug("Papm.Anr.Uploader", "AnrCallbackInfo anrInfo is null.");
        }
        return anrCallbackInfo;
    }

    /**
     * Entry point for live ANRs. It always passes isCache false, so success reports the buddy
     * placeholder and does not call finishUploadAnr.
     */
    public static void uploadAnrInfo(String processName, JSONObject anrJson, String anrInfoSaveFilePath,
                                     long anrHappenTime, String mainThreadStem) {
        uploadAnrInfoWithFlag(processName, anrJson, anrInfoSaveFilePath, anrHappenTime, mainThreadStem, false);
    }

    /**
     * Sends the report with HttpUploader.quickReport and handles the result in callbacks. On
     * success the saved file is deleted and the upload is recorded in the limiter. On failure the
     * file stays for checkCachedAnrFiles, except after a 413, when a slimmer copy is written
     * instead. gzip follows the current ApmConfig.
     */
    public static void uploadAnrInfoWithFlag(String processName, JSONObject anrJson, String anrInfoSaveFilePath,
                                             long anrHappenTime, String mainThreadStem, boolean isCache) {
        ApmConfig config = PapmContext.getInstance().getConfig();
        final boolean gzip = config.isGzipEnabled();
        HttpUploader.quickReport(anrJson, new ActionCallback() {
            @Override
            public void onComplete() {
                Log2.debug("Papm.Anr.Uploader", "uploadAnrInfo" + ", success." + " filePath: " + anrInfoSaveFilePath);
                if (!TextUtils.isEmpty(anrInfoSaveFilePath)) {
                    FileUtils.deleteFile(new File(anrInfoSaveFilePath));
                }
                // Recording the upload under the same type, time and stack MD5 that shouldUpload
                // checks is what lets later copies of this ANR be refused.
                CrashUploadLimiter.recordUpload(2, anrHappenTime, mainThreadStem);
                try {
                    // finishUploadAnr, with status 0 for success, is reported only for cached
                    // uploads. Listener failures are logged so the rest of the callback still
                    // runs.
                    if (isCache) {
                        CrashEventListener listener = CrashPlugin.getInstance().getStats();
                        if (listener != null) {
                            listener.finishUploadAnr(anrHappenTime, 0, System.currentTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    Log2.warn("Papm.Anr.Uploader", "observer finishUploadAnr error!", e);
                }
                // Live uploads report their buddy placeholder, whose path comes from the saved
                // report path, as "ANR_PARSED".
                if (!isCache) {
                    BuddyReportHelper.reportBuddyException(BuddyReportHelper.toBuddyFilePath(anrInfoSaveFilePath), "ANR_PARSED", false);
                }
            }

            @Override
            public void onFailure(int errorStatusCode, String errorMesssge) {
                Log2.debug("Papm.Anr.Uploader", "uploadAnrInfo" + ", fail," + " filePath: " + anrInfoSaveFilePath + " error: " + errorMesssge);
                // An HTTP 413 means the body was too large. The JSON is changed in place: the
                // first caton item's pageLog is blanked, and the optional large otherData fields
                // are cleared.
                if (errorStatusCode == 413) {
                    // Payload too large: drop the bulky fields and keep the report for a later retry.
                    try {
                        JSONArray catonItems = anrJson
                                .optJSONObject("content")
                                .optJSONArray("catonItems");
                        JSONObject catonSceneBase = catonItems.optJSONObject(0).optJSONObject("catonSceneBase");
                        catonSceneBase.put("pageLog", "");
                        // This changes the same anrJson object that was sent, so the rewritten
                        // file holds the reduced content. Any missing level in the path throws and
                        // is only logged; in that case the original file stays.
                        clearLargeAnrFields(anrJson);
                        // The file is deleted and written again using the same happen time, so
                        // saveAnrInfoToFile produces it under the same CrashFiles.anrReportFile
                        // name.
                        FileUtils.deleteFile(new File(anrInfoSaveFilePath));
                        saveAnrInfoToFile(anrJson, anrHappenTime);
                    } catch (Throwable e) {
                        Log2.debug("Papm.Anr.Uploader", Log.getStackTraceString(e));
                    }
                }
                // As on success, finishUploadAnr is reported only for cached uploads, here with
                // the HTTP status as the result code.
                try {
                    if (isCache) {
                        CrashEventListener listener = CrashPlugin.getInstance().getStats();
                        if (listener != null) {
                            listener.finishUploadAnr(anrHappenTime, errorStatusCode, System.currentTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    Log2.warn("Papm.Anr.Uploader", "observer finishUploadAnr error!", e);
                }

                // uploadExceptionFailed is reported for every failure, cached or live, with the
                // category "anr".
                try {
                    CrashEventListener listener = CrashPlugin.getInstance().getStats();
                    if (listener != null) {
                        listener.uploadExceptionFailed("anr", errorStatusCode);
                    }
                } catch (Exception e) {
                    Log2.warn("Papm.Anr.Uploader", "observer uploadExceptionFailed error!", e);
                }
            }
        }, gzip);
    }

    /**
     * Adds report-level keys to the ANR's extra-info map and turns it into the protocol JSON. The
     * keys are reason and CPU usage, memory, formatted storage size, stack MD5 and the isCache
     * flag, each added only when non-empty except isCache. A JSONException yields null, and the
     * caller treats that as a failed parse.
     */
    public static JSONObject buildAnrJson(AnrInfo anrInfo, boolean isCache, String mainThreadStem) {
        String threadStack = anrInfo.getThreadStack();
        JSONObject anrJson = null;
        // safeMapPut writes straight into the map that AnrInfo returns, so these keys are added to
        // that map.
        Map<String, String> otherDataMap = anrInfo.getExtraInfo();
        if (otherDataMap == null) {
            otherDataMap = new HashMap<>();
        }
        if (!TextUtils.isEmpty(anrInfo.getReasonAndCpuUsage())) {
            NullSafeOps.safeMapPut(otherDataMap, "reasonAndCpuUsage", anrInfo.getReasonAndCpuUsage());
        }
        if (!TextUtils.isEmpty(anrInfo.getMemoryInfo())) {
            NullSafeOps.safeMapPut(otherDataMap, "memoryInfo", anrInfo.getMemoryInfo());
        }
        if (!TextUtils.isEmpty(anrInfo.getDataStorageSize())) {
            NullSafeOps.safeMapPut(otherDataMap, "dataStorageSize", MemoryUtils.formatMemoryString(anrInfo.getDataStorageSize()));
        }
        if (!TextUtils.isEmpty(mainThreadStem)) {
            NullSafeOps.safeMapPut(otherDataMap, "mainThreadStackMd5", mainThreadStem);
        }

        // Stored as the text "true" or "false", so the server can tell reports from earlier runs
        // from live ones.
        NullSafeOps.safeMapPut(otherDataMap, "isCache", String.valueOf(isCache));
        // Only cached reports get the configured custom headers. putAll overwrites any earlier
        // entry with the same key.
        if (isCache) {
            Map<String, String> customHeaders = PapmContext.getInstance().getConfig().getCustomHeaders();
            if (customHeaders != null && !customHeaders.isEmpty()) {
                otherDataMap.putAll(customHeaders);
            }
        }

        // The CPU usage argument is always 0 here. The thread stack passed is the full cause text
        // built in parseAnrInfo.
        try {
            anrJson = buildAnrProtocolJson(anrInfo, 0, threadStack, otherDataMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return anrJson;
    }

    /**
     * Converts one frame into its JSON entry. Returns null when the frame is null, when its stack
     * text is empty, or when a put fails; buildCatonItemsJson then skips that frame.
     */
    public static JSONObject buildStackFrameJson(StackFrame stackFrame) {
        if (stackFrame == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        if (TextUtils.isEmpty(stackFrame.stack)) {
            return null;
        }
        try {
            json.put("objectName", stackFrame.stack);
            json.put("stackFrameNo", stackFrame.index);
            // Optional fields are written only when meaningful: offset only for a pc above 0,
            // symbol name and image UUID only when non-empty.
            if (stackFrame.pc > 0) {
                json.put("offset", stackFrame.pc);
            }
            if (!TextUtils.isEmpty(stackFrame.symbolName)) {
                json.put("symbolName", stackFrame.symbolName);
            }
            if (!TextUtils.isEmpty(stackFrame.soUuid)) {
                json.put("imageUuid", stackFrame.soUuid);
            }
        } catch (Exception e) {
            return null;
        }
        return json;
    }

    /**
     * Retries saved ".pddanr" reports from earlier runs. Files are handled in name order. Files
     * older than 14 days or unreadable are deleted. Files the limiter refuses are deleted without
     * a buddy report. The rest are sent, at most six per call, and each upload's callback deletes,
     * rewrites or keeps its file.
     */
    public static void checkCachedAnrFiles() {
        // Returns at once when CommonUtil.isCurrentProcess is false for the application, so other
        // processes never scan or upload the shared directory.
        if (!CommonUtil.isCurrentProcess(PapmContext.getInstance().getApplication())) {
            Log2.debug("Papm.Anr.Uploader", "checkCachedAnrFiles not main process, return.");
            return;
        }
        // Only plain files ending in ".pddanr" are kept. A null result, which File.listFiles gives
        // when the directory cannot be listed, ends the scan.
        File[] anrFiles = CrashFiles.crashReportDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname == null) {
                    return false;
                }
                if (!pathname.isFile()) {
                    return false;
                }
                String name = pathname.getName();
                if (TextUtils.isEmpty(name)) {
                    return false;
                }
                return name.endsWith(".pddanr");
            }
        });
        if (anrFiles == null) {
            Log2.debug("Papm.Anr.Uploader", "checkCachedAnrFiles files is null, return.");
            return;
        }

        // Names compare as plain strings. For time prefixes of equal length this is oldest first,
        // so older reports get the limited upload slots first.
        Arrays.sort(anrFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        // Counts uploads started in this call. It goes up only after quickReport is called, so
        // deleted or refused files do not use up a slot.
        int anrCount = 0;
        for (File anrFile : anrFiles) {
            if (anrFile != null) {
                String fileName = anrFile.getName();
                final String holderPath = BuddyReportHelper.toBuddyFilePath(anrFile.getAbsolutePath());
                // The part of the name before the first dot is read as the happen time in
                // milliseconds. Example: "1700000000000.pddanr" gives 1,700,000,000,000.
                int dotIndex = fileName.indexOf(".");
                String timeStr = SafeOperations.safeSubstring(fileName, 0, dotIndex);
                // The age limit 1,209,600,000 ms is 14 × 86,400,000, that is 14 days. It is
                // measured against CrashPlugin.getElapsedTime(), and old files are deleted with a
                // "too old" buddy report.
                final long anrTime = SafeLongParser.parseLong(timeStr);
                // older than 14 days
                if (CrashPlugin.getElapsedTime() - anrTime > 1209600000L) {
                    // TOO OLD FILE, IGNORE.
                    Log2.debug("Papm.Anr.Uploader", "checkCachedAnrFiles too old file. anrTime: " + anrTime + " currentTime: " + CrashPlugin.getElapsedTime());
                    FileUtils.deleteFile(anrFile);
                    BuddyReportHelper.reportBuddyExceptionAndDelete(holderPath, "ANR_FULL", true, "too old");
                    continue;
                }
                // Checked after the age test, so old files are still purged until the first
                // new-enough file after six uploads (count 6 exceeds 5) ends the loop.
                if (anrCount > 5) {
                    Log2.debug("Papm.Anr.Uploader", "checkCachedAnrFiles upload > 20 one time, return.");
                    return;
                }
                // Unreadable or unparsable files are deleted and reported to the buddy helper as
                // "no match", so they are not retried.
                JSONObject anrJson = readCachedAnrFile(anrFile);
                if (anrJson == null) {
                    FileUtils.deleteFile(anrFile);
                    BuddyReportHelper.reportBuddyExceptionAndDelete(holderPath, "ANR_FULL", true, "no match");
                    continue;
                }
                try {
                    // The stack MD5 is read back from content.appBase.otherData, where
                    // buildAnrJson stored it. A missing level throws and is caught below, which
                    // leaves the file on disk.
                    JSONObject appBase = anrJson
                            .optJSONObject("content")
                            .optJSONObject("appBase");
                    JSONObject otherData = appBase.optJSONObject("otherData");
                    final String mainThreadStackMd5 = otherData.optString("mainThreadStackMd5");
                    // A refused upload deletes the file with no buddy report. Unlike the live
                    // path, no callbacks are involved here.
                    if (!CrashUploadLimiter.shouldUpload(2, anrTime, mainThreadStackMd5)) {
                        Log2.debug("Papm.Anr.Uploader", "checkCachedAnrFiles can not upload frequent. anrTime: " + anrTime + " currentTime: " + CrashPlugin.getElapsedTime());
                        FileUtils.deleteFile(anrFile);
                        continue;
                    }
                    Log2.debug("Papm.Anr.Uploader", "checkCachedAnrFiles upload file: " + anrFile.getName());
                    ApmConfig config = PapmContext.getInstance().getConfig();
                    final boolean gzip = config.isGzipEnabled();
                    // The upload runs in the background and its callbacks run later. They capture
                    // anrFile, anrTime, holderPath and the stack MD5, so each callback acts on its
                    // own report.
                    HttpUploader.quickReport(anrJson, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            Log2.debug("Papm.Anr.Uploader", "upload saved files success: " + anrFile.getName());
                            // On success the report is deleted, the upload is recorded in the
                            // limiter, and the buddy placeholder is reported as "ANR_FULL".
                            FileUtils.deleteFile(anrFile);
                            CrashUploadLimiter.recordUpload(2, anrTime, mainThreadStackMd5);
                            BuddyReportHelper.reportBuddyException(holderPath, "ANR_FULL", true);
                        }

                        @Override
                        public void onFailure(int errorStatusCode, String errorMsg) {
                            Log2.debug("Papm.Anr.Uploader", "upload saved files failed： " + anrFile.getName());

                            // For a 413 the cached path also blanks logcat, besides pageLog and
                            // the large otherData fields, and then rewrites the file under the
                            // same time. Other failures leave the file unchanged for the next
                            // scan.
                            if (errorStatusCode == 413) {
                                try {
                                    JSONArray catonItems = anrJson
                                            .optJSONObject("content")
                                            .optJSONArray("catonItems");
                                    JSONObject catonSceneBase = catonItems.optJSONObject(0)
                                            .optJSONObject("catonSceneBase");
                                    catonSceneBase.put("pageLog", "");
                                    catonSceneBase.put("logcat", "");
                                    clearLargeAnrFields(anrJson);
                                    FileUtils.deleteFile(anrFile);
                                    saveAnrInfoToFile(anrJson, anrTime);
                                } catch (Throwable e) {
                                    Log2.debug("Papm.Anr.Uploader", Log.getStackTraceString(e));
                                }
                            }

                            try {
                                CrashEventListener listener = CrashPlugin.getInstance().getStats();
                                if (listener != null) {
                                    listener.uploadExceptionFailed("anr", errorStatusCode);
                                }
                            } catch (Exception e) {
                                Log2.warn("Papm.Anr.Uploader", "observer uploadExceptionFailed error!", e);
                            }
                        }
                    }, gzip);
                    anrCount++;
                } catch (Throwable e) {
                    Log2.trace("Papm.Anr.Uploader", "checkCachedAnrFiles : " + Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Loads a saved report and sets catonInfoBase.reportTime to the current
     * CrashPlugin.getElapsedTime() in seconds, so the upload carries the retry time. A read or
     * parse failure gives null. A failure after parsing is logged, and the parsed JSON is still
     * returned.
     */
    public static JSONObject readCachedAnrFile(File file) {
        JSONObject json = null;
        try {
            byte[] bytes = FileUtils.readBytesFromFile(file);
            if (bytes == null) {
                return null;
            }
            // Decoded as UTF-8, which matches the platform-default getBytes() used by
            // saveAnrInfoToFile on Android.
            String jsonStr = new String(bytes, Charset.forName("UTF-8"));
            json = new JSONObject(jsonStr);
            JSONObject content = json.getJSONObject("content");
            JSONObject catonInfoBase = content.getJSONObject("catonInfoBase");
            // Milliseconds are divided by 1000, so a value of 1,700,000,123,456 is stored as
            // 1,700,000,123.
            catonInfoBase.put("reportTime", CrashPlugin.getElapsedTime() / 1000);
            content.put("catonInfoBase", catonInfoBase);
            json.put("content", content);
        } catch (Throwable e) {
            Log2.error("Papm.Anr.Uploader", "", e);
        }
        return json;
    }

    //检查Xcrash遗留的Tombstone文件
    public static void checkCachedAnrTombstone() {
        // Looks for trace files left in anrDir by earlier runs and sends each one through
        // parseAndUploadAnrInfo as a cached ANR. Files from this process's own pid are skipped.
        // Files 14 days old or more, and files whose names cannot be read, are deleted. Nothing
        // happens when the directory is missing or unreadable.
        File crashDir = new File(anrDir);
        if (!NullSafeOps.safeFileExists(crashDir) || !crashDir.canRead()) {
            Log2.debug("Papm.Anr.Uploader", "checkCachedAnrTombstone dir not exist or unread, return.");
        } else {
            // Accepted names start with "tombstone" and end in ".anr.xcrash" or ".trace.xcrash".
            File[] files = crashDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (TextUtils.isEmpty(name)) {
                        return false;
                    }
                    if (!name.startsWith("tombstone")) {
                        return false;
                    }
                    return name.endsWith(".anr.xcrash") || name.endsWith(".trace.xcrash");
                }
            });
            if (files == null || files.length == 0) {
                Log2.debug("Papm.Anr.Uploader", "checkCachedAnrTombstone anr file is empty, return.");
            } else {
                // File's natural order compares path names, so files with same-width time fields
                // are handled oldest first.
                Arrays.sort(files);
                for (File file : files) {
                    try {
                        String name = file.getName();
                        // Name layout is "tombstone_<time>_<pid>...". Part 1 is the time and part
                        // 2 is the pid. A name with fewer parts throws, and the catch below
                        // deletes the file.
                        String[] nameArray = name.split("_");
                        String pid = nameArray[2];
                        Log2.debug("Papm.Anr.Uploader", "checkCachedAnrTombstone pid: " + pid);
                        // A file carrying the current process's pid belongs to the running
                        // session, so it is left alone rather than parsed as cached.
                        if (String.valueOf(android.os.Process.myPid()).equals(pid)) {
                            Log2.debug("Papm.Anr.Uploader", "checkCachedAnrTombstone pid == Process.myPid(), return.");
                            continue;
                        }
                        // Unlike checkCachedAnrFiles, this age test uses ">=", so a file exactly
                        // 14 days old is already deleted here.
                        long anrTime = SafeLongParser.parseLong(nameArray[1]);
                        // older than 14 days
                        if (CrashPlugin.getElapsedTime() - anrTime >= 1209600000L) {
                            Log2.debug("Papm.Anr.Uploader", "checkCachedAnrTombstone too old. delete: " + file.getPath());
                            FileUtils.deleteFile(file);
                            continue;
                        }
                    } catch (Throwable e) {
                        // Any failure while reading the name deletes the file, so a broken name
                        // cannot block every later scan.
                        Log2.debug("Papm.Anr.Uploader", Log.getStackTraceString(e));
                        FileUtils.deleteFile(file);
                        continue;
                    }
                    String tomStoneFilePath = NullSafeOps.safeGetFilePath(file);
                    // isCache true with no callbacks: the trace is turned into a saved report,
                    // which waits on disk, and no callbacks fire.
                    parseAndUploadAnrInfo(tomStoneFilePath, true, null);
                }
            }
        }
    }

    /**
     * Writes the report JSON to the file CrashFiles picks for this happen time and returns its
     * path. The upload callbacks delete or rewrite that path, and a later write for the same time
     * replaces it.
     */
    public static String saveAnrInfoToFile(JSONObject anrJson, long anrHappenTime) {
        File reportFile = CrashFiles.anrReportFile(anrHappenTime);
        FileUtils.writeBytesToFile(anrJson.toString().getBytes(), reportFile);
        return NullSafeOps.safeGetFilePath(reportFile);
    }

    /**
     * Turns one trace file into an AnrInfo. Steps: parse the trace sections; read the pid ".extra"
     * JSON; pick custom data; work out times, version and foreground; merge extra-data maps; parse
     * thread stacks and the ANR cause through AnrCauseParseHelper; build the cause text. Any
     * exception is logged, resets the helper and gives null. The trace file's MD5 becomes the
     * report id.
     */
    private static AnrInfo parseAnrInfo(String logPath, boolean isCache) {
        try {
            Map<String, String> map = null;
            try {
                // A parser failure is only logged. The null map that follows makes this method
                // return null, and the caller deletes the files.
                map = TraceTextUtils.parse(logPath);
            } catch (Throwable e) {
                Log2.debug("Papm.Anr.Uploader", Log.getStackTraceString(e));
            }
            if (map == null) {
                Log2.debug("Papm.Anr.Uploader", "parseAnrInfo tombstoneParer parse logPath fail, map is null.");
                return null;
            }
            // Without the "other threads" section there are no stacks to report, so the file
            // counts as unusable.
            String threadsInfo = NullSafeOps.safeMapGet(map, "other threads");
            if (TextUtils.isEmpty(threadsInfo)) {
                Log2.debug("Papm.Anr.Uploader", "parseAnrInfo threadsInfo is null.");
                return null;
            }
            String logcat = NullSafeOps.safeMapGet(map, "logcat");
            String crashTimeStr = NullSafeOps.safeMapGet(map, "Crash time");
            // A crash time that cannot be parsed, giving 0 or less, falls back to
            // CrashPlugin.getElapsedTime().
            long crashTime = CommonUtil.parseDateTimeToMillis(crashTimeStr);
            if (crashTime <= 0) {
                crashTime = CrashPlugin.getElapsedTime();
            }
            String startTimeStr = NullSafeOps.safeMapGet(map, "Start time");
            String appVersion = NullSafeOps.safeMapGet(map, "App version").trim();
            // The version field may hold up to three "#"-separated parts. "A#B#C" gives app
            // version A, network state B and real version code C. A plain "A" gives only the
            // version, and the other two come from basicData or defaults below. Exactly two parts
            // makes the index-2 read throw, and the outer catch then returns null.
            String[] appVersionArray = appVersion.split("#");
            appVersion = appVersionArray[0];

            File file = new File(logPath);
            String fileName = file.getName();
            String[] fileNameArray = fileName.split("_");
            String pid = fileNameArray[2];
            // The report id used throughout, for the process-name slot, record id, event id and
            // env data, is the MD5 of the trace file's content.
            String processName = FileUtils.getFileMd5(file);

            String reasonAndCpuUsage = NullSafeOps.safeMapGet(map, "reasonAndCpuUsage");
            if (TextUtils.isEmpty(reasonAndCpuUsage)) {
                reasonAndCpuUsage = "";
            } else {
                reasonAndCpuUsage = reasonAndCpuUsage.trim();
            }

            // The ".extra" file, named after the same pid, holds JSON written alongside the trace.
            // A missing file gives an empty string, and the map then defaults to empty.
            File extraInfoFile = new File(CrashFiles.tombstoneDir(), pid + ".extra");
            String otherDataStr = extraInfoFile.exists() ? FileUtils.readFileAsString(extraInfoFile.getPath()) : "";
            Map<String, String> anrExtraInfoMap = JsonFormatUtils.json2Map(otherDataStr, TypeToken.get(Map.class));
            anrExtraInfoMap = anrExtraInfoMap == null ? new HashMap<String, String>() : anrExtraInfoMap;
            // The chosen custom map is never null from here on, because anrExtraInfoMap is
            // non-null, so the isEmpty call below is safe to make.
            Map<String, String> customDataMap = getCoreCustomDataMap(map, anrExtraInfoMap);
            String msgData = NullSafeOps.safeMapGet(customDataMap, "msgLogData");
            //set the record for anr cause.
            AnrCauseParseHelper.getInstance().setMsgLog(msgData);
            // The message log is handed to the cause helper before parseAnrCause runs. The helper
            // is a shared singleton, so this must happen before the later set calls and parse.
            StorageHelper storageHelper = CrashPlugin.getInstance().getConfig().getReportConfig();
            if (customDataMap.isEmpty() && storageHelper != null) {
                storageHelper.putRecord("custom_data_empty", null);
            }
            // When the report config formats the message log into a non-empty text, that text
            // replaces the raw history. msgData is emptied so the history is not printed twice in
            // the logcat block, and msgLog goes into otherData and the cause text instead.
            String msgLog = storageHelper == null ? null : storageHelper.formatKey(msgData, crashTime);
            if (!TextUtils.isEmpty(msgLog)) {
                msgData = "";
            }
            String isDumpStack = NullSafeOps.safeMapGet(customDataMap, "isDumpStack");

            String msgInQueue = NullSafeOps.safeMapGet(customDataMap, "msgInQueue");
            if (!TextUtils.isEmpty(msgInQueue)) {
                AnrCauseParseHelper.getInstance().setPendingMessages(msgInQueue.split("\n"));
            }
            String processFrozen = NullSafeOps.safeMapGet(customDataMap, "frozenLogData");
            String liveTime = NullSafeOps.safeMapGet(customDataMap, "liveTime");
            liveTime = liveTime == null ? "" : liveTime.trim();
            long liveTimeLong;
            // Example of the fallback: start time 1,000,000 and crash time 1,250,000 give a live
            // time of 250,000 ms. A start time that cannot be parsed falls back to
            // CrashPlugin.getElapsedTime().
            if (!TextUtils.isEmpty(liveTime)) {
                liveTimeLong = SafeLongParser.parseLong(liveTime);
            } else {
                long startTime = CommonUtil.parseDateTimeToMillis(startTimeStr);
                startTime = startTime <= 0 ? CrashPlugin.getElapsedTime() : startTime;
                liveTimeLong = crashTime - startTime;
            }


            // basicData is itself a JSON string inside the custom map. A missing or bad value
            // gives an empty map, so every field below falls back to a default.
            String basicDataStr = NullSafeOps.safeMapGet(customDataMap, "basicData");
            Map<String, String> basicDataMap = JsonFormatUtils.json2Map(basicDataStr, TypeToken.get(Map.class));
            basicDataMap = basicDataMap == null ? new HashMap<String, String>() : basicDataMap;
            ApmConfig config = PapmContext.getInstance().getConfig();
            String uin = NullSafeOps.safeMapGet(basicDataMap, "uid");
            uin = TextUtils.isEmpty(uin) ? config.getUid() : uin.trim();
            String foreground = NullSafeOps.safeMapGet(basicDataMap, "foreground");
            foreground = TextUtils.isEmpty(foreground) ? "" : foreground.trim();
            // Only the exact text "1" counts as foreground. Cached page info and rectifyForeground
            // may still change this value later.
            boolean isForegroundRaw = "1".equals(foreground);
            String memoryInfo = NullSafeOps.safeMapGet(basicDataMap, "memoryInfo");
            memoryInfo = TextUtils.isEmpty(memoryInfo) ? "" : memoryInfo.trim();
            String dataStorageSize = NullSafeOps.safeMapGet(basicDataMap, "dataStorageSize");
            dataStorageSize = TextUtils.isEmpty(dataStorageSize) ? "" : dataStorageSize;
            String pageLog = NullSafeOps.safeMapGet(basicDataMap, "pageLog");
            pageLog = TextUtils.isEmpty(pageLog) ? "" : pageLog;
            String realVersionCode;
            String networkState;
            String appName = config.getDetailVersionCode();

            // The version fields come from the "#" parts when present. Otherwise basicData is
            // used, falling back to the config's detail version code and the ProtocolConfig
            // internal number.
            if (appVersionArray.length == 1) {
                realVersionCode = NullSafeOps.safeMapGet(basicDataMap, "detailVersionCode");
                networkState = NullSafeOps.safeMapGet(basicDataMap, "internalNo");
                realVersionCode = TextUtils.isEmpty(realVersionCode) ? appName : realVersionCode;
                networkState = TextUtils.isEmpty(networkState) ? ProtocolConfig.getInstance().getInternalNo() : networkState;
            } else {
                networkState = appVersionArray[1];
                realVersionCode = appVersionArray[2];
            }
            // For live ANRs the result is always the config's detail version code, because both
            // outcomes of the test give appName when isCache is false. Only cached reports keep
            // the version code recorded with the trace.
            realVersionCode = isCache || realVersionCode.equals(appName) ? realVersionCode : appName;

            String papmCommonOtherDataStr = NullSafeOps.safeMapGet(customDataMap, "papm_common_other_data");
            Map<String, String> papmCommonOtherMap = JsonFormatUtils.json2Map(papmCommonOtherDataStr, TypeToken.get(Map.class));
            String activityName = NullSafeOps.safeMapGet(anrExtraInfoMap, "allThreadNameAndPriority");
            String methodTraceStr = NullSafeOps.safeMapGet(anrExtraInfoMap, "methodTraceData");
            String javaMemInfo = NullSafeOps.safeMapGet(anrExtraInfoMap, "gcInfo");
            Map<String, String> extraDataMap = JsonFormatUtils.json2Map(NullSafeOps.safeMapGet(anrExtraInfoMap, "extraData"), TypeToken.get(Map.class));
            Map<String, String> businessDataMap = JsonFormatUtils.json2Map(NullSafeOps.safeMapGet(anrExtraInfoMap, "businessData"), TypeToken.get(Map.class));
            // Merge order sets priority: common other data, then extraData, then businessData.
            // Later maps overwrite equal keys, and later puts in this method overwrite all three.
            Map<String, String> otherDataMap = new HashMap<>();
            if (papmCommonOtherMap != null) {
                otherDataMap.putAll(papmCommonOtherMap);
            }
            if (extraDataMap != null) {
                otherDataMap.putAll(extraDataMap);
            }
            if (businessDataMap != null) {
                otherDataMap.putAll(businessDataMap);
            }

            // For cached reports without a recorded last page, the page info stored by
            // AnrTimeRecorder for this pid fills in the page fields. Its "foreground" value also
            // replaces the raw foreground flag.
            if (isCache && !otherDataMap.containsKey("lastPageUrl")) {
                Map<String, String> pageInfo = AnrTimeRecorder.getCachedPageInfo(pid);
                if (pageInfo != null) {
                    String foregroundTemp = NullSafeOps.safeMapGet(pageInfo, "foreground");
                    isForegroundRaw = "1".equals(foregroundTemp);
                    otherDataMap.putAll(pageInfo);
                }
                Log2.debug("Papm.Anr.Uploader", "parseAnrInfo pageInfo is: " + pageInfo);
            }
            if (!TextUtils.isEmpty(methodTraceStr)) {
                otherDataMap.put("methodTraceData", methodTraceStr);
            }
            ApplicationExitInfo lastExitInfo = null;
            // Exit info for this pid is fetched only for cached reports with exit reporting on. It
            // is kept in lastExitInfo so the rectify step below does not fetch it a second time.
            if (isCache && CrashPlugin.getInstance().getConfig().isExitReportEnabled()) {
                lastExitInfo = ProcessExitMonitor.instance().getApplicationExitInfo(SafeIntParser.parseInt(pid));
                Map<String, String> exitInfoMap = ProcessExitMonitor.instance().getCacheProcessExitInfo(lastExitInfo);
                if (exitInfoMap != null) {
                    otherDataMap.putAll(exitInfoMap);
                }
            }
            // isDumpStack is added only together with the formatted message log, and may be null,
            // in which case the JSON step leaves the key out.
            if (!TextUtils.isEmpty(msgLog)) {
                otherDataMap.put("msgLogData", msgLog);
                otherDataMap.put("isDumpStack", isDumpStack);
            }
            if (!TextUtils.isEmpty(javaMemInfo)) {
                otherDataMap.put("gcInfo", javaMemInfo);
            }
            // The parsed threads feed both the report's caton items and the cause helper. Their
            // first entry becomes the main stack in recordAnrCallbackInfo.
            List<CatonItem> threads = CatonItemBuilder.parseThreads(threadsInfo, true, isCache, networkState, realVersionCode);
            AnrCauseParseHelper.getInstance().setThreadStacks(threads);
            AnrCauseParseHelper.getInstance().setAnrTime(crashTime);
            AnrCauseParseHelper.getInstance().setForeground(isForegroundRaw);
            // The helper reads everything set on it: message log, pending messages, thread stacks,
            // time and foreground. reset must follow on every path, and the catch below does it
            // too, so state does not carry over into the next file.
            AnrCause parsedCause = AnrCauseParseHelper.getInstance().parseAnrCause();
            String catonStacks = AnrCauseParseHelper.getInstance().replaceMainThreadStack(parsedCause, threads);
            AnrCauseParseHelper.getInstance().reset();
            String lastComponentInfo = NullSafeOps.safeMapGet(anrExtraInfoMap, "previousComponent");
            String slowTime = NullSafeOps.safeMapGet(anrExtraInfoMap, "launchTimeCost");

            // Each block below is put in front of the text built so far, so the final order from
            // the top is: launch time cost, history messages, recent component, frozen note,
            // pending messages, original logcat.
            logcat = logcat == null ? "" : logcat;
            if (!TextUtils.isEmpty(msgInQueue)) {
                logcat = "pending msg in main thread:" + "\n" + msgInQueue + logcat;
            }
            if (!TextUtils.isEmpty(processFrozen)) {
                logcat = "process may frozen:" + "\n" + processFrozen + logcat;
            }
            if (!TextUtils.isEmpty(lastComponentInfo)) {
                logcat = "recent component:" + "\n" + lastComponentInfo + logcat;
            }
            if (!TextUtils.isEmpty(msgData)) {
                logcat = "history msg in main thread:" + "\n" + msgData + logcat;
            }
            if (!TextUtils.isEmpty(slowTime)) {
                logcat = "time cost in launch:" + "\n" + slowTime + logcat;
            }
            // The formatted message log, when present, leads the logcat part. The filtered thread
            // dump is added right after the logcat with no separator.
            catonStacks = buildCauseText(parsedCause, catonStacks,
                    (!TextUtils.isEmpty(msgLog) ? "looper monitor origin record:" + "\n" + msgLog + "\n" + logcat : logcat)
                            + CatonItemBuilder.filterUsableThreads(threadsInfo));
            // Foreground rectification runs only for cached reports with the option on. The raw
            // and rectified values are always recorded in otherData as "raw:<b> rectified:<b>".
            // The config is told only when they differ.
            if (isCache && CrashPlugin.getInstance().getConfig().isRectifyForegroundEnabled()) {
                if (lastExitInfo == null) {
                    lastExitInfo = ProcessExitMonitor.instance().getApplicationExitInfo(SafeIntParser.parseInt(pid));
                }
                boolean modifyForegroundFlag = rectifyForeground(isForegroundRaw, lastExitInfo, crashTime);
                otherDataMap.put("rectify_is_foreground", "raw:" + isForegroundRaw
                        + " rectified:" + modifyForegroundFlag);
                if (isForegroundRaw != modifyForegroundFlag) {
                    CrashPlugin.getInstance().getConfig().onForegroundRectified(isForegroundRaw, modifyForegroundFlag);
                    isForegroundRaw = modifyForegroundFlag;
                }
            }
            MapSanitizer.appendUdMap(otherDataMap);
            // Some builder slots carry other data, which buildAnrProtocolJson reads back. The
            // app-version slot gets the fixed "ANR", the os-version slot the app version, the
            // cpu-info slot the real version code, the front-time slot the uid, and the
            // activity-name slot the thread-name JSON.
            AnrInfo anrInfo = AnrInfo.Builder.create()
                    .setUsageDuration(liveTimeLong)
                    .setHappenTime(crashTime)
                    .setProcessName(processName)
                    .setAppVersion("ANR")
                    .setOsVersion(appVersion)
                    .setCpuInfo(realVersionCode)
                    .setNetworkState(networkState)
                    .setForeground(isForegroundRaw)
                    .setFrontTime(uin)
                    .setThreadStack(catonStacks)
                    .setThreads(threads)
                    .setReasonAndCpuUsage(reasonAndCpuUsage)
                    .setPageUrl(pageLog)
                    .setMemoryInfo(memoryInfo)
                    .setDataStorageSize(dataStorageSize)
                    .setActivityName(activityName)
                    .setExtraInfo(otherDataMap)
                    .setPid(SafeIntParser.parseInt(pid))
                    .build();
            return anrInfo;
        } catch (Exception e) {
            Log2.warn("Papm.Anr.Uploader", "parse anr info error!", e);
            // Resetting here clears whatever the cause helper had been given before the failure.
            AnrCauseParseHelper.getInstance().reset();
        }
        return null;
    }
    /**
     * Builds the {"type", "content"} report from the AnrInfo, the config, device properties and
     * the extra-info map. Times are whole seconds. The slots filled in parseAnrInfo are read back
     * as os version, cpu info, uid and thread-name data.
     */
    private static JSONObject buildAnrProtocolJson(AnrInfo anrInfo, float cpuUsage, String threadStack,
                                                   Map<String, String> otherInfoMap) throws JSONException {
        // The trace MD5 stored in the process-name slot serves as the report's id in process info,
        // scene info and event id.
        String datacode = anrInfo.getProcessName();
        long reportTime = CrashPlugin.getElapsedTime() / 1000;
        long durationTime = anrInfo.getUsageDuration() / 1000;
        long catonStartTime = anrInfo.getHappenTime() / 1000;

        // The type is always "ANDROID_CATON". The size check below counts characters against
        // 50·4·1024 = 204,800, so a 250,000-character stack is replaced by an empty string.
        String type = "ANDROID_CATON";
        // drop thread stacks larger than 200 KB
        if (threadStack != null && NullSafeOps.safeStringLength(threadStack) > 50 * 4 * 1024) {
            threadStack = "";
        }
        ApmConfig config = PapmContext.getInstance().getConfig();
        Application application = PapmContext.getInstance().getApplication();
        String package_name = NullSafeOps.safeGetPackageName(application);
        String os_type = "ANDROID";
        String os_version = anrInfo.getOsVersion();
        String cpu_info = anrInfo.getCpuInfo();
        String token = config.getToken();
        String network_state = anrInfo.getNetworkState();
        String app_env = config.getAppEnv();
        String uin = anrInfo.getFrontTime();
        boolean mainProcess = !config.isSubProcess();
        String channel = config.getChannel();
        String jsonExtra = config.getJsonExtra();
        // The extra-info map becomes the JSON object passed into the app-base block.
        // clearLargeAnrFields and checkCachedAnrFiles later reach it at content.appBase.otherData.
        JSONObject envJson = mapToJson(otherInfoMap);
        JSONObject appBaseJson = AppInfoProtocol.build(package_name, os_type, os_version,
                cpu_info, token, network_state, app_env, uin,
                channel, mainProcess, jsonExtra, envJson);

        String device_id = ProtocolConfig.getInstance().getDeviceId();
        String screen_size = ProtocolConfig.getInstance().getScreenSize();
        String manufacturer = Build.MANUFACTURER;
        String device_model = config.getDeviceModel();
        String build_version = Build.DISPLAY;
        String build_apu = Build.CPU_ABI;
        String version_release = Build.VERSION.RELEASE;
        String rooted = ProtocolConfig.getInstance().getRooted();
        String language = application.getResources().getConfiguration().locale.getCountry();
        float storage_left = (float) DeviceUtil2.getAvailableDataSize();
        JSONObject deviceBaseJson = DeviceInfoProtocol.build(device_id, screen_size,
                manufacturer, device_model, build_version, build_apu, version_release,
                rooted, language, storage_left);

        String envData = datacode;
        long clientTimeUpload = reportTime;
        long clientTimeRaw = durationTime;
        long occurredTime = catonStartTime;
        // Process info gets the report time in seconds, the id, and the usage duration in seconds.
        // Example: a live time of 250,000 ms becomes 250.
        JSONObject processJson = ProcessInfoProtocol.build(clientTimeUpload, envData, clientTimeRaw);

        JSONArray catonItemArray = buildCatonItemsJson(anrInfo.getThreads());
        String osTime = anrInfo.getReasonAndCpuUsage();
        String dumpInfo = threadStack;
        String storageInfo = anrInfo.getMemoryInfo();
        JSONObject appState = buildAppStateJson(osTime, dumpInfo, storageInfo);

        String detail = anrInfo.getActivityName();
        // The thread-name data must be a JSON array string. Any other non-empty text throws
        // JSONException, and buildAnrJson then returns null.
        JSONArray otherInfo = TextUtils.isEmpty(detail) ? new JSONArray() : new JSONArray(detail);
        JSONArray catonSceneBaseArray = CatonInfoProtocol.build(envData, appState,
                catonItemArray, otherInfo, cpuUsage, occurredTime, anrInfo.isForeground());

        String eventId = envData;
        String pageUrl = anrInfo.getPageUrl();
        JSONArray threadStorageInfo = new JSONArray();
        JSONObject content = ReportProtocol.build(eventId, pageUrl, appBaseJson,
                deviceBaseJson, processJson, catonSceneBaseArray, threadStorageInfo);

        // Only two top-level keys are written; the retry paths look everything else up under
        // "content".
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("content", content);
        return result;
    }

    /**
     * Copies each entry as a string property. org.json drops a key whose value is null, so null
     * values do not show up in the output.
     */
    private static JSONObject mapToJson(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }


    /**
     * Builds one JSON item per non-null thread, each holding its valid frames. Frames that
     * buildStackFrameJson rejects are left out.
     */
    private static JSONArray buildCatonItemsJson(List<CatonItem> threads) throws JSONException {
        JSONArray catonItemArray = new JSONArray();
        for (Iterator<CatonItem> iterator = NullSafeOps.safeListIterator(threads); iterator.hasNext(); ) {
            CatonItem catonItem = iterator.next();
            if (catonItem == null) continue;

            JSONArray stackFrameArray = new JSONArray();
            for (Iterator<StackFrame> stackFrameIterator = NullSafeOps.safeListIterator(catonItem.getFrames()); stackFrameIterator.hasNext(); ) {
                StackFrame stackFrame = stackFrameIterator.next();
                JSONObject stackFrameObj = buildStackFrameJson(stackFrame);
                if (stackFrameObj != null) {
                    stackFrameArray.put(stackFrameObj);
                }
            }

            String name = catonItem.getThreadName();
            // The frame count is taken after filtering, so it always equals the number of frames
            // in the array.
            int stackFrameNo = stackFrameArray.length();
            long duration = catonItem.getDuration();
            long startTime = catonItem.getStartTime();
            JSONObject item = CatonItemProtocol.build(name, stackFrameNo, duration, startTime, stackFrameArray);
            // catonDetail is added after the protocol build, next to the standard item fields.
            item.put("catonDetail", catonItem.getDetail());
            catonItemArray.put(item);
        }
        return catonItemArray;
    }

    /**
     * Memory and storage figures are read when the report is built, not taken from the ANR moment.
     * For cached reports this is the later run. The dump text and memory info come from the
     * caller, and two values are fixed at 0.0F and "".
     */
    private static JSONObject buildAppStateJson(String osTime, String dumpInfo, String storageInfo) {
        Application app = PapmContext.getInstance().getApplication();
        String processName = PapmContext.getInstance().getProcessName();
        long left = DeviceUtil2.getAvailableMemory(app);
        long total = DeviceUtil2.getTotalMemory(app);
        long freeStorage = DeviceUtil2.getAvailableDataSize();
        return MemoryInfoProtocol.build(processName, DeviceUtil2.getTotalDataSize(), total, left,
                freeStorage, dumpInfo, storageInfo, 0.0F, osTime, "", Build.MANUFACTURER);
    }

    /**
     * Blanks the message-log and method-trace fields in content.appBase.otherData, the usual large
     * entries, before a 413 retry. It does nothing unless the plugin config allows it, and stops
     * quietly at the first missing level.
     */
    private static void clearLargeAnrFields(JSONObject anrJson) {
        try {
            PluginCallback pluginCallback = CrashPlugin.getInstance().getConfig();
            if (pluginCallback == null || !pluginCallback.shouldClearLargeFields()) {
                return;
            }
            if (anrJson == null) {
                return;
            }
            JSONObject content = anrJson.optJSONObject("content");
            if (content == null) {
                return;
            }
            JSONObject appBase = content.optJSONObject("appBase");
            if (appBase == null) {
                return;
            }
            JSONObject otherData = appBase.optJSONObject("otherData");
            if (otherData == null) {
                return;
            }
            // Values are set to empty strings rather than removed, so the keys stay in the report.
            otherData.put("msgLogData", "");
            otherData.put("methodTraceData", "");
        } catch (Exception e) {
            Log2.warn("Papm.Anr.Uploader", "clearAnrOtherInfoIfUploadTooLarge error!", e);
        }
    }
}
