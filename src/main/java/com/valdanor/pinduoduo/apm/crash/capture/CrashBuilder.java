/*
 * Turns Java and native crashes into JSON crash reports, writes them to disk and hands them to
 * upload. Native input, either a tombstone path or raw text, is parsed by TraceTextUtils into a
 * key/value map. buildNativeCrashBean and buildThreadStacks turn that map into an ExceptionBean
 * with per-thread frame arrays, while Java crashes go through buildJavaCrashExceptionBean and
 * buildExceptionBeanWithThreads. Both paths then call buildCrashInfoJson, saveCrashInfoToFile and
 * recordLatestCrash, notify listeners and may start CrashReportIntentService.
 * checkCachedCrashFiles and checkCachedNativeCrashTombstones later replay the files left on disk.
 */
package com.valdanor.pinduoduo.apm.crash.capture;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.anr.AnrUploader;
import com.valdanor.pinduoduo.apm.crash.callback.CrashReportCallback;
import com.valdanor.pinduoduo.apm.crash.callback.CrashEventListener;
import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ActionCallback;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.api.ExceptionExtrasProvider;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.upload.HttpUploader;
import com.valdanor.pinduoduo.apm.common.protocol.AppInfoBuilder;
import com.valdanor.pinduoduo.apm.common.protocol.CrashContentBuilder;
import com.valdanor.pinduoduo.apm.common.protocol.CrashInfoBuilder;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfoBuilder;
import com.valdanor.pinduoduo.apm.common.protocol.FrameJsonBuilder;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.protocol.StackFrame;
import com.valdanor.pinduoduo.apm.common.protocol.ThreadBaseBuilder;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.common.utils.MapSanitizer;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.SoUuidUtil;
import com.valdanor.pinduoduo.apm.common.utils.StackTraceUtils;
import com.valdanor.pinduoduo.apm.crash.data.CrashIntent;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.processexit.ProcessExitMonitor;
import com.valdanor.pinduoduo.apm.crash.report.BuddyReportHelper;
import com.valdanor.pinduoduo.apm.crash.report.CrashFiles;
import com.valdanor.pinduoduo.apm.crash.report.CrashUploadLimiter;
import com.valdanor.pinduoduo.apm.crash.report.SoMd5Helper;
import com.valdanor.pinduoduo.apm.crash.service.CrashReportIntentService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tellevik.TraceTextUtils;

public class CrashBuilder {
    /**
     * Read once when the class loads. listTombstoneFiles scans this directory, and
     * onNativeCrashHappened moves kept tombstones back into it under a new name.
     */
    private static String tombstoneDir = CrashFiles.tombstoneDir();
    /**
     * Parses a thread header line such as "pid: 123, tid: 456, name: RenderThread >>> com.example
     * <<<". Group 1 is the pid, group 2 the tid ("456"), group 3 the thread name ("RenderThread")
     * and group 4 the process name. Because group 3 is greedy and is followed by \s+, extra spaces
     * before ">>>" except the last one stay in the thread name.
     */
    private static Pattern tombstoneHeaderPattern = Pattern.compile("^pid:\\s(.*),\\stid:\\s(.*),\\sname:\\s(.*)\\s+>>>\\s(.*)\\s<<<$");
    /**
     * Parses one backtrace frame such as "#00 pc 0001a2b4  /data/app/x/lib/arm64/libfoo.so
     * (f+12)". Group 1 is the pc text "0001a2b4" and group 2 is everything from the path on. Group
     * 3 is the directory part up to its last slash ("/data/app/x/lib/arm64/"), or empty for a bare
     * name. Group 4 is the .so file name "libfoo.so".
     */
    private static Pattern backtraceLinePattern = Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+((|.*/)([^/]+\\.so).*)");

    /**
     * Both native paths call this, so a crash record always has a time. When "Crash time" is
     * missing or cannot be parsed to a positive value, the plugin's elapsed time is used instead.
     */
    private static long parseCrashTime(Map<String, String> crashMap) {
        long crashTimeMilliseconds = CommonUtil.parseDateTimeToMillis((String) NullSafeOps.safeMapGet(crashMap, "Crash time"));
        if (crashTimeMilliseconds <= 0) {
            crashTimeMilliseconds = CrashPlugin.getElapsedTime();
        }
        return crashTimeMilliseconds;
    }

    /**
     * The first argument is the crash id that onNativeCrashHappened derives with MD5, not a file
     * path, and it becomes the bean id. The method returns null when the plugin has no config or
     * when any step throws. The map must contain "App version": without it the trim below throws
     * and the outer catch returns null. Live crashes (fromTombstone false) also read current
     * device state: memory, storage and open file descriptors.
     */
    private static ExceptionBean buildNativeCrashBean(String tombstonePath, Map<String, String> crashMap, boolean fromTombstone, long crashTimeMilliseconds) {
        try {
            PluginCallback pluginCallback = CrashPlugin.getInstance().getConfig();
            if (pluginCallback == null) {
                Log2.verbose("Papm.Crash.Processor", "please init CrashPlugin.");
                return null;
            }

            String backTrace = (String) NullSafeOps.safeMapGet(crashMap, "backtrace");
            String crashTName = (String) NullSafeOps.safeMapGet(crashMap, "tname");
            String crashTid = (String) NullSafeOps.safeMapGet(crashMap, "tid");
            String signal = (String) NullSafeOps.safeMapGet(crashMap, "signal");
            String code = (String) NullSafeOps.safeMapGet(crashMap, "code");
            String crash_pname = (String) NullSafeOps.safeMapGet(crashMap, "pname");
            String javaStack = (String) NullSafeOps.safeMapGet(crashMap, "java stacktrace");
            String logcat = (String) NullSafeOps.safeMapGet(crashMap, "logcat");
            String pid = (String) NullSafeOps.safeMapGet(crashMap, "pid");

            String startTime = (String) NullSafeOps.safeMapGet(crashMap, "Start time");
            String liveTimeStr = (String) NullSafeOps.safeMapGet(crashMap, "liveTime");
            String buildId = (String) NullSafeOps.safeMapGet(crashMap, "build id");
            // Live time has two sources. An explicit "liveTime" value in milliseconds wins.
            // Otherwise it is crash time minus start time, e.g. crash 1,000,500,000 and start
            // 1,000,200,000 give 300000 ms, which is stored as 300 s further down.
            long liveTimeMs = 0L;
            liveTimeStr = liveTimeStr == null ? "" : liveTimeStr.trim();
            if (!TextUtils.isEmpty(liveTimeStr)) {
                liveTimeMs = SafeLongParser.parseLong(liveTimeStr);
            } else {
                long startTimeMs = CommonUtil.parseDateTimeToMillis(startTime);
                if (startTimeMs <= 0) {
                    startTimeMs = CrashPlugin.getElapsedTime();
                }
                // If "Start time" is missing, the fallback start is the current elapsed time, so
                // the difference can be near zero or negative instead of the real lifetime.
                liveTimeMs = crashTimeMilliseconds - startTimeMs;
            }

            // Maps are merged in order: common other data, then extraData, then businessData. A
            // key present in several of them keeps the businessData value. Keys added later in
            // this method (soBuildId, soMd5, custom headers, process-exit info, isCache, fdList)
            // override all three.
            Map<String, String> extraInfo = new HashMap();
            Map otherDataMap = JsonFormatUtils.<Map>json2Map((String) NullSafeOps.safeMapGet(crashMap, "papm_common_other_data"), com.google.gson.reflect.TypeToken.get(Map.class));
            Map extraDataMap = JsonFormatUtils.<Map>json2Map((String) NullSafeOps.safeMapGet(crashMap, "extraData"), com.google.gson.reflect.TypeToken.get(Map.class));
            Map businessDataMap = JsonFormatUtils.<Map>json2Map((String) NullSafeOps.safeMapGet(crashMap, "businessData"), com.google.gson.reflect.TypeToken.get(Map.class));
            if (otherDataMap != null) {
                extraInfo.putAll(otherDataMap);
            }
            if (extraDataMap != null) {
                extraInfo.putAll(extraDataMap);
            }
            if (businessDataMap != null) {
                extraInfo.putAll(businessDataMap);
            }
            if (!TextUtils.isEmpty(buildId)) {
                extraInfo.put("soBuildId", buildId);
            }
            // The MD5 list of the .so files named in the backtrace is only computed and attached
            // when logging is enabled in the plugin config.
            if (pluginCallback.isLogEnabled()) {
                extraInfo.put("soMd5", JsonFormatUtils.toJson(SoMd5Helper.backtraceSoMd5s(backTrace)));
            }

            // Only replayed tombstones get the current custom headers and the cached process-exit
            // info. That info is looked up by the pid recorded in the tombstone, and only when
            // background reporting is enabled.
            if (fromTombstone) {
                Map<String, String> customHeaders = PapmContext.getInstance().getConfig().getCustomHeaders();
                if (customHeaders != null && !customHeaders.isEmpty()) {
                    extraInfo.putAll(customHeaders);
                }

                if (CrashPlugin.getInstance().getConfig().isBackgroundReportEnabled()) {
                    Map<String, String> processExitInfo = ProcessExitMonitor.instance().getCacheProcessExitInfo(SafeIntParser.parseInt(pid));
                    if (processExitInfo != null) {
                        extraInfo.putAll(processExitInfo);
                    }
                }
            }

            // An absent or unparseable basicData becomes an empty map, so the lookups below see
            // missing keys instead of a null map.
            Map<String, String> basicData = JsonFormatUtils.<Map>json2Map((String) NullSafeOps.safeMapGet(crashMap, "basicData"), com.google.gson.reflect.TypeToken.get(Map.class));
            if (basicData == null) {
                basicData = new HashMap();
            }
            // "App version" is either "name#internalNo#detailVersionCode" or a plain name. For
            // example "6.1.0#123#610" yields name "6.1.0", internal number "123" and detail code
            // "610".
            String appVersionNameDetail = ((String) NullSafeOps.safeMapGet(crashMap, "App version")).trim();
            String[] split = appVersionNameDetail.split("#");
            String appVersionName = split[0];
            String oldInternalNo = null;
            String oldDetailVersionCode = null;
            if (split.length == 3) {
                oldInternalNo = split[1];
                oldDetailVersionCode = split[2];
            } else {
                oldDetailVersionCode = (String) NullSafeOps.safeMapGet(basicData, "detailVersionCode");
                oldInternalNo = (String) NullSafeOps.safeMapGet(basicData, "internalNo");
                if (TextUtils.isEmpty(oldDetailVersionCode)) {
                    oldDetailVersionCode = PapmContext.getInstance().getConfig().getVersionNoDots();
                }

                if (TextUtils.isEmpty(oldInternalNo)) {
                    oldInternalNo = ProtocolConfig.getInstance().getInternalNo();
                }

                // Only in this fallback branch is an empty or "unknown" name replaced. A
                // three-part value is used exactly as written.
                if (TextUtils.isEmpty(appVersionName) || "unknown".equals(appVersionName)) {
                    appVersionName = PapmContext.getInstance().getConfig().getVersion();
                }
            }
            String crashUserId = (String) NullSafeOps.safeMapGet(basicData, "uid");
            // The user id recorded at crash time wins, trimmed. Only an empty one falls back to
            // the current config's user id.
            String userId = TextUtils.isEmpty(crashUserId) ? PapmContext.getInstance().getConfig().getUserId() : crashUserId.trim();
            String crashPageLog = (String) NullSafeOps.safeMapGet(basicData, "pageLog");
            String pageLogMaxString = TextUtils.isEmpty(crashPageLog) ? "" : crashPageLog.trim();
            // A page log longer than 204800 characters is dropped entirely rather than cut, so an
            // oversized log never reaches the report.
            if (pageLogMaxString != null && pageLogMaxString.length() > 204800) {
                pageLogMaxString = "";
            }
            // Tells the receiving side whether this report came from a replayed tombstone ("true")
            // or a live crash ("false").
            extraInfo.put("isCache", String.valueOf(fromTombstone));

            String abortMessage = (String) NullSafeOps.safeMapGet(crashMap, "Abort message");
            if (TextUtils.isEmpty(abortMessage)) {
                abortMessage = "";
            }

            // The open file-descriptor list is attached only for a live crash while native crash
            // handling is enabled. In addition, either the abort message must pass
            // isProcessWhitelisted or the backtrace must contain the fortified __FD_SET_chk frame.
            boolean shouldFetchFdList = !fromTombstone && CrashPlugin.getInstance().getConfig().isNativeCrashEnabled()
                    && (CrashPlugin.getInstance().getConfig().isProcessWhitelisted(abortMessage) || hasFdSetCheck(backTrace));
            if (shouldFetchFdList) {
                extraInfo.put("fdList", CommonUtil.getOpenFdList());
            }

            // Runs after every other key has been put into extraInfo, so it works on the final
            // map.
            MapSanitizer.appendUdMap(extraInfo);

            String currentDetailVersionCode = PapmContext.getInstance().getConfig().getVersionNoDots();
            String currentInternalNo = ProtocolConfig.getInstance().getInternalNo();
            Log2.debug("Papm.Crash.Processor", "buildNativeCrash currentInternalNo: " + currentInternalNo + " oldInternalNo: " + oldInternalNo);
            Log2.debug("Papm.Crash.Processor", "buildNativeCrash currentDetailVersionCode: " + currentDetailVersionCode + " oldDetailVersionCode: " + oldDetailVersionCode);
            // A live crash whose recorded detail version differs from the running one is
            // relabelled with the running version. A replayed tombstone keeps its recorded
            // version, which buildThreadStacks then uses to load the matching .so id table.
            if (!(fromTombstone || oldDetailVersionCode.equals(currentDetailVersionCode))) {
                oldDetailVersionCode = currentDetailVersionCode;
            }

            // Thread stacks need the internal number and detail version resolved above, so this
            // call must stay after that resolution.
            JSONArray threadBases = buildThreadStacks(crashMap, fromTombstone, oldInternalNo, oldDetailVersionCode);

            String faultAddr = (String) NullSafeOps.safeMapGet(crashMap, "fault addr");
            // Missing parts become empty strings. For example, a signal of "11" with no code or
            // address gives "signal 11 , code , fault addr ".
            String exceptionName = String.format(
                    "signal %s , code %s, fault addr %s",
                    signal == null ? "" : signal,
                    code == null ? "" : code,
                    faultAddr == null ? "" : faultAddr);
            String memoryInfoPref = (String) NullSafeOps.safeMapGet(basicData, "memoryInfo");
            // Starts the memory section with the crash registers and the process memory text saved
            // in basicData. A maps section may be appended below.
            String memoryInfo = "Registers:\n"
                    + ((String) NullSafeOps.safeMapGet(crashMap, "registers")
                    + "Process Memory:\n"
                    + (TextUtils.isEmpty(memoryInfoPref) ? "" : memoryInfoPref)
                    + "\n");
            // When Java crash handling is enabled, the memory section gains a Maps part. Mapping
            // lines of this app's package that end in .so or .odex are gathered by MapsDump's
            // consumer, then MapsDump.matchRegions matches them against the backtrace lines.
            if (CrashPlugin.getInstance().getConfig().isJavaCrashEnabled()) {
                String finalPackageName = PapmContext.getInstance().getApplication().getPackageName();
                FileUtils.FilteredLineVisitor lineVisitor = new FileUtils.FilteredLineVisitor(new FileUtils.LineFilter() {
                    @Override
                    public boolean test(String s) {
                        if (s == null) {
                            return false;
                        }
                        return s.contains(finalPackageName) && (s.endsWith(".so") || s.endsWith(".odex"));
                    }
                }, new MapsDump.MapsLineConsumer());
                // A replay reads the maps file saved next to the crash when it exists. Otherwise
                // the current process's /proc/self/maps is read, which describes the running
                // process rather than the crashed one.
                File maps = MapsDump.getMapsFile(tombstonePath);
                if (fromTombstone && maps.exists()) {
                    FileUtils.forEachLine(maps.getAbsolutePath(), lineVisitor);
                } else {
                    FileUtils.forEachLine("/proc/self/maps", lineVisitor);
                }
                memoryInfo = memoryInfo + "Maps:\n" + MapsDump.matchRegions((HashMap) lineVisitor.getConsumer().getPayload(), backTrace.split("\n")) + "\n";
                // The saved maps file is deleted whether or not it was used, so it is read at most
                // once.
                FileUtils.deleteFile(maps);
            }

            // Only "1" (case-insensitive) counts as foreground. An empty or missing value means
            // background.
            String appForegroundStr = (String) NullSafeOps.safeMapGet(basicData, "foreground");
            String appForeground = TextUtils.isEmpty(appForegroundStr) ? "" : appForegroundStr.trim();
            boolean isForegroundValue = "1".equalsIgnoreCase(appForeground);

            // 获取所有的线程和线程优先级
            String allThreadNameAndPriority = (String) NullSafeOps.safeMapGet(crashMap, "allThreadNameAndPriority");
            JSONArray allThreadNameAndPriorityArr = null;
            try {
                // An empty value gives an empty array. Malformed JSON leaves the array null and
                // only logs the error.
                allThreadNameAndPriorityArr = TextUtils.isEmpty(allThreadNameAndPriority) ? new JSONArray() : new JSONArray(allThreadNameAndPriority);
            } catch (JSONException e) {
                Log2.error("Papm.Crash.Processor", "parseTombstone2ExceptionBean fail.", e);
            }
            Application application = PapmContext.getInstance().getApplication();
            // An empty tid becomes 0 rather than a parse attempt.
            int crashTidInt = TextUtils.isEmpty(crashTid) ? 0 : SafeIntParser.parseInt(crashTid);
            // Replays record 0 for memory and storage figures. Only a live crash reads current
            // device values, and the SD-card field is filled from the total data size.
            long memoryAvailableSize = fromTombstone ? 0 : DeviceUtil2.getAvailableMemory(application);
            long memoryTotalSize = fromTombstone ? 0 : DeviceUtil2.getTotalMemory(application);
            long availableInternalStorageSize = fromTombstone ? 0 : DeviceUtil2.getAvailableDataSize();
            long sdCardFreeSize = fromTombstone ? 0 : DeviceUtil2.getTotalDataSize();

            // The stack text is the native backtrace, followed by the JNI marker line and the Java
            // stack when a Java stack exists.
            final String CRASH_STACK = !TextUtils.isEmpty(javaStack) ? backTrace + "******* Java stack for JNI crash *******\n" + javaStack : backTrace;
            ExceptionBean exceptionBean = new ExceptionBean();
            exceptionBean.setId(tombstonePath);
            // Crash type 0 marks a native bean and buildExceptionBeanWithThreads uses 1 for Java.
            // startReportService checks for 1 when skipping DeadSystemException.
            exceptionBean.setCrashType(0);
            exceptionBean.setExceptionName(exceptionName);
            exceptionBean.setExceptionInfo(abortMessage);
            exceptionBean.setCrashStacks(CRASH_STACK);
            exceptionBean.setCrashProcessName(crash_pname);
            exceptionBean.setCrashThreadName(crashTName);
            exceptionBean.setCrashThreadId(crashTidInt);
            exceptionBean.setCrashTime(crashTimeMilliseconds);
            // Live time is stored in seconds, so 300000 ms becomes 300.
            exceptionBean.setLiveTime(liveTimeMs / 1000);
            exceptionBean.setAppStartByUser(PapmContext.getInstance().getConfig().isReportAllowed());
            exceptionBean.setChannel(PapmContext.getInstance().getConfig().getDeviceBrand());
            exceptionBean.setSubType(PapmContext.getInstance().getConfig().getSessionId());
            exceptionBean.setUserId(userId);
            exceptionBean.setAppVersion(appVersionName);
            exceptionBean.setDetailVersionCode(oldDetailVersionCode);
            exceptionBean.setInternalNo(oldInternalNo);
            exceptionBean.setAppForeground(isForegroundValue);
            exceptionBean.setAvailMemory(memoryAvailableSize);
            exceptionBean.setTotalMemory(memoryTotalSize);
            exceptionBean.setAvailableInternalStorageSize(availableInternalStorageSize);
            exceptionBean.setSdCardFreeSize(sdCardFreeSize);
            exceptionBean.setLogcat(logcat);
            exceptionBean.setProcessMemoryInfo(memoryInfo);
            exceptionBean.setPageLog(pageLogMaxString);
            exceptionBean.setAllThreadNameAndPriority(allThreadNameAndPriorityArr);
            exceptionBean.setThreadBases(threadBases);
            exceptionBean.setExtraInfo(extraInfo);
            exceptionBean.setPid(SafeIntParser.parseInt(pid));
            return exceptionBean;
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Crash.Processor", "parseTombstone2ExceptionBean error!", e);
        }
        return null;
    }

    /**
     * Returns a JSON array with the crashing thread first, marked with lineFlag true, followed by
     * each thread from the "other threads" text. With no APM config the array is empty. On an
     * exception, whatever was built before the failure is returned.
     */
    private static JSONArray buildThreadStacks(Map<String, String> crashMap, boolean fromTombstone, String oldInternalNo, String oldDetailVersionCode) {
        JSONArray threads = new JSONArray();
        try {
            ApmConfig config = PapmContext.getInstance().getConfig();
            if (config == null) {
                return threads;
            }
            String backTrace = (String) NullSafeOps.safeMapGet(crashMap, "backtrace");
            String javaStack = (String) NullSafeOps.safeMapGet(crashMap, "java stacktrace");
            String crashTNAME = (String) NullSafeOps.safeMapGet(crashMap, "tname");
            String crashTid = (String) NullSafeOps.safeMapGet(crashMap, "tid");
            String buildId = (String) NullSafeOps.safeMapGet(crashMap, "build id");
            String otherThreads = (String) NullSafeOps.safeMapGet(crashMap, "other threads");

            // Maps .so names to the build ids recorded in this crash's "build id" field. These ids
            // take priority over any table loaded below.
            final Map<String, String> currentBuildIdMap = AnrTimeRecorder.buildSoUuidMap(buildId);
            Map<String, String> apkSoUuidDbMap = null;
            Map<String, String> sonUuidMap = null;
            // itself is the isCurrentConfig flag of buildStackFrame. When it is true, frames are
            // resolved from the build id map (plus the apk table for replays), and sonUuidMap is
            // never consulted.
            boolean itself = config.isCrashEnabled();
            if (itself && fromTombstone) {
                apkSoUuidDbMap = SoUuidUtil.getApkSoUuidMap(oldDetailVersionCode, oldInternalNo);
            }

            String channelId = config.getChannelId();
            // sonUuidMap only matters when itself is false. It then starts empty for a replay
            // whose recorded internal number differs from the channel id, and otherwise starts
            // from the full table from SoUuidUtil.
            if (itself || (fromTombstone && !oldInternalNo.equals(channelId))) {
                sonUuidMap = new HashMap();
            } else {
                sonUuidMap = SoUuidUtil.getAllSoUuidMap();
            }

            // The crash's own build ids overwrite entries with the same .so name in the table.
            sonUuidMap.putAll(currentBuildIdMap);
            // The crashing thread gets the Java stack appended and is the only one for which
            // lineFlag allows recursion trimming.
            appendJniStack(crashTNAME, crashTid, backTrace, javaStack, threads, true, sonUuidMap, itself, fromTombstone, currentBuildIdMap, apkSoUuidDbMap);
            parseOtherThreads(otherThreads, threads, sonUuidMap, itself, fromTombstone, currentBuildIdMap, apkSoUuidDbMap);
        } catch (Exception e) {
            Log2.error("Papm.Crash.Processor", "parseThreadStacksInfo fail.", e);
        }
        return threads;
    }

    /**
     * Holds the set's monitor and iterates over a copy, so a callback that changes the set on the
     * same thread does not break the loop. Each callback's Throwable is logged and the remaining
     * callbacks still run. A null set does nothing.
     */
    private static void notifyCrashCallbacks(ExceptionBean exceptionBean, Set<CrashReportCallback> crashCallback) {
        if (crashCallback == null) {
            return;
        }

        synchronized (crashCallback) {
            for (Iterator iterator = NullSafeOps.safeListIterator(new ArrayList(crashCallback)); iterator.hasNext();) {
                CrashReportCallback crashReportCallback = (CrashReportCallback) iterator.next();
                try {
                    Log2.debug("Papm.Crash.Processor", "crashCallback start for " + crashReportCallback.getClass().getName());
                    long start = System.currentTimeMillis();
                    crashReportCallback.onCrashReport(exceptionBean);
                    Log2.debug("Papm.Crash.Processor", "crashCallback end. cost " + (System.currentTimeMillis() - start) + " ms.");
                } catch (Throwable th) {
                    Log2.errorWithCause("Papm.Crash.Processor", "", th);
                }
            }
        }
    }

    /**
     * A null map gives an empty object. Entries are copied one by one, and org.json drops a key
     * whose value is null.
     */
    private static JSONObject toJsonObject(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * The backtrace must be non-null. The native path only gets here after onNativeCrashHappened
     * has rejected an empty backtrace.
     */
    private static boolean hasFdSetCheck(String backTrace) {
        return backTrace.contains("__FD_SET_chk");
    }

    /**
     * Turns one backtrace line into a frame JSON, or returns null for an empty line so
     * appendStackTraces skips it without using an index. A line that does not match the frame
     * pattern still yields a frame carrying only its index and text. A Throwable during parsing
     * leaves pc and soUuid as far as they were set.
     */
    private static JSONObject buildStackFrame(String stackLine, int index, Map<String, String> currentSoUuidMap, boolean isCurrentConfig, boolean isTombstone, Map<String, String> currentBuildIdMap, Map<String, String> apkSoUuidDbMap) {
        if (TextUtils.isEmpty(stackLine)) {
            return null;
        }

        Matcher lineMatcher = backtraceLinePattern.matcher(stackLine);
        boolean isMatch = lineMatcher.find();
        StackFrame frame = new StackFrame();
        frame.index = index;
        frame.stack = stackLine;
        if (isMatch) {
            try {
                // The pc is hexadecimal: "0001a2b4" parses to 107188.
                frame.pc = SafeLongParser.parseLongRadix(lineMatcher.group(1), 16);
                String soPath = lineMatcher.group(4);
                String soLocalPath = lineMatcher.group(3);
                String soUuid = ""; // 初始化默认值
                // Without the current config the id comes straight from the prepared table, keyed
                // by the bare .so file name. An unknown name gives null, which becomes an empty
                // string below.
                if (!isCurrentConfig) {
                    soUuid = (String) NullSafeOps.safeMapGet(currentSoUuidMap, soPath);
                } else if (!TextUtils.isEmpty(soPath)) {
                    if (!isTombstone) {
                        // A live crash resolves the id from the crash's build id map.
                        soUuid = SoUuidUtil.getSoUuidWithMap(soPath, currentBuildIdMap);
                    } else {
                        // A replay also passes the directory part of the path and the apk id
                        // table, so SoUuidUtil can resolve ids for the version that crashed.
                        soUuid = SoUuidUtil.resolveSoUuid(soPath, soLocalPath, currentBuildIdMap, apkSoUuidDbMap);
                    }
                }
                // A frame always carries a non-null id string.
                frame.soUuid = soUuid != null ? soUuid : "";
            } catch (Throwable th) {
                // 解析失败时忽略
            }
        }

        return AnrUploader.buildStackFrameJson(frame);
    }

    /**
     * Works through the "other threads" text line by line. A "pid" header sets the current thread
     * name and tid and is added to the buffer. A "backtrace" line switches to capture mode, in
     * which each non-empty line is buffered. An empty line closes the thread into a JSON entry,
     * with no Java stack and lineFlag false. A capture still open at the end is flushed after the
     * loop.
     */
    private static void parseOtherThreads(String otherThreads, JSONArray threads, Map<String, String> soUuidAllMap, boolean isCurrentConfig, boolean isTombstone, Map<String, String> currentBuildIdMap, Map<String, String> apkSoUuidDbMap) {
        if (TextUtils.isEmpty(otherThreads)) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        boolean isBackTrace = false;
        String threadName = "";
        String threadId = "";
        for (String rawLine : NullSafeOps.safeStringSplit(NullSafeOps.safeStringTrim(otherThreads), "\n")) {
            // Only the exact separator row starts a new buffer. The row is compared before
            // trimming, so surrounding spaces prevent the match.
            if (NullSafeOps.safeStringEquals("--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---", rawLine)) {
                stringBuilder = new StringBuilder();
            }

            String line = NullSafeOps.safeStringTrim(rawLine);
            // The header line goes into the buffer too. Since it does not match the frame pattern,
            // it becomes a plain frame without a pc.
            if (line.startsWith("pid")) {
                Matcher matcher = tombstoneHeaderPattern.matcher(line);
                if (matcher.find() && matcher.groupCount() == 4) {
                    threadName = matcher.group(3);
                    threadId = matcher.group(2);
                }
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }

            // The "backtrace" label line itself is buffered as well once capture is on, so it also
            // shows up as a plain frame.
            if (line.startsWith("backtrace")) {
                isBackTrace = true;
            }

            // Lines before the first "backtrace" label of each thread, such as registers, are
            // ignored.
            if (!isBackTrace) {
                continue;
            }

            // A blank line ends the current thread's frames. The buffer is not cleared here, only
            // at the next separator row.
            if (TextUtils.isEmpty(line)) {
                appendJniStack(threadName, threadId, stringBuilder.toString(), "", threads, false, soUuidAllMap, isCurrentConfig, isTombstone, currentBuildIdMap, apkSoUuidDbMap);
                isBackTrace = false;
            } else {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
        }
        // Flushes the last thread when the text ends without a blank line after its frames.
        if (isBackTrace) {
            appendJniStack(threadName, threadId, stringBuilder.toString(), "", threads, false, soUuidAllMap, isCurrentConfig, isTombstone, currentBuildIdMap, apkSoUuidDbMap);
        }
    }

    /**
     * Returns null for a null, missing or unreadable file and for empty content. Otherwise it is
     * whatever JsonFormatUtils.fromJson gives for the ExceptionBean JSON.
     */
    private static ExceptionBean readCrashRecord(File file) {
        ExceptionBean exceptionBean = null;
        if (file == null || !NullSafeOps.safeFileExists(file) || !file.canRead()) {
            Log2.debug("Papm.Crash.Processor", "transformCrashRecord file not exist or can not read.");
        } else {
            String content = FileUtils.readFileAsString(NullSafeOps.safeGetFilePath(file));
            if (TextUtils.isEmpty(content)) {
                Log2.debug("Papm.Crash.Processor", "transformCrashRecord content is empty, return.");
            } else {
                exceptionBean = JsonFormatUtils.<ExceptionBean>fromJson(content, ExceptionBean.class);
            }
        }
        return exceptionBean;
    }

    /**
     * Only crashes of the process currently running this code are recorded. A crash from another
     * process, for example a tombstone written by a different process, is skipped.
     */
    private static void recordLatestCrash(ExceptionBean exceptionBean, boolean fromTombstone) {
        String currentProcessName = PapmContext.getInstance().getProcessName();
        String crashProcessName = exceptionBean.getCrashProcessName();
        if (!NullSafeOps.safeStringEquals(currentProcessName, crashProcessName)) {
            return;
        }
        // The crash time is passed to AnrTimeRecorder before the record file is written, and even
        // when the JSON turns out empty.
        AnrTimeRecorder.recordCrash(exceptionBean.getCrashTime(), fromTombstone);
        String crashInfoStr = JsonFormatUtils.toJson(exceptionBean);
        if (TextUtils.isEmpty(crashInfoStr)) {
            Log2.debug("Papm.Crash.Processor", "recordLatestCrashInfo crashInfo str is empty.");
            return;
        }
        // A record file is written only when the bean serialises to non-empty JSON.
        saveCrashRecordFile(exceptionBean, crashInfoStr);
        try {
            String crashThreadName = exceptionBean.getCrashThreadName();
            // A crash on a thread whose name contains "Jit thread pool" stores the current
            // wall-clock time under jit_crash_time. commit() writes synchronously, so the value is
            // on disk before this method returns, even if the process dies right afterwards.
            if (!TextUtils.isEmpty(crashThreadName) && crashThreadName.contains("Jit thread pool")) {
                PapmContext.getInstance().getSharedPrefs().edit().putLong("jit_crash_time", System.currentTimeMillis()).commit();
                Log2.debug("Papm.Crash.Processor", "record jit crash time.");
            }
        } catch (Throwable th) {
            Log2.debug("Papm.Crash.Processor", Log.getStackTraceString(th));
        }
    }

    /**
     * Writes the record to a temp file, deletes the old record and renames the temp file into
     * place, so the final name never holds a half-written file. Any failure is only logged.
     */
    private static void saveCrashRecordFile(ExceptionBean exceptionBean, String info) {
        try {
            long crashTime = exceptionBean.getCrashTime();
            String historyDir = CrashFiles.historyDir();
            // Records are named by crash time, e.g. 12345_crash_record, so two crashes with the
            // same millisecond share one file and the later one wins.
            File crashRecordFile = new File(historyDir, crashTime + "_crash_record");
            File tmpFile = new File(historyDir, crashTime + "_crash_record_temp");
            FileUtils.writeBytesToFile(info.getBytes(), tmpFile);
            FileUtils.deleteFile(crashRecordFile);
            tmpFile.renameTo(crashRecordFile);
            // Old records are trimmed after every write.
            CrashFiles.trimOldCrashRecords();
        } catch (Exception e) {
            Log2.debug("Papm.Crash.Processor", Log.getStackTraceString(e));
        }
    }

    /**
     * Builds a reduced bean from the tombstone whose name sorts last, used only by
     * getLatestCrashInfo. It has no process name, version, device figures or thread array, and its
     * id is the crash time as text. Parse failures, an empty map or an empty backtrace give null.
     */
    private static ExceptionBean parseLatestTombstone() {
        File[] crashTombixeList = listTombstoneFiles();
        if (crashTombixeList == null || crashTombixeList.length == 0) {
            return null;
        }

        // File sorts by path name, lexically, so "last" means the greatest name, not the newest
        // modification time.
        Arrays.sort(crashTombixeList);
        File tombstoneFile = crashTombixeList[crashTombixeList.length - 1];
        if (tombstoneFile == null) {
            return null;
        }

        Map<String, String> crashMap = null;
        try {
            // Any Throwable from the parser is swallowed and handled as an empty map.
            crashMap = TraceTextUtils.parseTombstoneFile(tombstoneFile);
        } catch (Throwable th) {
        }

        if (crashMap == null || crashMap.isEmpty()) {
            Log2.debug("Papm.Crash.Processor", "parseLatestTombstone2ExceptionBean map is null, return.");
            return null;
        }

        String backTrace = (String) NullSafeOps.safeMapGet(crashMap, "backtrace");
        String javaStack = (String) NullSafeOps.safeMapGet(crashMap, "java stacktrace");
        if (TextUtils.isEmpty(backTrace)) {
            Log2.debug("Papm.Crash.Processor", "parseLatestTombstone2ExceptionBean backTrace is null, return.");
            return null;
        }

        // Same stack layout as the full native bean: backtrace, JNI marker, Java stack.
        String crashStack = !TextUtils.isEmpty(javaStack) ? backTrace + "******* Java stack for JNI crash *******\n" + javaStack : backTrace;
        String crashThreadName = (String) NullSafeOps.safeMapGet(crashMap, "tname");
        String crashThreadId = (String) NullSafeOps.safeMapGet(crashMap, "tid");
        String signal = (String) NullSafeOps.safeMapGet(crashMap, "signal");
        String crashTime = (String) NullSafeOps.safeMapGet(crashMap, "Crash time");
        String startTime = (String) NullSafeOps.safeMapGet(crashMap, "Start time");
        String liveTimeStr = (String) NullSafeOps.safeMapGet(crashMap, "liveTime");
        liveTimeStr = liveTimeStr == null ? "" : NullSafeOps.safeStringTrim(liveTimeStr);
        long crashTimeMilliseconds = CommonUtil.parseDateTimeToMillis(crashTime);
        if (crashTimeMilliseconds <= 0) {
            crashTimeMilliseconds = CrashPlugin.getElapsedTime();
        }
        long liveTimeMs = 0L;
        if (!TextUtils.isEmpty(liveTimeStr)) {
            liveTimeMs = SafeLongParser.parseLong(liveTimeStr);
        } else {
            long startTimeMs = CommonUtil.parseDateTimeToMillis(startTime);
            if (startTimeMs <= 0) {
                startTimeMs = CrashPlugin.getElapsedTime();
            }

            liveTimeMs = crashTimeMilliseconds - startTimeMs;
        }

        Map<String, String> extraInfo = new HashMap();
        Map extraDataMap = JsonFormatUtils.<Map>json2Map((String) NullSafeOps.safeMapGet(crashMap, "extraData"), com.google.gson.reflect.TypeToken.get(Map.class));
        Map businessDataMap = JsonFormatUtils.<Map>json2Map((String) NullSafeOps.safeMapGet(crashMap, "businessData"), com.google.gson.reflect.TypeToken.get(Map.class));
        if (extraDataMap != null) {
            extraInfo.putAll(extraDataMap);
        }
        if (businessDataMap != null) {
            extraInfo.putAll(businessDataMap);
        }

        int crashThreadIdInt = TextUtils.isEmpty(crashThreadId) ? 0 : SafeIntParser.parseInt(crashThreadId);
        ExceptionBean exceptionBean = new ExceptionBean();
        exceptionBean.setCrashThreadName(crashThreadName);
        exceptionBean.setLiveTime(liveTimeMs / 1000);
        exceptionBean.setExtraInfo(extraInfo);
        exceptionBean.setCrashTime(crashTimeMilliseconds);
        exceptionBean.setCrashThreadId(crashThreadIdInt);
        exceptionBean.setCrashStacks(crashStack);
        exceptionBean.setCrashType(0);
        // The id is the crash time in milliseconds as text, e.g. "12345".
        exceptionBean.setId(String.valueOf(crashTimeMilliseconds));
        exceptionBean.setExceptionName("signal " + signal);
        return exceptionBean;
    }

    /**
     * Returns null instead of propagating any Throwable thrown while taking the snapshot.
     */
    private static Map getAllStackTraces() {
        try {
            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            return allStackTraces;
        } catch (Throwable th) {
            Log2.warnWithCause("Papm.Crash.Processor", "getAllStackTraces error!", th);
            return null;
        }
    }

    /**
     * Returns null when the directory is missing or unreadable. listFiles may also return null on
     * an I/O error. Only names with the "tombstone" prefix and the expected native suffix are
     * listed, so files renamed by onNativeCrashHappened are never picked up again.
     */
    static File[] listTombstoneFiles() {
        File file = new File(tombstoneDir);
        if (!NullSafeOps.safeFileExists(file) || !file.canRead()) {
            Log2.debug("Papm.Crash.Processor", "getCachedNativeCrashTombstonePathList dir not exist or unread, return.");
            return null;
        }

        return file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                if (TextUtils.isEmpty(name)) {
                    return false;
                }
                return name.startsWith("tombstone") && name.endsWith(".native.xcrash");
            }
        });
    }

    /**
     * Replays every cached tombstone in name order as a non-live crash with no callbacks and no
     * immediate upload. onNativeCrashHappened then deletes or renames each file, so a tombstone is
     * handled once.
     */
    static void checkCachedNativeCrashTombstones() {
        File[] crashTombixeList = listTombstoneFiles();
        if (crashTombixeList == null || crashTombixeList.length == 0) {
            Log2.debug("Papm.Crash.Processor", "checkCachedNativeCrashTombstone tombstone file path list is empty, return.");
            return;
        }

        Arrays.sort(crashTombixeList);
        for (File tombstoneFile : crashTombixeList) {
            try {
                String fileName = tombstoneFile.getName();
                String[] fileNameSegments = fileName.split("_");
                // The second "_"-separated part of the name is read as the write time. A name
                // without "_" throws here; the exception is only logged and the file is still
                // replayed.
                long tombstoneTime = SafeLongParser.parseLong(fileNameSegments[1]);
                // 1209600000 ms is fourteen days. For example, elapsed 2,000,000,000 minus a stamp
                // of 700,000,000 gives 1,300,000,000, which reaches the limit, so the file is
                // deleted without replay.
                if (CrashPlugin.getElapsedTime() - tombstoneTime >= 1209600000L) {
                    Log2.debug("Papm.Crash.Processor", "checkCachedAnrTombstone too old. delete: " + tombstoneFile.getPath());
                    FileUtils.deleteFile(tombstoneFile);
                    continue;
                }
            } catch (Exception e) {
                Log2.debug("Papm.Crash.Processor", Log.getStackTraceString(e));
            }

            onNativeCrashHappened(NullSafeOps.safeGetFilePath(tombstoneFile), null, null, true, false);
        }
    }

    /**
     * Handles an uncaught Java throwable. The steps run in order: buddy bookkeeping, building the
     * bean (filtered or failed returns ""), building the JSON, saving the file, notifying the
     * stats listener, recording the latest crash, an optional immediate report, then the
     * callbacks. It returns the saved report path, or "" when nothing was saved.
     */
    static String onJvmCrashHappened(final Thread thread, final Throwable throwable, final Set<CrashReportCallback> crashCallback, final boolean isOutOfMemorySubType, boolean appReportNow) {
        long crashTime = PapmContext.getInstance().getConfig().getCurrentTimeMillis();
        BuddyReportHelper.saveCrashInfo("java", crashTime);
        PluginCallback pluginConfig = CrashPlugin.getInstance().getConfig();
        if (pluginConfig == null) {
            Log2.verbose("Papm.Crash.Processor", "it is not possible!");
            return "";
        }

        // All-thread stacks are collected only when the safe-mode flag is on and the crash is not
        // an out-of-memory one.
        boolean collectStacks = !isOutOfMemorySubType && pluginConfig.isSafeModeEnabled();
        ExceptionBean javaCrashBean = buildJavaCrashExceptionBean(thread, throwable, crashCallback, crashTime, collectStacks);
        if (javaCrashBean == null) {
            Log2.verbose("Papm.Crash.Processor", "onJvmCrashHappened exceptionBean is null!");
            return "";
        }

        // An out-of-memory crash gets subtype "java_oom" inside the JSON, but the file below is
        // still saved under subtype "java".
        JSONObject javaCrash = buildJavaCrashJson(isOutOfMemorySubType ? "java_oom" : "java", javaCrashBean);
        if (javaCrash == null) {
            Log2.debug("Papm.Crash.Processor", "onJvmCrashHappened javaCrash is null, return.");
            return "";
        }

        // The report file exists before the report service starts, so the service reads from disk
        // and does not need the embedded JSON.
        String crashFilePath = saveCrashInfoToFile(javaCrash, "java", crashTime);
        Log2.debug("Papm.Crash.Processor", "onJvmCrashHappened saveCrashInfo2File: " + crashFilePath);

        try {
            CrashEventListener stats = CrashPlugin.getInstance().getStats();
            if (stats != null) {
                stats.onExceptionReported(javaCrashBean, false);
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Crash.Processor", "observer onCrashHappenBeforeUpload error before jvm crash upload!", e);
        }

        // Always recorded as a live crash, since this path never replays from disk.
        recordLatestCrash(javaCrashBean, false);
        // When appReportNow is false, the saved file waits for the next checkCachedCrashFiles
        // pass.
        if (appReportNow) {
            startReportService(javaCrashBean, javaCrash, crashFilePath, "java");
        }

        notifyCrashCallbacks(javaCrashBean, crashCallback);
        return crashFilePath;
    }

    /**
     * Handles one native crash given as a tombstone path, raw text, or both. Every early exit
     * deletes the source file, so a broken tombstone is not replayed again. The steps run in
     * order: parse, build the bean, filter, build the JSON, save, record the latest crash, delete
     * or rename the source, notify stats, optionally report now, then run callbacks, which only
     * happens for live crashes.
     */
    public static void onNativeCrashHappened(String logPath, String logContent, Set<CrashReportCallback> crashCallback, boolean fromTombstone, boolean appReportNow) {
        Log2.debug("Papm.Crash.Processor", "onNativeCrashHappened logPath is: " + logPath + " isCache: " + fromTombstone);
        // Nothing is done, not even a delete, when neither a path nor text is given.
        if (TextUtils.isEmpty(logPath) && TextUtils.isEmpty(logContent)) {
            return;
        }

        // For text-only input the file is null, and the deleteFile calls below then get null.
        File crashTombstoneFile = TextUtils.isEmpty(logPath) ? null : new File(logPath);
        Map<String, String> crashMap = null;
        try {
            crashMap = TraceTextUtils.parseTombstone(logPath, logContent);
        } catch (Throwable th) {
        }

        if (crashMap == null || crashMap.isEmpty()) {
            Log2.debug("Papm.Crash.Processor", "onNativeCrashHappened map is null, return.");
            FileUtils.deleteFile(crashTombstoneFile);
            return;
        }

        long crashTime = parseCrashTime(crashMap);
        BuddyReportHelper.saveCrashInfo("native", crashTime);
        String backTrace = (String) NullSafeOps.safeMapGet(crashMap, "backtrace");
        if (TextUtils.isEmpty(backTrace)) {
            Log2.debug("Papm.Crash.Processor", "onNativeCrashHappened backTrace is null, return.");
            FileUtils.deleteFile(crashTombstoneFile);
            return;
        }

        // With a file, the id is the MD5 of "<appId>_<path>", so the same path gives the same id.
        // Text-only input hashes the text itself.
        String crashInfoId = CommonUtil.getStringMd5(crashTombstoneFile != null ? ProtocolConfig.getInstance().getAppId() + "_" + logPath : logContent);
        ExceptionBean exceptionBean = buildNativeCrashBean(crashInfoId, crashMap, fromTombstone, crashTime);
        Log2.debug("Papm.Crash.Processor", "onNativeCrashHappened: " + exceptionBean);
        if (exceptionBean == null) {
            Log2.debug("Papm.Crash.Processor", "onNativeCrashHappened exceptionBean is null, return.");
            FileUtils.deleteFile(crashTombstoneFile);
            return;
        }

        // The skip filter is consulted only once the plugin is initialized. Before that, every
        // parsed crash is kept.
        if (CrashPlugin.getInstance().isInitialized()) {
            boolean skipReport = CrashPlugin.getInstance().getConfig().shouldSkipReport(exceptionBean);
            if (skipReport) {
                Log2.debug("Papm.Crash.Processor", "onNativeCrashHappened, exceptionBean filtered.");
                FileUtils.deleteFile(crashTombstoneFile);
                return;
            }
        }

        // The "native" subtype makes buildCrashInfoJson mark the report NATIVE_CRASH.
        JSONObject nativeCrash = buildJavaCrashJson("native", exceptionBean);
        if (nativeCrash == null) {
            Log2.debug("Papm.Crash.Processor", "onNativeCrashHappened nativeCrash is null, return.");
            FileUtils.deleteFile(crashTombstoneFile);
            return;
        }

        String crashFilePath = saveCrashInfoToFile(nativeCrash, "native", crashTime);
        Log2.debug("Papm.Crash.Processor", "onNativeCrashHappened saveCrashInfo2File: " + crashFilePath);
        // Recording uses the process name from the tombstone, so a crash from another process is
        // not stored as the latest one.
        recordLatestCrash(exceptionBean, fromTombstone);
        // The tombstone is deleted unless the plugin is initialized and the low-memory flag is on.
        // In that case it is renamed to "<id>_<now>_1.tombstone" in the tombstone directory, a
        // name the replay scan does not match, and it is deleted if the rename fails.
        if (crashTombstoneFile != null) {
            if (!CrashPlugin.getInstance().isInitialized() || !CrashPlugin.getInstance().getConfig().isLowMemoryEnabled()) {
                FileUtils.deleteFile(crashTombstoneFile);
            } else {
                String newFileName = crashInfoId + "_" + System.currentTimeMillis() + "_1.tombstone";
                File newTombstone = new File(tombstoneDir, newFileName);
                boolean rename = crashTombstoneFile.renameTo(newTombstone);
                Log2.debug("Papm.Crash.Processor", "onNativeCrashHappened rename tombstone file: " + newTombstone + " res: " + rename);
                if (!rename) {
                    FileUtils.deleteFile(crashTombstoneFile);
                }
            }
        }

        try {
            CrashEventListener iAppCrash = CrashPlugin.getInstance().getStats();
            if (iAppCrash != null) {
                iAppCrash.onExceptionReported(exceptionBean, fromTombstone);
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Crash.Processor", "observer onCrashHappenBeforeUpload error before native crash upload!", e);
        }

        if (appReportNow) {
            startReportService(exceptionBean, nativeCrash, crashFilePath, "native");
        }
        // Callbacks run only for a live crash. Replays pass a null set anyway.
        if (!fromTombstone) {
            notifyCrashCallbacks(exceptionBean, crashCallback);
        }
    }

    /**
     * Merges each provider's getExtraInfo map in the set's iteration order, so a later provider
     * overrides an earlier one's keys. A throwing provider is logged and skipped. Returns null for
     * a null set, unlike collectThrowableExtraInfo, which returns an empty map.
     */
    static Map<String, String> collectExtraInfo(Set<? extends ExceptionExtrasProvider> extrasProviders) {
        if (extrasProviders == null) {
            return null;
        }

        Map<String, String> extraInfoMap = new HashMap();
        synchronized (extrasProviders) {
            // Iterates a copy while holding the set's monitor, so a provider that changes the set
            // on the same thread does not break the loop.
            for (Iterator it = NullSafeOps.safeListIterator(new ArrayList(extrasProviders)); it.hasNext();) {
                ExceptionExtrasProvider next = (ExceptionExtrasProvider) it.next();
                Map<String, String> extraMap = null;
                try {
                    extraMap = next.getExtraInfo();
                } catch (Throwable th) {
                    Log2.error("Papm.Crash.Processor", "combinationExtraInfo error.", th);
                }

                if (extraMap != null && !extraMap.isEmpty()) {
                    extraInfoMap.putAll(extraMap);
                }
            }
        }
        return extraInfoMap;
    }

    /**
     * Same merge as collectExtraInfo, but calls getExceptionExtras with the throwable. A null set
     * returns an empty, writable map, because buildJavaCrashExceptionBean adds tags to it.
     */
    static Map<String, String> collectThrowableExtraInfo(Throwable throwable, Set<? extends ExceptionExtrasProvider> extrasProviders) {
        Map<String, String> extraInfoMap = new HashMap();
        if (extrasProviders == null) {
            return extraInfoMap;
        }

        synchronized (extrasProviders) {
            for (Iterator it = NullSafeOps.safeListIterator(new ArrayList(extrasProviders)); it.hasNext();) {
                ExceptionExtrasProvider next = (ExceptionExtrasProvider) it.next();
                Map<String, String> extraMap = null;
                try {
                    extraMap = next.getExceptionExtras(throwable);
                } catch (Throwable th) {
                    Log2.error("Papm.Crash.Processor", "combinationExtraInfo error.", th);
                }

                if (extraMap != null && !extraMap.isEmpty()) {
                    extraInfoMap.putAll(extraMap);
                }
            }
        }
        return extraInfoMap;
    }

    /**
     * Builds only the current thread's entry, since the null map skips other threads.
     */
    public static JSONArray buildCurrentThreadJson(String stack, long threadId, String threadName) {
        return buildThreadsJson(stack, threadId, threadName, null);
    }

    /**
     * Returns an array whose index 0 is the given thread, built from the stack text one frame per
     * line, with an empty .so id and 0-based indexes. Other threads are added only when a
     * non-empty map is given, the plugin config exists and the safe-mode flag is on.
     */
    static JSONArray buildThreadsJson(String stack, long currentThreadId, String currentThreadName, Map<Thread, StackTraceElement[]> allStackTraces) {
        JSONArray threads = new JSONArray();
        JSONArray frames = new JSONArray();
        String[] split = NullSafeOps.safeStringSplit(stack, "\n");
        int i = 0;
        for (String line : split) {
            JSONObject frame = FrameJsonBuilder.build(line, "", i);
            i++;
            frames.put(frame);
        }

        // The frame count passed along is the number of lines, blank ones included.
        JSONObject jThread = ThreadBaseBuilder.build(currentThreadId, frames.length(), currentThreadName, true, frames);
        try {
            // On an empty array, put(0, ...) places the crashing thread first. startReportService
            // relies on that when it keeps only index 0.
            threads.put(0, jThread);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (allStackTraces != null && !allStackTraces.isEmpty()) {
                PluginCallback pluginConfig = CrashPlugin.getInstance().getConfig();
                if (pluginConfig == null) {
                    return threads;
                }

                boolean isSafeMode = pluginConfig.isSafeModeEnabled();
                if (!isSafeMode) {
                    return threads;
                }

                // At most maxReportCount other threads are added, skipping the crashing thread's
                // own id. For example, a limit of 3 gives up to four entries in total. The count
                // is checked only after a put, so a limit of 0 or less still adds one thread.
                int maxReportCount = pluginConfig.getMaxReportCount();
                int index = 0;
                for (Map.Entry<Thread, StackTraceElement[]> next : allStackTraces.entrySet()) {
                    // Entries that are null, have a null key or belong to the crashing thread do
                    // not count toward the limit.
                    if (!(next == null || next.getKey() == null || next.getKey().getId() == currentThreadId)) {
                        JSONObject lock = ThreadBaseBuilder.buildThreadJson(next.getKey(), next.getValue(), false);
                        if (lock != null) {
                            threads.put(lock);
                            index++;
                        }
                        // A null JSON from buildThreadJson is not added and does not raise the
                        // count, but the limit is still checked.
                        if (index >= maxReportCount) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.errorWithCause("Papm.Crash.Processor", "add other thread stack error!", e);
        }
        return threads;
    }

    /**
     * Builds a Java bean that uses the current time as crash time and has no other-thread stacks.
     */
    static ExceptionBean buildExceptionBean(Throwable throwable, Thread thread, String internalNo, boolean appForeground, float availMemory, float totalMemory, float availInternal, float sdCardSize, Map<String, String> extraInfo, String logcat, String processMemoryInfo, JSONArray threadNameAndPriority) {
        return buildExceptionBeanWithThreads(throwable, thread, 0L, internalNo, appForeground, availMemory, totalMemory, availInternal, sdCardSize, extraInfo, logcat, processMemoryInfo, threadNameAndPriority, null);
    }

    /**
     * Fills a Java crash bean (type 1) from the throwable and the given device figures. Version,
     * user, channel and session values come from the current config, not from the crash. When the
     * stack text cannot be built, an empty bean is returned rather than null.
     */
    static ExceptionBean buildExceptionBeanWithThreads(Throwable throwable, Thread thread, long crashTimeMillis, String internalNo, boolean appForeground, float availMemory, float totalMemory, float availInternal, float sdCardSize, Map<String, String> extraInfo, String logcat, String processMemoryInfo, JSONArray threadNameAndPriority, Map<Thread, StackTraceElement[]> allStackTraces) {
        ExceptionBean exceptionBean = new ExceptionBean();
        String crashStack = buildStackTraceText(throwable);
        String crashThreadName = thread.getName();
        // The empty bean returned here has no id, type or stack. Callers get a bean, not null.
        if (crashStack == null) {
            return exceptionBean;
        }

        long crashThreadId = thread.getId();
        // The id is a random UUID with its dashes removed, 32 hex characters.
        exceptionBean.setId(UUID.randomUUID().toString().replace("-", ""));
        exceptionBean.setCrashType(1);
        exceptionBean.setExceptionName(throwable.getClass().getName());
        exceptionBean.setExceptionInfo(NullSafeOps.safeGetMessage(throwable));
        exceptionBean.setCrashStacks(crashStack);
        exceptionBean.setCrashProcessName(PapmContext.getInstance().getProcessName());
        exceptionBean.setCrashThreadName(crashThreadName);
        exceptionBean.setCrashThreadId(crashThreadId);
        // A crash time of 0 means "now", taken from the config's clock.
        if (crashTimeMillis == 0) {
            exceptionBean.setCrashTime(PapmContext.getInstance().getConfig().getCurrentTimeMillis());
        } else {
            exceptionBean.setCrashTime(crashTimeMillis);
        }
        exceptionBean.setLiveTime(PapmContext.getInstance().getElapsedSeconds());
        exceptionBean.setAppStartByUser(PapmContext.getInstance().getConfig().isReportAllowed());
        exceptionBean.setUserActionSign(PapmContext.getInstance().isResumed());
        exceptionBean.setAppVersion(PapmContext.getInstance().getConfig().getVersion());
        exceptionBean.setDetailVersionCode(PapmContext.getInstance().getConfig().getVersionNoDots());
        exceptionBean.setInternalNo(internalNo);
        exceptionBean.setAppForeground(appForeground);
        exceptionBean.setAvailMemory(availMemory);
        exceptionBean.setTotalMemory(totalMemory);
        exceptionBean.setAvailableInternalStorageSize(availInternal);
        exceptionBean.setSdCardFreeSize(sdCardSize);
        exceptionBean.setExtraInfo(extraInfo);
        exceptionBean.setLogcat(logcat);
        exceptionBean.setProcessMemoryInfo(processMemoryInfo);
        // The page log field is filled with the config's URL prefix in this Java path.
        exceptionBean.setPageLog(PapmContext.getInstance().getConfig().getUrlPrefix());
        exceptionBean.setAllThreadNameAndPriority(threadNameAndPriority);
        exceptionBean.setChannel(PapmContext.getInstance().getConfig().getDeviceBrand());
        exceptionBean.setSubType(PapmContext.getInstance().getConfig().getSessionId());
        exceptionBean.setUserId(PapmContext.getInstance().getConfig().getUserId());
        // Thread entries reuse the already cleaned stack text, so index 0 shows the same lines as
        // crashStacks.
        exceptionBean.setThreadBases(buildThreadsJson(crashStack, crashThreadId, crashThreadName, allStackTraces));
        exceptionBean.setPid(Process.myPid());
        return exceptionBean;
    }

    public static JSONObject buildJavaCrashJson(String subType, ExceptionBean exceptionBean) {
        return buildCrashInfoJson(subType, exceptionBean, false);
    }

    /**
     * Prints the throwable into a buffer, which also prints "Caused by" sections, and splits it
     * into lines. Recursion is removed when there are more than 500 lines, and the result is then
     * cut to 500. Returns null when nothing was printed or the split fails.
     */
    public static String buildStackTraceText(Throwable throwable) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(byteArrayOutputStream);
        throwable.printStackTrace(printStream);
        String stackTraceStr = byteArrayOutputStream.toString();
        if (TextUtils.isEmpty(stackTraceStr)) {
            Log2.debug("Papm.Crash.Processor", "buildDetailExceptionBean throwableStackTrace is empty.");
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        String[] contentSplit = NullSafeOps.safeStringSplit(stackTraceStr, "\n");
        if (contentSplit == null) {
            Log2.debug("Papm.Crash.Processor", "buildDetailExceptionBean stackTraceElements is null.");
            return null;
        }

        List arrayList = new ArrayList(Arrays.asList(contentSplit));
        // Recursion removal runs only past 500 lines. The cut below still applies when the list
        // stays too long.
        if (NullSafeOps.safeListSize(arrayList) > 500) {
            arrayList = StackTraceUtils.removeRecursion(arrayList);
        }

        int stackTraceElementsSize = NullSafeOps.safeListSize(arrayList);
        if (stackTraceElementsSize > 500) {
            arrayList = arrayList.subList(0, 500);
        }

        int newStackTraceElementsSize = NullSafeOps.safeListSize(arrayList);
        for (int i = 0; i < newStackTraceElementsSize; i++) {
            // Each line is trimmed and blank ones are skipped. For example, "\tat
            // com.example.Foo.bar(Foo.java:10)" becomes "com.example.Foo.bar(Foo.java:10)".
            String line = NullSafeOps.safeStringTrim((String) NullSafeOps.safeListGet(arrayList, i));
            if (!TextUtils.isEmpty(line)) {
                if (line.startsWith("at ")) {
                    line = SafeOperations.safeSubstring(line, 3);
                }

                stringBuilder.append(line);
                // The newline is left out only after the last index. If that last line is blank,
                // the text still ends with "\n".
                if (i != newStackTraceElementsSize - 1) {
                    stringBuilder.append("\n");
                }
            }
        }

        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        return stringBuilder.toString();
    }

    /**
     * Builds the upload JSON {"type": "NATIVE_CRASH" or "JAVA_CRASH", "content": {...}} from a
     * bean. The type is native for subtypes "native" and "ano_thread" or whenever isSafeMode is
     * true. Returns null if any part throws JSONException.
     */
    public static JSONObject buildCrashInfoJson(String subType, ExceptionBean exceptionBean, boolean isSafeMode) {
        boolean isNative = NullSafeOps.safeStringEquals("native", subType) || NullSafeOps.safeStringEquals("ano_thread", subType);
        if (isSafeMode) {
            isNative = true;
        }

        ApmConfig config = PapmContext.getInstance().getConfig();
        Application application = PapmContext.getInstance().getApplication();
        String processName = exceptionBean.getCrashProcessName();
        JSONObject crashInfo = null;
        try {
            // The flag passed here is the negation of the bean's appStartByUser, and the bean's
            // extra info becomes a JSON object inside the app section.
            JSONObject appInfo = AppInfoBuilder.build(application.getPackageName(), "ANDROID", exceptionBean.getAppVersion(), exceptionBean.getDetailVersionCode(), exceptionBean.getChannel(), exceptionBean.getInternalNo(), exceptionBean.getSubType(), exceptionBean.getUserId(), config.getAppKey(), !exceptionBean.isAppStartByUser(), exceptionBean.getUserActionSign(), toJsonObject(exceptionBean.getExtraInfo()));
            JSONObject sdkInfo = DeviceInfoBuilder.build(ProtocolConfig.getInstance().getAppId(), ProtocolConfig.getInstance().getDeviceId(), CommonUtil.getBrand(), config.getModel(), Build.DISPLAY, Build.CPU_ABI, Build.VERSION.RELEASE, ProtocolConfig.getInstance().getChannelCode(), application.getResources().getConfiguration().locale.getCountry(), exceptionBean.getSdCardFreeSize());
            // Crash time and current elapsed time are passed in seconds. The thread label joins
            // process and thread names, e.g. "com.example###main".
            JSONObject crashInfoBase = CrashInfoBuilder.build(processName,
                    exceptionBean.getCrashTime() / 1000,
                    CrashPlugin.getElapsedTime() / 1000,
                    exceptionBean.getAvailMemory(),
                    exceptionBean.getTotalMemory(),
                    exceptionBean.getAvailableInternalStorageSize(),
                    exceptionBean.isAppForeground(),
                    exceptionBean.getLogcat(),
                    exceptionBean.getLiveTime() + "",
                    processName + "###" + exceptionBean.getCrashThreadName(),
                    exceptionBean.getProcessMemoryInfo(), subType,
                    exceptionBean.getExceptionName(),
                    isNative,
                    exceptionBean.getExceptionInfo(),
                    "com.valdanor", Build.MANUFACTURER,
                    exceptionBean.getPageLog(),
                    "",
                    "");
            JSONArray allThreadNameAndPriority = exceptionBean.getAllThreadNameAndPriority();
            JSONArray threadBases = exceptionBean.getThreadBases();
            // The bean id becomes the report id, so a native report reuses the MD5 id from
            // onNativeCrashHappened.
            JSONObject contentInfo = CrashContentBuilder.build(exceptionBean.getId(), appInfo, sdkInfo, crashInfoBase, threadBases, allThreadNameAndPriority);
            crashInfo = new JSONObject();
            crashInfo.put("type", isNative ? "NATIVE_CRASH" : "JAVA_CRASH");
            crashInfo.put("content", contentInfo);
        } catch (JSONException e) {
            Log2.error("Papm.Crash.Processor", "buildCrashInfo2Upload fail.", e);
        }
        return crashInfo;
    }

    /**
     * Uses the same JNI marker text that separates native and Java stacks in the crash stack
     * strings.
     */
    public static JSONArray appendJniStack(String threadName, String threadId, String backTrace, String javaStack, JSONArray threads, boolean lineFlag, Map<String, String> sonUuidMap, boolean isCurrentConfig, boolean isTombstone, Map<String, String> currentBuildIdMap, Map<String, String> apkSoUuidDbMap) {
        return appendStackTraces(threadName, threadId, backTrace, javaStack, "******* Java stack for JNI crash *******", threads, lineFlag, sonUuidMap, isCurrentConfig, isTombstone, currentBuildIdMap, apkSoUuidDbMap);
    }

    /**
     * Appends one thread entry to threads and returns the same array. An empty backtrace becomes a
     * single "Empty Stack" frame. Native frames are numbered from 0, skipping empty lines. When a
     * Java stack is present, a separator frame follows, then the Java frames. For example, 3
     * native lines and 2 Java lines give indexes 0–2, separator 3, Java 4–5, and a frame count of
     * 6.
     */
    public static JSONArray appendStackTraces(String threadName, String threadId, String backTrace, String javaStack, String separator, JSONArray threads, boolean lineFlag, Map<String, String> sonUuidMap, boolean itself, boolean local, Map<String, String> currentBuildIdMap, Map<String, String> apkSoUuidDbMap) {
        JSONArray lineArray = new JSONArray();
        if (TextUtils.isEmpty(backTrace)) {
            backTrace = "Empty Stack";
        }

        List finalBackTraceLine = new ArrayList(Arrays.asList(NullSafeOps.safeStringSplit(backTrace, "\n")));
        List finalJavaStackTrace = TextUtils.isEmpty(javaStack) ? new ArrayList(0) : new ArrayList(Arrays.asList(NullSafeOps.safeStringSplit(javaStack, "\n")));
        int totalLineCount = NullSafeOps.safeListSize(finalBackTraceLine) + NullSafeOps.safeListSize(finalJavaStackTrace);
        // Recursion is trimmed only for the crashing thread (lineFlag true) and only when native
        // and Java lines together exceed 500. Each list is trimmed on its own.
        if (lineFlag && totalLineCount > 500) {
            finalBackTraceLine = StackTraceUtils.removeRecursion(finalBackTraceLine);
            finalJavaStackTrace = StackTraceUtils.removeRecursion(finalJavaStackTrace);
        }

        int lineIndex = 0;
        // lineIndex advances only for non-null frames, so it ends as the count of native frames.
        for (Iterator it = NullSafeOps.safeListIterator(finalBackTraceLine); it.hasNext();) {
            JSONObject stackFrame = buildStackFrame((String) it.next(), lineIndex, sonUuidMap, itself, local, currentBuildIdMap, apkSoUuidDbMap);
            if (stackFrame != null) {
                lineIndex++;
                lineArray.put(stackFrame);
            }
        }

        if (!finalJavaStackTrace.isEmpty()) {
            // Java frames start one past the separator's index. Blank Java lines still become
            // frames, unlike native ones.
            int i = lineIndex + 1;
            lineArray.put(FrameJsonBuilder.build(separator, "", lineIndex));
            for (Iterator javaIt = NullSafeOps.safeListIterator(finalJavaStackTrace); javaIt.hasNext();) {
                String javaLine = (String) javaIt.next();
                if (!TextUtils.isEmpty(javaLine) && javaLine.startsWith("at ")) {
                    javaLine = SafeOperations.safeSubstring(javaLine, 3);
                }
                JSONObject javaFrame = FrameJsonBuilder.build(javaLine, "", i);
                i++;
                lineArray.put(javaFrame);
            }
            // After the Java frames, lineIndex equals the total number of frames in lineArray.
            lineIndex = i;
        }

        // Thread ids come from the tombstone as text and are parsed to long here.
        threads.put(ThreadBaseBuilder.build(SafeLongParser.parseLong(threadId), lineIndex, threadName, lineFlag, lineArray));
        return threads;
    }

    /**
     * Reads a saved report as UTF-8 JSON and stamps content.crashInfoBase.reportTime with the
     * current elapsed time in seconds. Returns null when the bytes cannot be read or the JSON is
     * invalid. If content or crashInfoBase is missing, the parsed JSON is still returned, just
     * without the stamp.
     */
    public static JSONObject readCrashJson(File file) {
        JSONObject tempJson = null;
        try {
            byte[] readFileBytes = FileUtils.readBytesFromFile(file);
            if (readFileBytes == null) {
                return null;
            }

            JSONObject crashJson = new JSONObject(new String(readFileBytes, Charset.forName("UTF-8")));
            // Keeping the parsed object before the nested lookups is what lets a file without
            // crashInfoBase still be returned.
            tempJson = crashJson;
            JSONObject contentJson = crashJson.getJSONObject("content");
            JSONObject crashInfoBaseJson = contentJson.getJSONObject("crashInfoBase");
            // reportTime is reset on every read, so a retried upload carries the time of that
            // attempt.
            crashInfoBaseJson.put("reportTime", CrashPlugin.getElapsedTime() / 1000);
            contentJson.put("crashInfoBase", crashInfoBaseJson);
            crashJson.put("content", contentJson);
        } catch (Throwable e) {
            Log2.error("Papm.Crash.Processor", "", e);
        }
        return tempJson;
    }

    /**
     * Uploads saved crash report files in crash-time order, only when CommonUtil.isCurrentProcess
     * passes. Files older than fourteen days, unreadable files and throttled files are deleted.
     * Each upload deletes its file on success or rewrites it smaller on HTTP 413.
     */
    static void checkCachedCrashFiles() {
        Application context = PapmContext.getInstance().getApplication();
        if (!CommonUtil.isCurrentProcess(context)) {
            Log2.debug("Papm.Crash.Processor", "checkCachedCrashFiles not main process, return.");
            return;
        }

        // Only regular files with the report suffix are picked. A null listing, for example from a
        // missing directory, ends the pass.
        File[] crashFileList = CrashFiles.crashReportDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file == null) {
                    return false;
                }
                if (!file.isFile()) {
                    return false;
                }
                String fileName = file.getName();
                if (TextUtils.isEmpty(fileName)) {
                    return false;
                }
                return fileName.endsWith(".pddcrash");
            }
        });
        if (crashFileList == null || crashFileList.length == 0) {
            Log2.debug("Papm.Crash.Processor", "checkCachedCrashFiles crashFiles is empty, return.");
            return;
        }

        // Orders by the text between the first "_" and the first ".", compared as strings.
        // Equal-length timestamps sort by time, but "999" sorts after "1000".
        Arrays.sort(crashFileList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByCrashTime((File) lhs, (File) rhs);
            }

            public int compareByCrashTime(File file1, File file2) {
                String fileName = file1.getName();
                String crashTime = SafeOperations.safeSubstringRange(fileName, fileName.indexOf("_") + 1, fileName.indexOf("."));
                String fileName2 = file2.getName();
                String crashTime2 = SafeOperations.safeSubstringRange(fileName2, fileName2.indexOf("_") + 1, fileName2.indexOf("."));
                return crashTime.compareTo(crashTime2);
            }
        });

        // Counts uploads started, not finished. Once six have started, the next eligible file
        // stops the pass, leaving it and all later files for a later call.
        int crashCount = 0;
        for (File crashFile : crashFileList) {
            if (crashFile != null) {
                String crashFileName = crashFile.getName();
                final String buddyFilePath = BuddyReportHelper.toBuddyFilePath(crashFile.getAbsolutePath());
                long crashTime = SafeLongParser.parseLong(SafeOperations.safeSubstringRange(crashFileName, crashFileName.indexOf("_") + 1, crashFileName.indexOf(".")));
                // Same fourteen-day limit as the tombstone scan. Both the report file and its
                // buddy file are dropped, with the reason "too old".
                if (CrashPlugin.getElapsedTime() - crashTime > 1209600000L) {
                    Log2.debug("Papm.Crash.Processor", "checkCachedCrashFiles too old file, return. crashTime: " + crashTime + " currentTime: " + CrashPlugin.getElapsedTime());
                    FileUtils.deleteFile(crashFile);
                    BuddyReportHelper.reportBuddyExceptionAndDelete(buddyFilePath, "CRASH_FULL", true, "too old");
                } else if (crashCount > 5) {
                    Log2.debug("Papm.Crash.Processor", "checkCachedCrashFiles upload > 20 one time, return.");
                    return;
                } else {
                    // A file that cannot be read or parsed is deleted, and its buddy file is
                    // reported as "no match".
                    final JSONObject crashJson = readCrashJson(crashFile);
                    if (crashJson == null) {
                        FileUtils.deleteFile(crashFile);
                        BuddyReportHelper.reportBuddyExceptionAndDelete(buddyFilePath, "CRASH_FULL", true, "no match");
                    } else {
                        try {
                            // The stack MD5 sits under content.appBase.otherData. If any of those
                            // objects is missing, the call throws, the catch below logs it, and
                            // the file stays for a later pass.
                            String crashStackMd5 = crashJson.optJSONObject("content").optJSONObject("appBase").optJSONObject("otherData").optString("crashStackMd5");
                            final long crashTimeFact = crashTime;
                            // When the limiter refuses this crash time and hash, the file is
                            // deleted without an upload.
                            if (!CrashUploadLimiter.shouldUpload(1, crashTime, crashStackMd5)) {
                                Log2.debug("Papm.Crash.Processor", "checkCachedCrashFiles can not upload frequent, return. crashTime: " + crashTimeFact + " currentTime: " + CrashPlugin.getElapsedTime());
                                FileUtils.deleteFile(crashFile);
                            } else {
                                Log2.debug("Papm.Crash.Processor", "checkCachedCrashFiles upload file: " + crashFile.getName());
                                final String finalCrashStackMd5 = crashStackMd5;
                                // On success, the file is deleted, the buddy report is sent, and
                                // the upload is recorded so the limiter can refuse repeats of the
                                // same crash.
                                ActionCallback uploadAction = new ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        Log2.debug("Papm.Crash.Processor", "upload saved files success: " + crashFile.getName());
                                        FileUtils.deleteFile(crashFile);
                                        BuddyReportHelper.reportBuddyException(buddyFilePath, "CRASH_FULL", true);
                                        CrashUploadLimiter.recordUpload(1, crashTimeFact, finalCrashStackMd5);
                                    }

                                    @Override
                                    public void onFailure(int code, String msg) {
                                        try {
                                            Log2.debug("Papm.Crash.Processor", "upload saved files failed： " + crashFile.getName());
                                            boolean isJavaCrash = crashFile.getName().startsWith("java");
                                            // HTTP 413 means the request body was too large.
                                            // logcat, pageLog and an existing fdList are blanked,
                                            // and the file is rewritten under the same subtype and
                                            // crash time, so the next attempt is smaller.
                                            if (code == 413) {
                                                JSONObject contentJson = crashJson.optJSONObject("content");
                                                JSONObject crashInfoBaseJson = contentJson.optJSONObject("crashInfoBase");
                                                crashInfoBaseJson.put("logcat", "");
                                                crashInfoBaseJson.put("pageLog", "");
                                                JSONObject appBaseJson = contentJson.optJSONObject("appBase");
                                                JSONObject otherDataJson = appBaseJson.optJSONObject("otherData");
                                                if (otherDataJson.has("fdList")) {
                                                    otherDataJson.put("fdList", "");
                                                }

                                                FileUtils.deleteFile(crashFile);
                                                String saveType2 = isJavaCrash ? "java" : "native";
                                                // Any file whose name starts with "java" is
                                                // rewritten as a "java" report, everything else as
                                                // "native".
                                                CrashBuilder.saveCrashInfoToFile(crashJson, saveType2, crashTime);
                                            }

                                            CrashEventListener iAppCrash = CrashPlugin.getInstance().getStats();
                                            if (iAppCrash != null) {
                                                iAppCrash.onThreadCount(isJavaCrash ? "JAVA_CRASH" : "NATIVE_CRASH", code);
                                            }
                                        } catch (Exception e) {
                                            Log2.warnWithCause("Papm.Crash.Processor", "crash upload failed callback error!", e);
                                        }
                                    }
                                };
                                // Uploads run asynchronously. The callbacks above may run after
                                // this loop and even after this method has returned.
                                HttpUploader.quickReport(crashJson, uploadAction, PapmContext.getInstance().getConfig().isEnabled());
                                crashCount++;
                            }
                        } catch (Throwable th) {
                            Log2.verbose("Papm.Crash.Processor", "checkCachedCrashFiles : " + Log.getStackTraceString(th));
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes to a temp file named "<final path>_<elapsedRealtime>", deletes the old report and
     * renames the temp file into place, so the final name never holds partial JSON. The final path
     * is returned whether or not the rename worked.
     */
    public static String saveCrashInfoToFile(JSONObject crashJson, String subType, long crashTime) {
        File crashFile = CrashFiles.crashReportFile(subType, crashTime);
        File tmpFile = new File(NullSafeOps.safeGetFilePath(crashFile) + "_" + SystemClock.elapsedRealtime());
        FileUtils.writeBytesToFile(crashJson.toString().getBytes(), tmpFile);
        FileUtils.deleteFile(crashFile);
        tmpFile.renameTo(crashFile);
        return NullSafeOps.safeGetFilePath(crashFile);
    }

    /**
     * Reads up to min(count, 10) crash records in the order CrashFiles.sortedCrashRecords returns
     * them. Unreadable or empty records are skipped, so the list can be shorter; for example,
     * count 25 with 4 files gives at most 4 beans. Returns null if anything throws.
     */
    static List<ExceptionBean> readRecentCrashInfos(String recordKey, int count) {
        try {
            int maxGetLength = Math.min(count, 10);
            List<ExceptionBean> detailList = new ArrayList(maxGetLength);
            File[] sortedRecordList = CrashFiles.sortedCrashRecords(recordKey);
            if (sortedRecordList != null) {
                int recordCount = Math.min(sortedRecordList.length, maxGetLength);
                for (int index = 0; index < recordCount; index++) {
                    File file = sortedRecordList[index];
                    ExceptionBean javaCrash = readCrashRecord(file);
                    if (javaCrash != null) {
                        detailList.add(javaCrash);
                    }
                }
            }
            return detailList;
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Crash.Processor", "getLastCrashInfo error.", e);
            return null;
        }
    }

    /**
     * Picks the newer of the last saved crash record and the reduced bean from the last tombstone
     * by name. When the crash times are equal, the saved record wins, because the comparison is
     * strict. Returns null when both are missing or something throws.
     */
    static ExceptionBean getLatestCrashInfo() {
        try {
            ExceptionBean crashRecordBean = readCrashRecord(CrashFiles.latestCrashRecord());
            ExceptionBean tombstone = parseLatestTombstone();

            ExceptionBean exceptionBeanResult = null;
            if (tombstone == null) {
                exceptionBeanResult = crashRecordBean;
            } else if (crashRecordBean == null) {
                exceptionBeanResult = tombstone;
            } else {
                long tombstoneTime = tombstone.getCrashTime();
                long javaTime = crashRecordBean.getCrashTime();
                if (tombstoneTime > javaTime) {
                    exceptionBeanResult = tombstone;
                } else {
                    exceptionBeanResult = crashRecordBean;
                }
            }

            return exceptionBeanResult;
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Crash.Processor", "getLatestCrashInfo error!", e);
            return null;
        }
    }

    /**
     * Asks CrashReportIntentService to upload one saved report. A Java DeadSystemException is
     * never sent, and false is also returned when the intent cannot be built or the foreground
     * fallback is blocked. Otherwise it returns true, even if no service start succeeded.
     */
    public static boolean startReportService(ExceptionBean exceptionBean, JSONObject jsonObject, String crashFilePath, String subType) {
        Log2.debug("Papm.Crash.Processor", "startReportService.");
        // Only Java beans (crash type 1) are checked against this exception name.
        if (exceptionBean.getCrashType() == 1 && NullSafeOps.safeStringEquals("android.os.DeadSystemException", exceptionBean.getExceptionName())) {
            Log2.debug("Papm.Crash.Processor", "startReportService DeadSystemException not start service.");
            return false;
        }

        CrashIntent crashIntent = null;
        Application application = PapmContext.getInstance().getApplication();
        try {
            crashIntent = CrashIntent.create(crashFilePath, subType);
        } catch (Throwable e) {
            Log2.error("Papm.Crash.Processor", "buildCrashIntent fail.", e);
        }

        if (crashIntent == null) {
            Log2.debug("Papm.Crash.Processor", "startReportService crashIntent is null, return");
            return false;
        }

        Intent crashIntentService = new Intent(application, CrashReportIntentService.class);
        crashIntentService.setAction("papm.crash.service.action.crashReport");
        crashIntentService.putExtra("hasCrashInfo", false);
        try {
            crashIntentService.putExtra("crashIntent", crashIntent);
        } catch (Throwable e) {
            Log2.error("Papm.Crash.Processor", "startReportService putExtra fail.", e);
            return false;
        }

        // If the saved file cannot be read, the JSON travels inside the intent instead. It is
        // first made smaller: the page URL, logcat, page log and register data are blanked and
        // only the crashing thread at index 0 is kept. Any failure here is logged and the intent
        // goes without the embedded JSON.
        File crashFile = new File(crashFilePath);
        if (!NullSafeOps.safeFileExists(crashFile) || !crashFile.canRead()) {
            try {
                jsonObject.optJSONObject("content").optJSONObject("appBase").optJSONObject("otherData").put("lastPageUrlWithParams", "");
                JSONObject crashInfoBaseJson = jsonObject.optJSONObject("content").optJSONObject("crashInfoBase");
                crashInfoBaseJson.put("logcat", "");
                crashInfoBaseJson.put("pageLog", "");
                crashInfoBaseJson.put("registerData", "");
                // Both builders put the crashing thread at index 0, so this keeps the crash stack
                // and drops the other threads.
                JSONObject threadBaseJson = jsonObject.optJSONObject("content").optJSONArray("threadBases").optJSONObject(0);
                JSONArray tmpArray = new JSONArray();
                tmpArray.put(threadBaseJson);
                jsonObject.optJSONObject("content").put("threadBases", tmpArray);
                crashIntentService.putExtra("hasCrashInfo", true);
                crashIntentService.putExtra("crashInfo", jsonObject.toString());
            } catch (Throwable th) {
                Log2.error("Papm.Crash.Processor", "rebuild crash json info fail.", th);
            }
        }

        ComponentName startService = null;
        try {
            startService = application.startService(crashIntentService);
            Log2.debug("Papm.Crash.Processor", "startService result: " + startService);
        } catch (Throwable th) {
            Log2.error("Papm.Crash.Processor", "", th);
        }

        String crashReportIntentServiceClassName = CrashReportIntentService.class.getName();
        // A null result or a different component means the plain start did not reach the report
        // service. The intent is then marked for a foreground start and handed to the plugin
        // config's onBackgroundReport.
        if (startService == null || !NullSafeOps.safeStringEquals(crashReportIntentServiceClassName, startService.getClassName())) {
            // From API 33 on, the fallback needs a NotificationManager with notifications enabled,
            // otherwise false is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationManager notificationManager = (NotificationManager) application.getSystemService("notification");
                if (notificationManager == null) {
                    Log2.debug("Papm.Crash.Processor", "startReportService SDK_INT >= 33 && NotificationManager == NULL");
                    return false;
                }

                if (!notificationManager.areNotificationsEnabled()) {
                    Log2.debug("Papm.Crash.Processor", "startReportService SDK_INT >= 33 && areNotificationsEnabled = false");
                    return false;
                }
            }

            crashIntentService.putExtra("isStartForeground", true);
            CrashPlugin.getInstance().getConfig().onBackgroundReport(application, crashIntentService);
        }
        return true;
    }

    /**
     * Takes the all-thread stack snapshot on a worker thread and waits at most timeout ms. A
     * timeout or error gives null. FutureTask.get with a timeout does not cancel the task, so the
     * snapshot may keep running after this returns.
     */
    private static Map<Thread, StackTraceElement[]> getAllStackTracesWithTimeout(long timeout) {
        FutureTask futureTask = new FutureTask(() -> getAllStackTraces());
        WorkThreadManager.getInstance().executeTask(futureTask);
        try {
            return (Map) futureTask.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log2.verbose("Papm.Crash.Processor", "getAllStackTraces time out!");
        } catch (Throwable th) {
            Log2.warnWithCause("Papm.Crash.Processor", "getAllStackTraces run error!", th);
        }
        return null;
    }

    /**
     * Gathers everything a Java crash report needs: thread stacks, provider extras, tags, maps,
     * device figures, logcat and thread infos. It then builds the bean, adds fdList and
     * crashStackMd5, and returns null when the plugin config filter rejects the bean or anything
     * throws.
     */
    private static ExceptionBean buildJavaCrashExceptionBean(Thread thread, Throwable throwable, Set<CrashReportCallback> crashCallback, long crashTime, boolean collectStacks) {
        try {
            // Thread stacks get a 1000 ms budget, so a stalled snapshot cannot hold up crash
            // handling longer than that.
            Map<Thread, StackTraceElement[]> allStackTraces = collectStacks ? getAllStackTracesWithTimeout(1000L) : null;
            Map<String, String> combinationExtraInfo = collectThrowableExtraInfo(throwable, crashCallback);
            // Tags are layered in order: config tags, common other data, page info from
            // AnrTimeRecorder, then custom info for type 1. A later source overrides an earlier
            // one.
            Map<String, String> tags = PapmContext.getInstance().getConfig().getTags();
            Map<String, String> commonOtherData = PapmContext.getInstance().getCommonOtherData();
            if (commonOtherData != null && !commonOtherData.isEmpty()) {
                tags.putAll(commonOtherData);
            }

            Map<String, String> anrExtraInfo = AnrTimeRecorder.getPageInfo();
            if (anrExtraInfo != null && !anrExtraInfo.isEmpty()) {
                tags.putAll(anrExtraInfo);
            }

            // The argument 1 matches the Java crash type used in the bean.
            Map<String, String> customInfo = CrashPlugin.getInstance().getConfig().getCustomInfo(1);
            if (customInfo != null && !customInfo.isEmpty()) {
                tags.putAll(customInfo);
            }

            // For Java crashes, only mapping lines of this package that mention .apk, .odex or
            // .vdex go into the "Maps" tag, as the consumer's label.
            boolean isCrashEnabled = CrashPlugin.getInstance().getConfig().isJavaCrashEnabled();
            if (isCrashEnabled) {
                String finalPackageName = PapmContext.getInstance().getApplication().getPackageName();
                FileUtils.FilteredLineVisitor lineVisitor = new FileUtils.FilteredLineVisitor(new FileUtils.LineFilter() {
                    @Override
                    public boolean test(String line) {
                        if (line == null) {
                            return false;
                        }
                        return line.contains(finalPackageName) && (line.contains(".apk") || line.contains(".odex") || line.contains(".vdex"));
                    }
                }, new MapsDump.MapsLineConsumer());
                FileUtils.forEachLine("/proc/self/maps", lineVisitor);
                tags.put("Maps", lineVisitor.getConsumer().getLabel());
            }

            // Tags are merged over the provider extras, so a tag overrides a provider key with the
            // same name. Foreground requires exactly "1", so case matters here, unlike the native
            // path.
            boolean isForeground = false;
            if (tags != null && !tags.isEmpty()) {
                combinationExtraInfo.putAll(tags);
                String isForeground2 = (String) NullSafeOps.safeMapGet(tags, "foreground");
                isForeground = "1".equals(isForeground2);
            }
            Application application = PapmContext.getInstance().getApplication();
            // Device figures, logcat tail, process memory and thread infos are read now, while the
            // crashing process is still alive.
            ExceptionBean exceptionBean = buildExceptionBeanWithThreads(throwable, thread,
                    crashTime, ProtocolConfig.getInstance().getInternalNo(), isForeground, DeviceUtil2.getAvailableMemory(application), DeviceUtil2.getTotalMemory(application), DeviceUtil2.getAvailableDataSize(), DeviceUtil2.getTotalDataSize(), combinationExtraInfo, CommonUtil.getLogcatTail(Process.myPid()), MemoryUtils.getProcessMemoryInfo(application), CommonUtil.getThreadInfos(), allStackTraces);

            // The fd list is put into the same map that was handed to the bean, after the bean was
            // built.
            if (CrashPlugin.getInstance().getConfig().isNativeCrashEnabled()) {
                boolean isProcessWhitelisted = CrashPlugin.getInstance().getConfig().isProcessWhitelisted(exceptionBean.getExceptionInfo());
                if (isProcessWhitelisted) {
                    combinationExtraInfo.put("fdList", CommonUtil.getOpenFdList());
                }
            }

            // The MD5 of the cleaned stack text lets CrashUploadLimiter recognise repeats of the
            // same Java crash when cached files are uploaded.
            String crashStackMd5 = CommonUtil.getStringMd5(exceptionBean.getCrashStacks());
            if (!TextUtils.isEmpty(crashStackMd5)) {
                combinationExtraInfo.put("crashStackMd5", crashStackMd5);
            }

            MapSanitizer.appendUdMap(combinationExtraInfo);
            Log2.debug("Papm.Crash.Processor", "onJvmCrashHappened: " + exceptionBean);
            // The filter sees the finished bean, including extras, and a rejected crash returns
            // null, so onJvmCrashHappened saves nothing.
            boolean isFilter = CrashPlugin.getInstance().getConfig().shouldSkipReport(exceptionBean);
            if (isFilter) {
                Log2.debug("Papm.Crash.Processor", "onJvmCrashHappened filter exceptionBean, return null.");
                return null;
            }
            return exceptionBean;
        } catch (Exception e) {
            Log2.errorWithCause("Papm.Crash.Processor", "buildJavaCrashExceptionBean error!", e);
            return null;
        }
    }
}
