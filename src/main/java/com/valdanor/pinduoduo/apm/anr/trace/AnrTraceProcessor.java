/*
 * Turns an ANR trace left on disk into an uploaded report. A flag file path leads to the raw trace
 * and an extra-info file; the trace is parsed into a map, the extra file is read as JSON, and
 * parseAnrInfo combines both with config data into an AnrInfo. That AnrInfo is recorded,
 * serialized, saved and uploaded unless the upload limiter refuses it. Each step reports its
 * outcome to the plugin's CrashEventListener when one is set. AnrCauseParseHelper is a shared
 * singleton that parseAnrInfo fills, queries and then resets, so its calls must keep that order.
 */
package com.valdanor.pinduoduo.apm.anr.trace;

import android.app.ApplicationExitInfo;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.anr.AnrInfo;
import com.valdanor.pinduoduo.apm.anr.AnrUploader;
import com.valdanor.pinduoduo.apm.anr.ApmRecord;
import com.valdanor.pinduoduo.apm.anr.CatonItem;
import com.valdanor.pinduoduo.apm.anr.CatonItemBuilder;
import com.valdanor.pinduoduo.apm.anr.cause.AnrCause;
import com.valdanor.pinduoduo.apm.anr.cause.AnrCauseParseHelper;
import com.valdanor.pinduoduo.apm.crash.callback.CrashEventListener;
import com.valdanor.pinduoduo.apm.crash.callback.CrashStateCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.api.StorageHelper;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.protocol.StackFrame;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.common.utils.MapSanitizer;
import com.valdanor.pinduoduo.apm.common.utils.SoUuidUtil;
import com.valdanor.pinduoduo.apm.crash.capture.AnrTimeRecorder;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.capture.TelleVikObserver;
import com.valdanor.pinduoduo.apm.crash.processexit.ProcessExitMonitor;
import com.valdanor.pinduoduo.apm.crash.report.CrashUploadLimiter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tellevik.anr_v2.AnrTraceParser;

/**
 * Holds only static methods and precompiled patterns; every piece of per-parse state lives in
 * locals or in the singletons it calls.
 */
public class AnrTraceProcessor {
    private static final String TAG = "Papm.AnrV2TreceProcessor";

    /**
     * Group 1 is the quoted thread name and group 2 the numeric tid, so the header "main" prio=5
     * tid=1 Native gives name main and tid 1.
     */
    private static Pattern THREAD_HEADER_PATTERN = Pattern.compile("\"(.*)\".*prio=\\d+\\s+tid=(\\d+).*");
    /**
     * Matches headers that carry a quoted name and prio but read "not attached" instead of a tid;
     * such threads get no id from the header and wait for a sysTid line.
     */
    private static Pattern THREAD_NOT_ATTACHED_PATTERN = Pattern.compile("\"(.*)\".*prio=\\d+.*not" + " attached.*");
    /**
     * Captures the digits after sysTid=, which become the thread id of a not-attached thread.
     */
    private static Pattern SYS_TID_PATTERN = Pattern.compile("sysTid=(\\d+)");
    /**
     * Group 1 is the pc, group 2 the text from the path onward and group 3 the .so file name after
     * the last slash; for "#00 pc 0001a2b3 /system/lib64/libc.so (read+8)" group 3 is libc.so.
     */
    private static Pattern NATIVE_FRAME_PATTERN = Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+(.*/([^/]+\\.so).*)");
    /**
     * Like the previous pattern but the directory part may be empty, so group 3 is the library
     * file name whether or not a path precedes it.
     */
    private static Pattern NATIVE_FRAME_WITH_PATH_PATTERN = Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+((|.*/)([^/]+\\.so).*)");
    /**
     * Accepts any line with a frame number and pc, with or without a library name.
     */
    private static Pattern NATIVE_FRAME_SIMPLE_PATTERN = Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+.*");
    /**
     * Captures the hexadecimal-style token after BuildId:, used as the library UUID when present.
     */
    private static Pattern BUILD_ID_PATTERN = Pattern.compile("BuildId:\\s+([0-9a-zA-Z]+)");
    /**
     * Captures everything after "at ", e.g. "at a.B.c(B.java:10)" gives a.B.c(B.java:10).
     */
    private static Pattern AT_FRAME_PATTERN = Pattern.compile("at\\s+(.+)");

    /**
     * Handles one flag file from start to end. isCache is false for an ANR being handled live and
     * true for a trace left from an earlier run; callbacks are notified only when it is false,
     * both after upload and when the limiter refuses the upload. Any exception not caught by an
     * inner block ends processing here with a log only.
     */
    public static void parseAndUploadAnrInfo(String flagFilePath, boolean isCache, Set<CrashStateCallback> callbacks) {
        try {
            Log2.debug(TAG, "parseAndUploadAnrInfo anrFlagFilePath: " + flagFilePath + " isCache: " + isCache);
            // The listener is optional; every callback on it is wrapped in its own try so a
            // failing listener cannot stop the upload path.
            CrashEventListener observer = CrashPlugin.getInstance().getStats();
            if (observer != null) {
                try {
                    observer.onStartParseTrace(flagFilePath, isCache);
                } catch (Exception e) {
                    Log2.warnWithCause(TAG, "startParseTrace error:", e);
                }
            }
            File flagFile = new File(flagFilePath);
            //original anr trace
            String traceFilePath = TraceExtraPathHelper.toTraceFileName(flagFilePath);
            File traceFile = new File(traceFilePath);
            // These three files are removed together on every early return below and once the
            // report file has been saved.
            File[] tempFiles = new File[]{flagFile, traceFile, new File(TraceExtraPathHelper.toTraceExtraName(flagFilePath))};
            // Without a trace there is nothing to parse, so the outcome is reported as
            // trace_not_exist and the leftover files are removed.
            if (!traceFile.exists()) {
                Log2.verbose(TAG, "parseAndUploadAnrInfo not find" + " " + "traceFile: " + traceFile.getAbsolutePath());
                finishParseTrace(traceFilePath, "trace_not_exist", false, "");
                deleteFiles(tempFiles);
                return;
            }
            Map<String, String> originInfoMap = null;
            // Parser exceptions are logged and treated the same as an empty result.
            try {
                originInfoMap = AnrTraceParser.parse(traceFilePath);
            } catch (Exception e) {
                Log2.warnWithCause(TAG, "parse origin trace failed:", e);
            }
            // The map is usable only if it holds origin_trace_content, the text that parseAnrInfo
            // splits into thread stacks.
            if (originInfoMap == null || originInfoMap.isEmpty() || NullSafeOps.safeMapGet(originInfoMap,
                            "origin_trace_content") == null) {
                Log2.verbose(TAG, "parse origin trace failed.");
                finishParseTrace(traceFilePath, "trace_content_empty", false, "");
                deleteFiles(tempFiles);
                return;
            }
            // May return null or an empty map; parseAnrInfo replaces null with an empty map.
            Map<String, String> extraInfoMap = getTraceExtraFileContent(traceFilePath, originInfoMap, isCache);
            AnrInfo anrInfo = parseAnrInfo(traceFile, originInfoMap, extraInfoMap, isCache);
            // On its null paths parseAnrInfo has already sent the reason through finishParseTrace,
            // so only the extra listener event is added here.
            if (anrInfo == null) {
                if (observer != null) {
                    try {
                        observer.onParseAnrInfoNull(traceFilePath, isCache);
                    } catch (Exception e) {
                        Log2.warnWithCause(TAG, "parseAnrInfoNull callback error:", e);
                    }
                }
                Log2.verbose(TAG, "parseAndUploadAnrInfo, anrInfo is null.");
                deleteFiles(tempFiles);
                return;
            }
            // The record is needed because its main thread stack is hashed below and later passed
            // to the callbacks.
            ApmRecord apmRecord = AnrUploader.recordAnrCallbackInfo(anrInfo);
            if (apmRecord == null) {
                Log2.verbose(TAG, "recordAnrCallbackInfo failed.");
                if (observer != null) {
                    try {
                        observer.onRecordAnrInfoFailed(traceFilePath, isCache);
                    } catch (Exception e) {
                        Log2.warnWithCause(TAG, "recordAnrInfoFailed callback error:", e);
                    }
                }
                deleteFiles(tempFiles);
                return;
            }
            // Identical main thread stacks give the same MD5, which is shared by the JSON, the
            // limiter check and the upload call.
            String md5 = CommonUtil.getStringMd5(apmRecord.mainThreadStack.toString());
            JSONObject anrInfoJson = AnrUploader.buildAnrJson(anrInfo, isCache, md5);
            if (anrInfoJson == null) {
                Log2.verbose(TAG, "parseAndUploadAnrInfo, anr json is null.");
                if (observer != null) {
                    try {
                        observer.onBuildReportContentFailed(traceFilePath, isCache);
                    } catch (Exception e) {
                        Log2.warnWithCause(TAG, "buildReportContentFailed callback error:", e);
                    }
                }
                deleteFiles(tempFiles);
                return;
            }
            // The returned path is used both for the upload and for deleting the report when
            // uploading is refused.
            String anrFilePath = AnrUploader.saveAnrInfoToFile(anrInfoJson, anrInfo.getHappenTime());
            Log2.debug(TAG, "parseAndUploadAnrInfo, saveAnrInfo2File: " + anrFilePath);
            // The trace, flag and extra files are no longer read after the report is written, so
            // they are removed before the rate check.
            deleteFiles(tempFiles);
            if (observer != null) {
                try {
                    observer.onAnrHappenBeforeUpload(anrInfo, isCache);
                } catch (Exception e) {
                    Log2.warnWithCause(TAG, "observer onAnrHappenBeforeUpload error!", e);
                }
            }
            // When the limiter refuses, the saved report is deleted and nothing is sent, but live
            // callbacks still run.
            if (!CrashUploadLimiter.shouldUpload(2, anrInfo.getHappenTime(), md5)) {
                if (observer != null) {
                    try {
                        observer.onReportAnrTooFrequent(traceFilePath, isCache);
                    } catch (Exception e) {
                        Log2.warnWithCause(TAG, "reportAnrTooFrequent callback error:", e);
                    }
                }
                Log2.debug(TAG, "parseAndUploadAnrInfo, can not upload frequent.");
                FileUtils.deleteFile(new File(anrFilePath));
                if (!isCache) {
                    AnrUploader.notifyAnrCallbacks(apmRecord, callbacks);
                }
                return;
            }
            if (observer != null) {
                try {
                    observer.onAnrUploadStart(anrInfo.getHappenTime(), System.currentTimeMillis());
                } catch (Exception e) {
                    Log2.warnWithCause(TAG, "observer onAnrHappenBeforeUpload error!", e);
                }
            }
            // Uploads the saved report keyed by the trace MD5 that parseAnrInfo stored as the
            // process name.
            AnrUploader.uploadAnrInfoWithFlag(anrInfo.getProcessName(), anrInfoJson, anrFilePath,
                    anrInfo.getHappenTime(), md5, true);
            // Cached traces describe an earlier run, so only live ANRs reach the callbacks.
            if (!isCache) {
                AnrUploader.notifyAnrCallbacks(apmRecord, callbacks);
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "parseAndUploadAnrInfo error:", e);
        }
    }

    /**
     * Splits trace text into per-thread stacks. A block starts at a matching header line and ends
     * at a blank line, and only a block followed by a blank line is kept. The main thread goes to
     * index 0 and others are appended; at most 80 threads are kept besides a late main thread, and
     * each thread keeps at most 100 frames. Returns an empty list if the reader cannot be built
     * and whatever was collected so far if reading fails.
     */
    public static List<CatonItem> parseThreadStacks(String traceContent, boolean printReadLine, boolean isCache,
                                                    String networkState, String cpuInfo) {
        List<CatonItem> threads = new ArrayList<>();
        BufferedReader bufferedReader = null;
        try {
            boolean mainThreadFound = false;
            ApmConfig config = PapmContext.getInstance().getConfig();
            // With crash v2 on, UUIDs are resolved per frame from BuildId or SoUuidUtil; with it
            // off, one precomputed map keyed by library name is used.
            boolean crashv2Enabled = config != null && config.isCrashEnabled();
            Map<String, String> soUuidMap = crashv2Enabled ? new HashMap<>() : SoUuidUtil.getAllSoUuidMap();
            Map<String, String> apkSoUuidMap = new HashMap<>();
            // The APK library map is built only for cached traces in v2 mode, from the cpuInfo and
            // networkState parsed out of the trace.
            if (crashv2Enabled && isCache) {
                apkSoUuidMap = SoUuidUtil.getApkSoUuidMap(cpuInfo, networkState);
            }
            // Tracks whether the open thread already has an id; not-attached threads start without
            // one and take it from the first sysTid line.
            boolean tidFound = false;
            String currentFrameLine;
            String currentThreadName;
            Matcher threadHeaderMatcher;
            try {
                // Any encoding failure while wrapping the text ends parsing with the empty list.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(traceContent.getBytes("UTF-8"));
                InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);
            } catch (Exception e) {
                Log2.error(TAG, "bufferedReader create error:", e);
                return threads;
            }
            boolean extractingThreadStack = false;
            String line;
            int frameIndex1 = 0;
            CatonItem threadStack = null;
            while ((line = bufferedReader.readLine()) != null) {
                if (printReadLine) {
                    Log2.debug(TAG, line);
                }
                line = line.trim();
                // Reading continues past 80 threads while the main thread is still missing; with
                // 80 threads collected and no main yet, a later main block is still added at index
                // 0, making 81.
                extractingThreadStack = threads.size() < 80 || !mainThreadFound;
                if (!extractingThreadStack) {
                    continue;
                }
                // A blank line closes the open block; invalid blocks, and non-main blocks beyond
                // the cap, are dropped here.
                if (TextUtils.isEmpty(line)) {
                    if (threadStack != null && threadStack.isValid() && (threads.size() < 80 || threadStack.isMainThread())) {
                        if (threadStack.frames.size() > 100) {
                            // subList keeps frames 0 to 99 of an over-long stack.
                            threadStack.frames = threadStack.frames.subList(0, 100);
                        }
                        if (threadStack.isMainThread()) {
                            mainThreadFound = true;
                            // parseAnrInfo relies on the main thread sitting at index 0.
                            threads.add(0, threadStack);
                        } else {
                            threads.add(threadStack);
                        }
                    }
                    // Cleared even when the block was dropped, so the next header line starts a
                    // fresh block.
                    threadStack = null;
                    continue;
                }
                // With no open block, only header lines matter; frame lines of unusable threads
                // are ignored because no block is opened for them.
                if (threadStack == null) {
                    threadHeaderMatcher = THREAD_HEADER_PATTERN.matcher(line);
                    if (threadHeaderMatcher.find()) {
                        currentThreadName = threadHeaderMatcher.group(1);
                        if (!CatonItemBuilder.isUsableThread(currentThreadName)) {
                            Log2.verbose(TAG, "thread : " + currentThreadName + " ,not usable.");
                        } else {
                            threadStack = new CatonItem();
                            threadStack.threadName = currentThreadName;
                            // The tid from the header is final, so later sysTid lines for this
                            // thread are not used.
                            threadStack.threadId = SafeIntParser.parseInt(threadHeaderMatcher.group(2));
                            tidFound = true;
                            frameIndex1 = 0;
                        }
                    } else {
                        threadHeaderMatcher = THREAD_NOT_ATTACHED_PATTERN.matcher(line);
                        if (threadHeaderMatcher.find()) {
                            currentThreadName = threadHeaderMatcher.group(1);
                            if (!CatonItemBuilder.isUsableThread(currentThreadName)) {
                                Log2.verbose(TAG, "thread : " + currentThreadName + " ," + "not usable.");
                            } else {
                                threadStack = new CatonItem();
                                threadStack.threadName = currentThreadName;
                                // -1 marks a not-attached thread until a sysTid line supplies its
                                // id.
                                threadStack.threadId = -1L;
                                tidFound = false;
                                frameIndex1 = 0;
                            }
                        }
                    }
                } else if (!tidFound && line.contains("sysTid=")) {
                    threadHeaderMatcher = SYS_TID_PATTERN.matcher(line);
                    if (threadHeaderMatcher.find()) {
                        threadStack.threadId = SafeIntParser.parseInt(threadHeaderMatcher.group(1));
                        tidFound = true;
                    }
                } else if (!line.startsWith("|")) {
                    StackFrame frame = new StackFrame();
                    threadStack.frames.add(frame);
                    // Frame indexes count from 0 within each thread, since the counter is reset at
                    // every header.
                    frame.index = frameIndex1++;
                    Matcher atMatcher = AT_FRAME_PATTERN.matcher(line);
                    if (atMatcher.find()) {
                        frame.stack = atMatcher.group(1);
                        // The first Java frame, or the first native frame matched with a library,
                        // becomes the thread's stackKey; lines matching no library pattern never
                        // set it.
                        if (threadStack.stackKey == null) {
                            threadStack.stackKey = frame.stack;
                        }
                    } else {
                        Matcher frameMatcher = NATIVE_FRAME_PATTERN.matcher(line);
                        if (frameMatcher.find()) {
                            // The pc is read as base 16, so 0001a2b3 becomes 107187.
                            frame.pc = SafeLongParser.parseLongRadix(frameMatcher.group(1), 16);
                            // Group 0 is the matched text from "#" onward, so anything before the
                            // frame number is dropped.
                            frame.stack = frameMatcher.group(0);
                            currentFrameLine = frameMatcher.group(3);
                            String soUuid = "";
                            // Outside v2 the UUID comes from the precomputed map by library name
                            // and may be null, which is normalized below.
                            if (!crashv2Enabled) {
                                soUuid = (String) NullSafeOps.safeMapGet(soUuidMap, currentFrameLine);
                            } else if (!TextUtils.isEmpty(currentFrameLine)) {
                                // A BuildId printed on the frame line takes precedence over any
                                // lookup.
                                Matcher buildIdMatcher = BUILD_ID_PATTERN.matcher(line);
                                if (buildIdMatcher.find()) {
                                    soUuid = SoUuidUtil.truncateSoUuid(buildIdMatcher.group(1));
                                }
                                if (TextUtils.isEmpty(soUuid)) {
                                    // Without a BuildId, live traces resolve the UUID from the
                                    // library name, while cached traces match it against the APK
                                    // map using the library name from the path pattern.
                                    if (!isCache) {
                                        soUuid = SoUuidUtil.getSoUuid(currentFrameLine);
                                    } else {
                                        Matcher fullPathMatcher = NATIVE_FRAME_WITH_PATH_PATTERN.matcher(line);
                                        if (fullPathMatcher.find()) {
                                            soUuid = SoUuidUtil.resolveSoUuid(currentFrameLine,
                                                    fullPathMatcher.group(3), null, apkSoUuidMap);
                                        }
                                    }
                                }
                            }
                            // Frames always carry a non-null UUID, using an empty string when
                            // nothing was found.
                            frame.soUuid = soUuid != null ? soUuid : "";
                            if (threadStack.stackKey == null) {
                                threadStack.stackKey = frame.stack;
                            }
                        } else {
                            // Lines with a pc but no library keep the text from "#" on; any other
                            // line is stored whole.
                            Matcher simpleNativeMatcher = NATIVE_FRAME_SIMPLE_PATTERN.matcher(line);
                            if (simpleNativeMatcher.find()) {
                                frame.stack = simpleNativeMatcher.group(0);
                            } else {
                                frame.stack = line;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.error(TAG, "parseThreadStackInfoFromTraceContent error:", e);
        } finally {
            // The reader is closed on every path, including early returns and exceptions.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log2.error(TAG, "buffer close error", e);
                }
            }
        }
        return threads;
    }

    /**
     * Reports a trace outcome code plus the collected status markers to the listener, logging
     * instead of throwing if the listener fails.
     */
    private static void finishParseTrace(String traceFilePath, String errorCode, boolean success, String convertInfo) {
        try {
            CrashEventListener observer = CrashPlugin.getInstance().getStats();
            if (observer != null) {
                observer.onFinishParseTrace(traceFilePath, errorCode, success, convertInfo);
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "finishParseTrace callback error:", e);
        }
    }

    /**
     * Reports the extra file outcome together with the isWait flag computed before reading it.
     */
    private static void finishParseAnrExtraFile(String anrExtraFilePath, String errorCode, boolean success,
                                                boolean isWait) {
        try {
            CrashEventListener observer = CrashPlugin.getInstance().getStats();
            if (observer != null) {
                observer.onFinishParseAnrExtraFile(anrExtraFilePath, errorCode, success, isWait);
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "finishParseAnrExtraFile callback error:", e);
        }
    }

    /**
     * For live traces with a known happen time, first calls the wait helper with that time and 5
     * before reading. Returns null when the file is missing, empty or fails to parse with an
     * exception, returns an empty map when the JSON yields nothing, and reports exactly one
     * outcome code in each case.
     */
    private static Map<String, String> getTraceExtraFileContent(String traceFilePath, Map<String, String> originInfoMap,
                                                                boolean isCache) {
        Map<String, String> extraInfoMap = null;
        boolean isWait = false;
        String anrExtraFilePath = "";
        try {
            if (!isCache) {
                long happenTime = SafeLongParser.parseLongOrDefault(
                        (String) NullSafeOps.safeMapGet(originInfoMap, "happen_time_ms"), -1L);
                if (happenTime != -1L) {
                    // isWait stores the negation of the wait result and is only passed on to the
                    // listener.
                    isWait = !TelleVikObserver.waitWriteTraceExtraInfo(happenTime, 5L);
                }
            }
            anrExtraFilePath = TraceExtraPathHelper.toTraceExtraNameFromTrace(traceFilePath);
            File extraFile = new File(anrExtraFilePath);
            if (!extraFile.exists()) {
                Log2.verbose(TAG, "getTraceExtraFileContent file not exist.");
                finishParseAnrExtraFile(anrExtraFilePath, "extra_file_not_exist", false, isWait);
                return null;
            }
            String extraFileContent = FileUtils.readFileAsString(extraFile.getAbsolutePath());
            if (TextUtils.isEmpty(extraFileContent)) {
                Log2.verbose(TAG, "getTraceExtraFileContent file content empty.");
                finishParseAnrExtraFile(anrExtraFilePath, "extra_file_content_empty", false, isWait);
                return null;
            }
            // The JSON is read as a raw Map; callers cast its values to String when reading them.
            extraInfoMap = JsonFormatUtils.json2Map(extraFileContent, TypeToken.get(Map.class));
            if (extraInfoMap == null || extraInfoMap.isEmpty()) {
                Log2.verbose(TAG, "getTraceExtraFileContent parse result empty.");
                finishParseAnrExtraFile(anrExtraFilePath, "extra_file_parse_empty", false, isWait);
                // An empty result is returned as the map itself, not null, after its outcome is
                // reported.
                return extraInfoMap;
            }
            finishParseAnrExtraFile(anrExtraFilePath, "extra_file_parse_success", true, isWait);
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "getTraceExtraFileContent error:", e);
            finishParseAnrExtraFile(anrExtraFilePath, "extra_file_parse_error", false, isWait);
        }
        return extraInfoMap;
    }

    /**
     * Deletes in order; an exception stops the remaining deletions and is only logged.
     */
    private static void deleteFiles(File[] files) {
        if (files == null) {
            return;
        }
        try {
            for (File file : files) {
                FileUtils.deleteFile(file);
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "deleteFiles error:", e);
        }
    }

    /**
     * Builds an AnrInfo from the parsed trace map and the extra map, filling gaps with fallbacks.
     * strBuilder collects "#" markers for each fallback or gap; they are reported through
     * finishParseTrace and stored as anr_parse_status. Returns null when the trace text is empty,
     * no thread was parsed or index 0 is not the main thread. AnrCauseParseHelper is reset after
     * use and again on exception.
     */
    private static AnrInfo parseAnrInfo(File traceFile, Map<String, String> originInfoMap,
                                        Map<String, String> extraInfoMap, boolean isCache) {
        StringBuilder strBuilder = new StringBuilder();
        try {
            String anrOriginTrace = (String) NullSafeOps.safeMapGet(originInfoMap, "origin_trace_content");
            if (TextUtils.isEmpty(anrOriginTrace)) {
                Log2.debug(TAG, "parseAnrInfo originTraceContent is null.");
                finishParseTrace(traceFile.getAbsolutePath(), "trace_content_empty", false, strBuilder.toString());
                return null;
            }
            if (extraInfoMap == null) {
                extraInfoMap = new HashMap<>();
            }
            // The trace file's MD5 is later set as the process name, which the upload step
            // receives.
            String traceFileMd5 = FileUtils.getFileMd5(traceFile);
            String version = "", cpuInfo = "", networkState = "";
            String appVersionStr = (String) NullSafeOps.safeMapGet(originInfoMap, "happen_app_version");
            if (!TextUtils.isEmpty(appVersionStr)) {
                // The value must have exactly three "#" parts: "x#y#z" gives version x,
                // networkState y and cpuInfo z, while "x#y" leaves all three empty.
                String[] versionArr = appVersionStr.split("#");
                if (versionArr.length == 3) {
                    version = versionArr[0];
                    networkState = versionArr[1];
                    cpuInfo = versionArr[2];
                }
            }
            ApmConfig config = PapmContext.getInstance().getConfig();
            // Only live traces fall back to the current config, since a cached trace may come from
            // another app run.
            if (config != null && !isCache) {
                if (TextUtils.isEmpty(version) || TextUtils.isEmpty(networkState) || TextUtils.isEmpty(cpuInfo)) {
                    version = config.getVersion();
                    networkState = config.getChannelId();
                    cpuInfo = config.getVersionNoDots();
                }
            }
            // If any part is still empty, all three get fixed fallback values and #versionError is
            // recorded.
            if (TextUtils.isEmpty(version) || TextUtils.isEmpty(networkState) || TextUtils.isEmpty(cpuInfo)) {
                version = "99.99.99";
                networkState = "9999999999999";
                cpuInfo = "999999";
                strBuilder.append("#versionError");
            }
            long happenTime = SafeLongParser.parseLongOrDefault(
                    (String) NullSafeOps.safeMapGet(originInfoMap, "happen_time_ms"), -1L);
            // -1 means the time was missing or unparsable and gets a marker; 0 or negative values
            // are replaced below without one.
            if (happenTime == -1) {
                strBuilder.append("#happenTimeError");
            }
            if (happenTime <= 0) {
                happenTime = 9999999999999L;
            }
            String pidStr = (String) NullSafeOps.safeMapGet(originInfoMap, "happen_pid");
            int pid = SafeIntParser.parseIntOrDefault(pidStr, -1);
            // Live traces use this process's pid; cached ones keep the trace pid, which is -1 when
            // absent.
            pid = isCache ? pid : android.os.Process.myPid();
            if (pid == -1) {
                strBuilder.append("#pidError");
            }
            // Passes true so every trace line is logged at debug level while parsing.
            List<CatonItem> threads = parseThreadStacks(anrOriginTrace, true, isCache, networkState, cpuInfo);
            if (threads.isEmpty()) {
                strBuilder.append("#threadStackEmpty");
                finishParseTrace(traceFile.getName(), "trace_stack_error", false, strBuilder.toString());
                return null;
            }
            // parseThreadStacks puts the main thread first, so a non-main thread at index 0 means
            // none was found.
            CatonItem mainThreadStackInfo = threads.get(0);
            if (!mainThreadStackInfo.isMainThread()) {
                strBuilder.append("#notFindMainThread");
                finishParseTrace(traceFile.getName(), "trace_stack_error", false, strBuilder.toString());
                return null;
            }
            String reasonAndCpuUsage = (String) NullSafeOps.safeMapGet(originInfoMap, "reason_and_cpu_usage");
            reasonAndCpuUsage = TextUtils.isEmpty(reasonAndCpuUsage) ? "" : reasonAndCpuUsage.trim();
            if (TextUtils.isEmpty(reasonAndCpuUsage)) {
                strBuilder.append("#notFindReasonAndCpuUsage");
            }
            // Prefers the extra map and may fall back to the origin map; see getCoreCustomDataMap.
            Map<String, String> coreCustomDataMap = getCoreCustomDataMap(originInfoMap, extraInfoMap);
            if (coreCustomDataMap == null) {
                coreCustomDataMap = new HashMap<>();
            }
            if (coreCustomDataMap.isEmpty()) {
                strBuilder.append("#notGetCoreCustomData");
            }
            String msgLogData = (String) NullSafeOps.safeMapGet(coreCustomDataMap, "msgLogData");
            // The message log must reach the cause helper before parseAnrCause runs.
            AnrCauseParseHelper.getInstance().setMsgLog(msgLogData);
            StorageHelper storageHelper = CrashPlugin.getInstance().getConfig().getReportConfig();
            if (coreCustomDataMap.isEmpty() && storageHelper != null) {
                storageHelper.putRecord("custom_data_empty", null);
            }
            // When formatKey returns text, the raw message log is cleared so the formatted text
            // replaces it in both the log section and the extra info.
            String formatMsgLogData = storageHelper != null ? storageHelper.formatKey(msgLogData, happenTime) : null;
            if (!TextUtils.isEmpty(formatMsgLogData)) {
                msgLogData = "";
            }
            String isDumpStack = (String) NullSafeOps.safeMapGet(coreCustomDataMap, "isDumpStack");
            String pendingMsg = (String) NullSafeOps.safeMapGet(coreCustomDataMap, "msgInQueue");
            if (!TextUtils.isEmpty(pendingMsg)) {
                AnrCauseParseHelper.getInstance().setPendingMessages(pendingMsg.split("\n"));
            }
            String frozenCatonLog = (String) NullSafeOps.safeMapGet(coreCustomDataMap, "frozenLogData");
            String liveTimeStr = (String) NullSafeOps.safeMapGet(coreCustomDataMap, "liveTime");
            liveTimeStr = liveTimeStr == null ? "" : liveTimeStr.trim();
            long liveTime = !TextUtils.isEmpty(liveTimeStr) ?
                    SafeLongParser.parseLongOrDefault(liveTimeStr, -1L) : -1L;
            // liveTime comes from the liveTime field first; a missing, unparsable or negative
            // value triggers the fallback below.
            if (liveTime < 0) {
                // process_start_time_ms is parsed as a decimal number. liveTime falls back to
                // happenTime minus the start time only when both are real, for example 1000500 -
                // 1000000 = 500. Otherwise the sentinel is used.
                long processUsageTime = SafeLongParser.parseLongOrDefault(
                        (String) NullSafeOps.safeMapGet(originInfoMap, "process_start_time_ms"), -1L);
                if (happenTime != 9999999999999L && processUsageTime > 0) {
                    liveTime = happenTime - processUsageTime;
                }
                // A start time later than the happen time still gives a negative result, e.g.
                // 1000000 - 1000500 = -500, so the fallback value and #notGetLiveTime apply.
                if (liveTime < 0) {
                    strBuilder.append("#notGetLiveTime");
                    liveTime = 9999999999999L;
                }
            }
            String basicDataStr = (String) NullSafeOps.safeMapGet(coreCustomDataMap, "basicData");
            // basicData holds a nested JSON object stored as a string.
            Map<String, String> basicDataMap = !TextUtils.isEmpty(basicDataStr) ?
                    JsonFormatUtils.json2Map(basicDataStr, TypeToken.get(Map.class)) : null;
            if (basicDataMap == null) {
                basicDataMap = new HashMap<>();
            }
            if (basicDataMap.isEmpty()) {
                strBuilder.append("#notGetBasicData");
            }
            String uid = (String) NullSafeOps.safeMapGet(basicDataMap, "uid");
            // The config user id is used when basicData has no uid.
            uid = TextUtils.isEmpty(uid) ? config.getUserId() : uid.trim();
            boolean foreground = false;
            String foregroundStr = (String) NullSafeOps.safeMapGet(basicDataMap, "foreground");
            foregroundStr = TextUtils.isEmpty(foregroundStr) ? "" : foregroundStr.trim();
            if (TextUtils.isEmpty(foregroundStr)) {
                strBuilder.append("#notGetForeground");
            }
            // Only the exact string "1" means foreground; empty or any other value means
            // background.
            foreground = "1".equals(foregroundStr);
            String memoryInfo = (String) NullSafeOps.safeMapGet(basicDataMap, "memoryInfo");
            memoryInfo = TextUtils.isEmpty(memoryInfo) ? "" : memoryInfo.trim();
            String sdCardInfo = (String) NullSafeOps.safeMapGet(basicDataMap, "dataStorageSize");
            sdCardInfo = TextUtils.isEmpty(sdCardInfo) ? "" : sdCardInfo;
            String currentPageInfo = (String) NullSafeOps.safeMapGet(basicDataMap, "pageLog");
            currentPageInfo = TextUtils.isEmpty(currentPageInfo) ? "" : currentPageInfo;
            Map<String, String> commonExtraInfo = JsonFormatUtils.json2Map(
                    (String) NullSafeOps.safeMapGet(coreCustomDataMap, "papm_common_other_data"),
                    TypeToken.get(Map.class));
            String activityName = (String) NullSafeOps.safeMapGet(extraInfoMap, "allThreadNameAndPriority");
            String methodTraceInfo = (String) NullSafeOps.safeMapGet(extraInfoMap, "methodTraceData");
            String gcInfo = (String) NullSafeOps.safeMapGet(extraInfoMap, "gcInfo");
            Map<String, String> extraMap = JsonFormatUtils.json2Map(
                    (String) NullSafeOps.safeMapGet(extraInfoMap, "extraData"),
                    TypeToken.get(Map.class));
            Map<String, String> businessExtraDataMap = JsonFormatUtils.json2Map(
                    (String) NullSafeOps.safeMapGet(extraInfoMap, "businessData"),
                    TypeToken.get(Map.class));
            // Later putAll and put calls overwrite earlier keys: common data, then extraData, then
            // businessData, then cached page info, method trace, exit info, message log and GC
            // info.
            Map<String, String> allExtraInfo = new HashMap<>();
            allExtraInfo.putAll((commonExtraInfo == null ? new HashMap<>() : commonExtraInfo));
            if (extraMap != null) {
                allExtraInfo.putAll(extraMap);
            }
            if (businessExtraDataMap != null) {
                allExtraInfo.putAll(businessExtraDataMap);
            }
            // Cached traces without a lastPageUrl take the page info recorded for their pid; its
            // foreground value is used only when basicData had none.
            if (isCache && !allExtraInfo.containsKey("lastPageUrl") && pid > 0) {
                Map<String, String> pageInfoByPid = AnrTimeRecorder.getCachedPageInfo(
                        pidStr == null ? "" : pidStr);
                if (pageInfoByPid != null) {
                    if (TextUtils.isEmpty(foregroundStr)) {
                        foreground = "1".equals(NullSafeOps.safeMapGet(pageInfoByPid, "foreground"));
                        strBuilder.append("#ForgroundFromLastRecord");
                    }
                    allExtraInfo.putAll(pageInfoByPid);
                }
                Log2.debug(TAG, "parseAnrInfo pageInfo is: " + pageInfoByPid);
            }
            if (!TextUtils.isEmpty(methodTraceInfo)) {
                allExtraInfo.put("methodTraceData", methodTraceInfo);
            }
            // Exit info is looked up once here for cached ANR-enabled traces and reused by the
            // foreground rectification below.
            boolean enableExitInfoCache =
                    isCache && CrashPlugin.getInstance().getConfig().isAnrEnabled() && pid > 0;
            ApplicationExitInfo exitInfo = null;
            if (enableExitInfoCache) {
                exitInfo = ProcessExitMonitor.instance().getApplicationExitInfo(pid);
                Map<String, String> cacheExitInfo =
                        ProcessExitMonitor.instance().getCacheProcessExitInfo(exitInfo);
                if (cacheExitInfo != null) {
                    allExtraInfo.putAll(cacheExitInfo);
                }
            }
            if (!TextUtils.isEmpty(formatMsgLogData)) {
                allExtraInfo.put("msgLogData", formatMsgLogData);
                allExtraInfo.put("isDumpStack", isDumpStack);
            }
            if (!TextUtils.isEmpty(gcInfo)) {
                allExtraInfo.put("gcInfo", gcInfo);
            }
            // The helper is a shared singleton: its inputs are set, the cause is parsed, the main
            // stack is rewritten from that cause, and then it is reset so the next parse starts
            // empty.
            AnrCauseParseHelper.getInstance().setThreadStacks(threads);
            AnrCauseParseHelper.getInstance().setAnrTime(happenTime);
            AnrCauseParseHelper.getInstance().setForeground(foreground);
            AnrCause anrCause = AnrCauseParseHelper.getInstance().parseAnrCause();
            String mainThreadStack = AnrCauseParseHelper.getInstance().replaceMainThreadStack(anrCause, threads);
            AnrCauseParseHelper.getInstance().reset();
            String logcatInfo = (String) NullSafeOps.safeMapGet(extraInfoMap, "extra_logcat");
            String launchActivityInfo =
                    (String) NullSafeOps.safeMapGet(extraInfoMap, "previousComponent");
            String launchTimeCostInfo =
                    (String) NullSafeOps.safeMapGet(extraInfoMap, "launchTimeCost");
            // Each prepend goes in front of the previous text, so the final order is looper
            // record, launch cost, history messages, recent component, frozen log, pending
            // messages and then the logcat text.
            logcatInfo = logcatInfo == null ? "" : logcatInfo;
            if (!TextUtils.isEmpty(pendingMsg)) {
                logcatInfo = "pending msg in main thread:\n" + pendingMsg + logcatInfo;
            }
            if (!TextUtils.isEmpty(frozenCatonLog)) {
                logcatInfo = "process may frozen:\n" + frozenCatonLog + logcatInfo;
            }
            if (!TextUtils.isEmpty(launchActivityInfo)) {
                logcatInfo = "recent component:\n" + launchActivityInfo + logcatInfo;
            }
            if (!TextUtils.isEmpty(msgLogData)) {
                logcatInfo = "history msg in main thread:\n" + msgLogData + logcatInfo;
            }
            if (!TextUtils.isEmpty(launchTimeCostInfo)) {
                logcatInfo = "time cost in launch:\n" + launchTimeCostInfo + logcatInfo;
            }
            if (!TextUtils.isEmpty(formatMsgLogData)) {
                logcatInfo = "looper monitor origin record:\n" + formatMsgLogData + "\n" + logcatInfo;
            }
            // The cause text is followed by the log sections and the filtered raw trace, then cut
            // to 80 * 1024 = 81920 characters.
            String threadStack = AnrUploader.buildCauseText(anrCause, mainThreadStack,
                    logcatInfo + CatonItemBuilder.filterUsableThreads(anrOriginTrace));
            if (threadStack.length() > 80 * 1024) {
                threadStack = threadStack.substring(0, 80 * 1024);
            }
            // For cached traces the recorded foreground flag is checked against the exit info;
            // both values are stored as e.g. "raw:true rectified:false", and a change is recorded,
            // reported to the config and applied.
            if (isCache && CrashPlugin.getInstance().getConfig().isRectifyForegroundEnabled() && pid > 0) {
                if (exitInfo == null) {
                    exitInfo = ProcessExitMonitor.instance()
                                       .getApplicationExitInfo(SafeIntParser.parseInt(pidStr));
                }
                boolean rectifyForeground = AnrUploader.rectifyForeground(foreground, exitInfo, happenTime);
                allExtraInfo.put("rectify_is_foreground", "raw:" + foreground + " rectified:" + rectifyForeground);
                if (foreground != rectifyForeground) {
                    strBuilder.append("#rectifyForeGround");
                    CrashPlugin.getInstance().getConfig().onForegroundRectified(foreground, rectifyForeground);
                    foreground = rectifyForeground;
                }
            }
            // Stored last so the status includes every marker added above.
            allExtraInfo.put("anr_parse_status", strBuilder.toString());
            MapSanitizer.appendUdMap(allExtraInfo);
            // Values go to the setters as shown: the trace MD5 as process name, "ANR" as app
            // version, version as OS version and uid as front time.
            AnrInfo anrInfo =
                    AnrInfo.Builder.create().setUsageDuration(liveTime).setHappenTime(happenTime).setProcessName(
                            traceFileMd5).setAppVersion("ANR").setOsVersion(version).setCpuInfo(cpuInfo).setNetworkState(
                            networkState).setForeground(foreground).setFrontTime(uid).setThreadStack(
                            threadStack).setThreads(threads).setReasonAndCpuUsage(reasonAndCpuUsage).setPageUrl(
                            currentPageInfo).setMemoryInfo(memoryInfo).setDataStorageSize(sdCardInfo).setActivityName(
                            activityName).setExtraInfo(allExtraInfo).setPid(pid).build();
            // Success is reported together with any fallback markers gathered on the way.
            finishParseTrace(traceFile.getName(), "trace_parse_success", true, strBuilder.toString());
            return anrInfo;
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "parse anr info error!", e);
            // On exception the markers so far plus #parseException are reported, and the helper is
            // reset so partly set state does not carry into the next parse.
            finishParseTrace(traceFile.getName(), "trace_parse_error", false, strBuilder.append("#parseException")
                                                                                      .toString());
            AnrCauseParseHelper.getInstance().reset();
        }
        return null;
    }

    /**
     * Returns the extra map when it has entries. Otherwise returns the origin map only when it has
     * a basicData key and the config region flag is true; in all other cases returns the extra map
     * as given, null or empty, which parseAnrInfo turns into an empty map.
     */
    private static Map<String, String> getCoreCustomDataMap(Map<String, String> originInfoDataMap,
                                                            Map<String, String> extraInfoDataMap) {
        if (extraInfoDataMap != null && NullSafeOps.safeMapSize(extraInfoDataMap) > 0) {
            return extraInfoDataMap;
        }
        try {
            boolean hasBasicData =
                    originInfoDataMap != null && originInfoDataMap.containsKey("basicData");
            boolean coreRegionEnabled = CrashPlugin.getInstance().getConfig().getRegion();
            if (hasBasicData && coreRegionEnabled) {
                return originInfoDataMap;
            }
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "getCoreCustomDataMap error!", e);
        }
        return extraInfoDataMap;
    }
}
