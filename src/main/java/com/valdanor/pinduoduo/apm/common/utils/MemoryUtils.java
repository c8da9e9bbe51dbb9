/*
 * Collects process memory figures for APM reports: Java heap figures from Runtime, VmSize parsed
 * from /proc/self/status, and a multi-line text dump. The dump combines ActivityManager,
 * Debug.MemoryInfo, native heap, Runtime and selected /proc lines. The two file readers supply the
 * /proc data, and formatBytes and formatKb turn raw byte or kilobyte counts into readable units.
 * Each public method except formatMemoryString catches its own errors and falls back to null, -1,
 * an empty string, an empty list or partial output.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryUtils {

    /**
     * Matches a status line such as "VmSize:   123456 kB"; group 1 captures the kilobyte count.
     */
    private static final Pattern vmSizePattern = Pattern.compile("VmSize:\\s*(\\d+)\\s*kB");

    public static RuntimeMemoryInfo getRuntimeMemoryInfo() {
        try {
            long maxMemory = Runtime.getRuntime().maxMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();
            RuntimeMemoryInfo info = new RuntimeMemoryInfo(maxMemory, totalMemory, freeMemory);
            return info;
        } catch (Exception e) {
            Log2.warnWithCause("Papm.MemoryUtil", "getRuntimeMemoryInfo error!", e);
            return null;
        }
    }

    /**
     * @return VmSize 的大小，单位kb，返回-1表示未获取到
     */
    public static long getVirtualMemorySize() {
        try {
            // Only the first line starting with "VmSize" is examined; the reader returns "" when
            // the file can't be read or has no such line, which maps to -1 here.
            String content = readFirstLineStartingWith("/proc/self/status", "VmSize");
            if (TextUtils.isEmpty(content)) {
                return -1;
            }

            Matcher matcher = vmSizePattern.matcher(content);
            // For "VmSize:   123456 kB" this returns 123456; a line that doesn't match the pattern
            // falls through to -1.
            if (matcher.find()) {
                return SafeLongParser.parseLongOrDefault(matcher.group(1), -1);
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.MemoryUtil", "getCurVss error.", e);
        }
        return -1;
    }


    /**
     * Each item is a newline followed by "name：value", using a full-width colon. Below Jelly Bean
     * the method returns "" because ActivityManager.MemoryInfo.totalMem only exists from that API
     * level.
     */
    public static String getProcessMemoryInfo(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder(512);
        try {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo result = new android.app.ActivityManager.MemoryInfo();
            mActivityManager.getMemoryInfo(result);
            // ActivityManager values are in bytes and go through formatBytes, while the
            // Debug.MemoryInfo PSS and dirty values below are in kilobytes and go through
            // formatKb.
            stringBuilder.append("\ntotalMem\uff1a").append(formatBytes(result.totalMem));
            stringBuilder.append("\navailMem\uff1a").append(formatBytes(result.availMem));
            stringBuilder.append("\nthreshold\uff1a").append(formatBytes(result.threshold));
            stringBuilder.append("\nlowMemory\uff1a").append(result.lowMemory ? "yes" : "no");

            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);
            stringBuilder.append("\nDebug MemoryInfo:");
            stringBuilder.append("\nTotalPss\uff1a").append(formatKb(memoryInfo.getTotalPss()));
            stringBuilder.append("\ndalvikPss\uff1a").append(formatKb(memoryInfo.dalvikPss));
            stringBuilder.append("\nnativePss\uff1a").append(formatKb(memoryInfo.nativePss));
            stringBuilder.append("\notherPss\uff1a").append(formatKb(memoryInfo.otherPss));
            stringBuilder.append("\ndalvikPrivateDirty\uff1a").append(formatKb(memoryInfo.dalvikPrivateDirty));
            stringBuilder.append("\ndalvikSharedDirty\uff1a").append(formatKb(memoryInfo.dalvikSharedDirty));
            stringBuilder.append("\nnativePrivateDirty\uff1a").append(formatKb(memoryInfo.nativePrivateDirty));
            stringBuilder.append("\nnativeSharedDirty\uff1a").append(formatKb(memoryInfo.nativeSharedDirty));
            stringBuilder.append("\notherPrivateDirty\uff1a").append(formatKb(memoryInfo.otherPrivateDirty));
            stringBuilder.append("\notherSharedDirty\uff1a").append(formatKb(memoryInfo.otherSharedDirty));
            stringBuilder.append("\nNativeHeapAllocatedSize\uff1a").append(formatBytes(Debug.getNativeHeapAllocatedSize()));
            stringBuilder.append("\nNativeHeapSize\uff1a").append(formatBytes(Debug.getNativeHeapSize()));
            stringBuilder.append("\nNativeHeapFreeSize\uff1a").append(formatBytes(Debug.getNativeHeapFreeSize()));
            stringBuilder.append("\nRuntime.maxMemory\uff1a").append(formatBytes(Runtime.getRuntime().maxMemory()));
            stringBuilder.append("\nRuntime.totalMemory\uff1a").append(formatBytes(Runtime.getRuntime().totalMemory()));
            stringBuilder.append("\nRuntime.freeMemory\uff1a").append(formatBytes(Runtime.getRuntime().freeMemory()));

            // getMemoryStats exists only from Android M. Each value is parsed with
            // Double.parseDouble, so a non-numeric value throws, is caught below, and the report
            // ends with the text built so far.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Map<String, String> memoryStats = memoryInfo.getMemoryStats();
                if (memoryStats != null && !memoryStats.isEmpty()) {
                    Set<String> keySet = memoryStats.keySet();
                    for (String key : keySet) {
                        stringBuilder.append("\n").append(key).append("\uff1a").append(formatKb(Double.parseDouble((String) NullSafeOps.safeMapGet(memoryStats, key))));
                    }
                }
            }

            // Appends trimmed /proc lines as they appear in the file; a reader that fails returns
            // an empty list, so nothing is added for that file.
            List<String> list = MemoryUtils.readMatchingLines(
                    "/proc/self/status",
                    new String[]{"VmSize", "VmPeak", "FDSize", "Threads"});
            for (String s : list) {
                stringBuilder.append("\n").append(s);
            }

            list = MemoryUtils.readMatchingLines("/proc/self/limits", new String[]{"Max open files"});
            for (String s : list) {
                stringBuilder.append("\n").append(s);
            }

        } catch (Throwable t) {
            // Any failure, including a null context, stops the report at that point; the text
            // built so far is still returned.
            Log2.warnWithCause("Papm.MemoryUtil", "getProcessMemoryInfo error.", t);
        }
        return stringBuilder.toString();
    }

    /**
     * Parses a byte count given as text and formats it with formatBytes; null or empty input gives
     * "".
     */
    public static String formatMemoryString(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        long vSize = SafeLongParser.parseLong(value);
        return formatBytes(vSize);
    }

    /**
     * Uses the largest unit that the value strictly exceeds. Above 1073741824 it truncates to
     * whole mebibytes first, so 1610612736 gives 1536 and then "1.50 GB". Above 1048576 it
     * truncates to whole kibibytes, so 1572864 gives "1.50 MB". Above 1024 it divides directly, so
     * 2048 gives "2.00 KB". Up to 1024 inclusive it prints whole bytes, e.g. "1024 bytes".
     */
    public static String formatBytes(double bytes) {
        if (bytes > 1073741824.0) {
            return SafeCalls.formatSafely("%.2f GB", (int) (bytes / 1048576.0) / 1024.0f);
        } else if (bytes > 1048576.0) {
            return SafeCalls.formatSafely("%.2f MB", (int) (bytes / 1024.0) / 1024.0f);
        } else if (bytes > 1024.0) {
            return SafeCalls.formatSafely("%.2f KB", bytes / 1024.0);
        } else {
            return SafeCalls.formatSafely("%d bytes", (int) bytes);
        }
    }

    /**
     * The same scheme for values already in kilobytes: 2048 gives "2.00 MB", and 512.7 is
     * truncated to "512 KB".
     */
    public static String formatKb(double value) {
        if (value > 1048576.0) {
            return SafeCalls.formatSafely("%.2f GB", (int) (value / 1024.0) / 1024.0f);
        } else {
            return value > 1024.0 ? SafeCalls.formatSafely("%.2f MB", value / 1024.0) : SafeCalls.formatSafely("%d KB", (int) value);
        }
    }

    /**
     * @param fullFilePath 要读取的文件全路径
     * @return 以指定前缀开头的行，不包括换行符。不会返回null
     */
    public static List<String> readMatchingLines(String fullFilePath, String[] startStrings) {
        // Lines are trimmed before matching, and a line matching several prefixes is added only
        // once, in file order. On an I/O error the lines read so far are returned, and the reader
        // is closed in finally.
        List<String> list = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fullFilePath), 1024 * 2);
            String line;
            while ((line = reader.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                line = line.trim();
                for (String str : startStrings) {
                    if (line.startsWith(str)) {
                        list.add(line);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.MemoryUtil", "getProcessAndSystemInfo error.", e);
        } finally {
            FileUtils.closeQuietly(reader);
        }
        return list;
    }

    /**
     * @param fullFilePath 要读取的文件全路径
     * @return 第一个以指定前缀开头的行，不包括换行符。未找到或遇到异常返回空字符串，不会返回null
     */
    public static String readFirstLineStartingWith(String fullFilePath, String startString) {
        // Stops at the first trimmed line that starts with startString; finally closes the reader
        // on every path, including that early return.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fullFilePath), 1024 * 2);
            String line;
            while ((line = reader.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                line = line.trim();
                if (line.startsWith(startString)) {
                    return line;
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.MemoryUtil", "getProcessAndSystemInfo error.", e);
        } finally {
            FileUtils.closeQuietly(reader);
        }
        return "";
    }

    /**
     * Holds the three Runtime figures in bytes; SerializedName gives them Gson keys with a
     * "runtime" prefix, matching the toString labels.
     */
    public static class RuntimeMemoryInfo {
        @SerializedName("runtimeMaxMemory")
        public long maxMemory;
        @SerializedName("runtimeTotalMemory")
        public long totalMemory;
        @SerializedName("runtimeFreeMemory")
        public long freeMemory;

        public RuntimeMemoryInfo(long maxMemory, long totalMemory, long freeMemory) {
            this.maxMemory = maxMemory;
            this.totalMemory = totalMemory;
            this.freeMemory = freeMemory;
        }

        @Override
        public String toString() {
            return "runtimeMaxMemory:" + maxMemory + "\n"
                    + "runtimeTotalMemory:" + totalMemory + "\n"
                    + "runtimeFreeMemory:" + freeMemory + "\n";
        }
    }

}
