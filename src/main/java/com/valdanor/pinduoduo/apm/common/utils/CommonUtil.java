/*
 * Collects process and device diagnostics for performance reports: process name, foreground state,
 * debuggable flag, manifest metadata, MD5 digests, logcat tails, thread names and open file
 * descriptors, plus date and size formatting helpers. Every method is static and keeps no state of
 * its own; the shared state read is the PapmContext singleton, which supplies cached process names
 * and the config that builds the logcat ProcessBuilder. getLogcatTail drives the private
 * appendLogcat once per log buffer, and isCurrentProcess relies on getProcessName, which prefers
 * the cached name and falls back to an ActivityManager scan. Most methods catch failures and
 * return a placeholder such as "", 0, false or "(error)" instead of throwing.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.system.Os;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用工具类
 */
public class CommonUtil {
    public static String getCurrentDate() {
        // Formats the current time with a two-digit year, slash-separated, in the default locale;
        // a new SimpleDateFormat is built on each call because that class is not thread-safe.
        return new SimpleDateFormat("yy/MM/dd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    public static String getLogcatTail(int pid) {
        // Concatenates three logcat tails for the given pid in fixed order: 200 lines of the main
        // buffer at debug level and up, then 50 system lines at warning and up, then 50 events
        // lines at info and up, each preceded by its own header, with one final newline.
        StringBuilder builder = new StringBuilder();
        appendLogcat(builder, pid, "main", 200, 'D');
        appendLogcat(builder, pid, "system", 50, 'W');
        appendLogcat(builder, pid, "events", 50, 'I');
        return builder.append("\n").toString();
    }

    public static String getProcessName(Context context) {
        // The name cached in PapmContext wins; the ActivityManager scan runs only when that name
        // is null or empty.
        String processName = PapmContext.getInstance().getProcessName();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        return getProcessNameFromSystem(context);
    }

    /**
     * Scans the running app processes for the entry whose pid matches this process; returns ""
     * when the service or list is missing, no entry matches, or the query throws.
     */
    public static String getProcessNameFromSystem(Context context) {
        String processName = "";
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processesList = am.getRunningAppProcesses();
                if (processesList != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : processesList) {
                        if (processInfo.pid == pid) {
                            processName = processInfo.processName;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.CommonUtil", "getProcessNameFromSystem error!", e);
        }
        return processName;
    }

    public static String getCachedAppId() {
        return PapmContext.getInstance().getShortProcessName();
    }

    /**
     * Returns the lowercase hex MD5 of the file contents, read in 1024-byte chunks, or a
     * placeholder: "(cannot read file)" when the file is null, not a regular file or unreadable,
     * and "(error)" when reading or digest setup throws.
     */
    public static String getFileMd5(File file) {
        try {
            if (file == null || !file.isFile() || !file.exists() || !file.canRead()) {
                Log2.verbose("Papm.CommonUtil", "getFileMd5 but file cannot read.");
                return "(cannot read file)";
            }

            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int len;
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }

            } catch (Exception e) {
                Log2.warnWithCause("Papm.CommonUtil", "getFileMd5 error:", e);
                return "(error)";
            } finally {
                FileUtils.closeQuietly(in);
            }

            byte[] md5Bytes = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5Bytes);// 16进制
            // BigInteger.toString(16) drops leading zeros, so the text is left-padded with spaces
            // to 32 characters and the spaces turned into '0'; a digest whose first byte is 0x0a
            // would otherwise print only 31 digits.
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (Exception e) {
            Log2.warnWithCause("Papm.CommonUtil", "getFileMd5 error:", e);
            return "(error)";
        }
    }

    /**
     * Same digest and zero padding as getFileMd5, but over the UTF-8 bytes of the string; any
     * throwable, including one from a null content, yields "unknown".
     */
    public static String getStringMd5(String content) {
        try {
            byte[] sourceBytes = content.getBytes("UTF-8");
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(sourceBytes);
            byte[] messageDigest = algorithm.digest();

            BigInteger bigInt = new BigInteger(1, messageDigest);// 16进制
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (Throwable thr) {
            return "unknown";
        }
    }

    public static long nanosToMillis(long nanos) {
        // Rounds half up: 1,500,000 ns gives 1.5 + 0.5 = 2.0 and returns 2, while 1,499,999 ns
        // gives 1.999999 and truncates to 1; every negative input maps to -1.
        return nanos < 0 ? -1 : (long) ((double) nanos / 1000000.0 + 0.5);
    }

    /**
     * Parses text shaped like "yyyy-MM-dd'T'HH:mm:ss.SSS+hhmm" by adding a separately parsed date
     * part, time part and hour shift; null or empty input returns 0.
     */
    public static long parseDateTimeToMillis(String datetime) {
        long timestamp = 0L;
        if (TextUtils.isEmpty(datetime)) {
            return timestamp;
        }

        try {
            // Input without a 'T', or a time part without a '+', makes a later array index out of
            // bounds, which the outer catch turns into 0.
            String[] dateAndTime = datetime.split("T");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The date part is read as midnight in the default time zone.
            timestamp = dateFormat.parse(dateAndTime[0]).getTime();

            String[] timeAndZone = dateAndTime[1].split("\\+");
            SimpleDateFormat timeFormat =new SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault());
            try {
                // A failure here is only printed, so the result keeps the date and the zone shift
                // but loses the time of day.
                timestamp += timeFormat.parse(timeAndZone[0]).getTime();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }

            // Every "00" is removed before parsing, so "0800" becomes "08"; the parsed hour count
            // times 3,600,000 is added, e.g. 8 adds 28,800,000 ms.
            String shiftStr = timeAndZone[1].replace("00", "");
            int timeShift = SafeIntParser.parseInt(shiftStr);
            timestamp = timestamp + 3600 * timeShift * 1000;
        } catch (Throwable throwable) {
            throwable.printStackTrace(); // parse failed, return 0
            return 0L;
        }
        return timestamp;
    }

    public static String formatDateTime(long date) {
        // Negative times and formatting failures both yield ""; otherwise the result is local
        // "yyyy-MM-dd HH:mm:ss".
        if (date < 0) {
            return "";
        }

        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(date));
        } catch (Exception e) {
            Log2.warnWithCause("Papm.CommonUtil", "format date error!", e);
        }
        return "";
    }

    // 监测程序是否在前端
    public static boolean isAppInForeground(Context context) {
        ActivityManager systemService = (ActivityManager) SafeOperations.safeGetSystemService(context, "activity");
        boolean isInForground = false;
        if (systemService != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
            try {
                runningAppProcesses = systemService.getRunningAppProcesses();

            } catch (Throwable e) {
                Log2.warnWithCause("Papm.CommonUtil", "", e);
            }
            // A failed query leaves the list null, which is reported as not in foreground.
            if (runningAppProcesses == null) {
                return false;
            }
            Iterator it = SafeOperations.safeListIterator(runningAppProcesses);
            while (it.hasNext()) {
                ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) it.next();
                // Only the first entry whose process name equals the package name, the app's
                // default process, decides the result; the loop breaks there whether or not it is
                // in foreground.
                if (runningAppProcessInfo != null && runningAppProcessInfo.processName != null && SafeOperations.safeStringEquals(runningAppProcessInfo.processName, SafeOperations.safeGetPackageName(context))) {
                    // IMPORTANCE_VISIBLE counts too, so an app that is visible but not focused
                    // also returns true.
                    if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        isInForground = true;
                    }
                    break;
                }
            }
        }
        return isInForground;
    }

    /**
     * 获取内部编号
     */
    public static String getInternalNo(Context context) {
        // 从AndroidManifest.xml中获取 volantis.internalNo
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

        } catch (Throwable e) {
            Log2.warnWithCause("Papm.CommonUtil", "", e);
        }

        // Each failure point returns its own fixed code, ending in 0, 1 or 2, so a caller can tell
        // a missing ApplicationInfo, a missing meta-data bundle and a missing or empty value
        // apart.
        if (applicationInfo == null) {
            return "1000000000000";
        }

        Bundle bundle = applicationInfo.metaData;
        if (bundle == null) {
            return "1000000000001";
        }
        String internalNo = bundle.getString("volantis.internalNo");
        if (!TextUtils.isEmpty(internalNo)) {
            // Every 'L' character is stripped, so a value stored as "123L" comes back as "123"; a
            // value made only of 'L's becomes empty and falls through to the last code.
            internalNo = internalNo.replace("L", "");
        }

        if (TextUtils.isEmpty(internalNo)) {
            return "1000000000002";
        }

        return internalNo;
    }


    /**
     * True only when this process's name equals the package name, the default name of the app's
     * main process; processes whose name carries a suffix such as ":remote" return false, as does
     * an empty package name.
     */
    public static boolean isCurrentProcess(Context context) {
        String packageName = SafeOperations.safeGetPackageName(context);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        String mainProcess = packageName;
        String procName = CommonUtil.getProcessName(context);
        return SafeOperations.safeStringEquals(mainProcess, procName);
    }

    public static boolean isDebuggable(Context context) {
        try {
            // Tests FLAG_DEBUGGABLE in the app's flags; a null ApplicationInfo or any throwable
            // gives false.
            return context.getApplicationInfo() != null && ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Writes the size as comma-separated units, keeping at most the two largest: below 1 KB bytes
     * only, below 1 MB KB and bytes, below 1 GB MB and KB, otherwise GB and MB; units that come
     * out zero are omitted.
     */
    public static String formatFileSize(long sizeBytes) {
        StringBuilder result = new StringBuilder();
        long gb, mb, kb, b;
        boolean neg = false;
        // Negative sizes are formatted from their absolute value and wrapped, so -2048 gives
        // "-(2KB)".
        if (sizeBytes < 0) {
            result.append("-(");
            neg = true;
            sizeBytes = 0 - sizeBytes;
        }
        if (sizeBytes < 1024) { // 1KB
            gb = mb = kb = 0;
            b = sizeBytes;
        } else if (sizeBytes < 1024 * 1024) { // 1MB
            gb = mb = 0;
            kb = sizeBytes / 1024;
            b = sizeBytes % 1024;
        } else if (sizeBytes < 1024 * 1024 * 1024) {
            gb = 0;
            mb = sizeBytes / (1024 * 1024);
            // Bytes below one kilobyte are dropped in this range, so 1,049,700 gives "1MB,1KB".
            kb = (sizeBytes - mb * 1024 * 1024) / 1024;
            b = 0;
        } else {
            gb = sizeBytes / (1024 * 1024 * 1024);
            mb = (sizeBytes - gb * 1024 * 1024 * 1024) / (1024 * 1024);
            kb = b = 0;
        }
        // Tracks whether a unit was already written so commas go only between units; 1536 gives
        // "1KB,512B".
        boolean separator = false;
        if (gb != 0) {
            result.append(gb);
            result.append("GB");
            separator = true;
        }
        if (mb != 0) {
            if (separator)
                result.append(",");
            result.append(mb);
            result.append("MB");
            separator = true;
        }
        if (kb != 0) {
            if (separator)
                result.append(",");
            result.append(kb);
            result.append("KB");
            separator = true;
        }
        if (b != 0) {
            if (separator)
                result.append(",");
            result.append(b);
            result.append("B");
        } else if (!separator) {
            result.append("0");
        }
        if (neg)
            result.append(")");

        return result.toString();
    }

    public static String getBrand() {
        // Upper-cases with the default locale; an empty or null BRAND gives "".
        return TextUtils.isEmpty(Build.BRAND) ? "" : Build.BRAND.toUpperCase();
    }

    /**
     * Runs logcat in dump mode (-d) so it exits after printing, and appends to dest a header
     * echoing the full command, then the matching lines.
     */
    private static void appendLogcat(StringBuilder dest, int forPid, String bufferName, int nitems, char level) {
        // The --pid option is used only from Android N on; older versions are filtered by text
        // while reading.
        boolean newFilter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        String pidString = Integer.toString(forPid);
        // Padding the pid with spaces matches the pid column of threadtime lines without hitting
        // longer numbers that contain it, e.g. pid 12 does not match " 123 ".
        String pidString2 = " " + pidString + " ";

        // 旧版本无 --pid 过滤，多取一些行再按 pid 筛选
        int numArg = newFilter ? nitems : (int) (nitems * 1.2);

        // With nitems 200 the -t count is 200 on N and later and 240 before it; this list is both
        // the command run and the text shown in the header.
        List<String> args = new ArrayList<>();
        args.add("/system/bin/logcat");
        args.add("-b");
        args.add(bufferName);
        args.add("-d");
        args.add("-v");
        args.add("threadtime");
        args.add("-t");
        args.add(Integer.toString(numArg));

        if (newFilter) {
            args.add("--pid");
            args.add(pidString);
        }

        // A "*:D"-style filter keeps every tag at the given priority or higher.
        String filter = "*:" + level;
        args.add(filter);

        Object[] displayArgs = args.toArray();
        dest.append("--------- tail end of log ").append(bufferName).append(" (").append(TextUtils.join(" ", displayArgs)).append(")\n");
        BufferedReader bufferReader = null;
        Process logcatProc = null;
        try {
            Collection<? extends String> cmd = args;
            // The process is built through the config's createProcessBuilder, passing this class
            // name, rather than with a plain ProcessBuilder.
            ProcessBuilder builder = PapmContext.getInstance().getConfig().createProcessBuilder(cmd, CommonUtil.class.getName());
            logcatProc = builder.start();
            int numLines = 0;
            bufferReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));
            String readLine;
            while ((readLine = bufferReader.readLine()) != null) {
                // Before N, lines lacking the padded pid are skipped and not counted, so the
                // output can hold fewer than nitems lines.
                if (!newFilter && !readLine.contains(pidString2)) {
                    continue;
                }
                dest.append(readLine).append("\n");
                numLines++;
            }

            Log2.debug("Papm.CommonUtil", "logcat line count is: " + numLines);
        } catch (Throwable thr) {
            Log2.error("Papm.CommonUtil", "get logcat error.", thr);
        } finally {
            // The reader and the error stream are closed in separate try blocks and the process is
            // destroyed even when reading failed, so the logcat child does not outlive the call.
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (Throwable thr) {
                    Log2.error("Papm.CommonUtil", "get logcat error.", thr);
                }
            }
            if (logcatProc != null) {
                try {
                    logcatProc.getErrorStream().close();
                } catch (Throwable thr) {
                    Log2.error("Papm.CommonUtil", "get logcat error.", thr);
                }
                logcatProc.destroy();
            }
        }
    }

    /**
     * Returns name and priority for threads of the main thread's ThreadGroup, but only when
     * /proc/self/task lists at least 400 entries; below that, or when the directory cannot be
     * listed, the array is empty.
     */
    public static JSONArray getThreadInfos() {
        JSONArray res = new JSONArray();
        File fd = new File("/proc/self/task/");
        int count = 0;
        File[] f = fd.listFiles();
        if (null != f) {
            count = f.length;
        }
        if (count < 400) {
            //数量太少没必要采集
            return res;
        }
        ThreadGroup group = Looper.getMainLooper().getThread().getThreadGroup();
        if (group == null) {
            return res;
        }

        final int threadCountEst = group.activeCount();
        // activeCount is only an estimate and enumerate drops threads that do not fit, so the
        // array gets 50% headroom; an estimate of 500 allocates 750 slots.
        final Thread[] threads = new Thread[threadCountEst + (threadCountEst / 2)];

        // 最多记录1000个线程
        final int numThreads = Math.min(group.enumerate(threads), 1000);
        for (int i = 0; i < numThreads; i++) {
            if (threads[i] != null) {
                String name = threads[i].getName();
                if (!TextUtils.isEmpty(name)) {
                    // Zero-width spaces are removed first, so names made only of them count as
                    // empty and are skipped.
                    name = name.replace("\u200b", "");
                }
                if (!TextUtils.isEmpty(name)) {
                    // Names are cut to at most 40 characters.
                    name = SafeOperations.safeSubstring(name, 0, Math.min(NullSafeOps.safeLength(name), 40));
                    int priority = threads[i].getPriority();
                    JSONObject node = new JSONObject();
                    try {
                        node.put("threadName", name);
                        node.put("priority", priority);

                    } catch (Throwable e) {
                        Log2.errorWithCause("Papm.CommonUtil", "", e);
                    }
                    // A failing put is logged and the partly filled node is still added.
                    res.put(node);
                }
            }
        }
        return res;
    }

    /**
     * Lists the link targets of this process's open file descriptors, one per line, each cut to
     * 100 characters, for at most 2048 descriptors; returns "" before Lollipop, where
     * android.system.Os is not available, or when /proc/self/fd cannot be listed.
     */
    public static String getOpenFdList() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }

        final String path = "/proc/self/fd";
        File file = new File(path);
        final File[] fdList = file.listFiles();
        if (fdList == null) {
            return "";
        }

        final int maxFiles = 2048;
        final int fdCount = Math.min(fdList.length, maxFiles);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < fdCount; i++) {
            try {
                String fileName = Os.readlink(fdList[i].getAbsolutePath());
                if (!TextUtils.isEmpty(fileName)) {
                    result.append(fileName.substring(0, Math.min(fileName.length(), 100)) + "\n");
                }
            } catch (Throwable e) {
                // A readlink failure, such as for a descriptor closed after the listing, is logged
                // and skipped so the remaining descriptors are still read.
                Log2.errorWithCause("Papm.CommonUtil", "listFd error", e);
            }
        }

        return result.toString();
    }

    /**
     * Returns 32 hex characters, a random UUID without its dashes, or "" if generation throws.
     */
    public static String getRandomUuid() {
        String uuid = "";
        try {
            uuid = UUID.randomUUID().toString().replace("-", "");
        } catch (Throwable tr) {
            Log2.warn("Papm.CommonUtil", "getRandomUUID error:", tr);
        }
        return uuid;
    }
}
