/*
 * Writes a small JSON marker file with a .buddy suffix beside each crash or ANR report, and later
 * turns those markers into event 91195. The save methods store the process name, type, app version
 * and SDK level in the marker and return its path. reportBuddyExceptionAndDelete reads a marker
 * back, queues the event on a work thread and deletes the file. checkCachedBuddyFiles sweeps
 * markers left by earlier runs, deleting old ones and reporting a few per call. Every public step
 * except the path helpers first checks the config flag cached by isBuddyEnabled.
 */
package com.valdanor.pinduoduo.apm.crash.report;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.data.ProcessVersionInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class BuddyReportHelper {
    /**
     * Holds the config flag as the string "true" or "false". It is null until isBuddyEnabled first
     * reads the config, and after that the config is not read again for the life of the process.
     */
    private static String buddyEnabled;

    /**
     * This only appends the suffix. A null path gives an empty string, not "null.buddy".
     */
    public static String toBuddyFilePath(String filePath) {
        if (filePath == null) {
            Log2.debug("Papm.Crash.BuddyReportHelper", "toBuddyFilePath: null param.");
            return "";
        }
        return filePath + ".buddy";
    }

    /**
     * The marker name is the crash report name plus .buddy. For example, type CRASH and time 1700
     * give CRASH_1700.pddcrash.buddy in the crash report directory.
     */
    public static File buddyFileFor(String type, long crashHappendTime) {
        String fileName = CrashFiles.crashReportFile(type, crashHappendTime).getName() + ".buddy";
        return new File(CrashFiles.crashReportDir(), fileName);
    }

    /**
     * ANR markers have no type prefix: time 1700 gives 1700.pddanr.buddy. They sit in the same
     * directory as crash markers, so checkCachedBuddyFiles picks them up too.
     */
    public static File anrBuddyFile(long anrHappendTime) {
        String fileName = CrashFiles.anrReportFile(anrHappendTime).getName() + ".buddy";
        return new File(CrashFiles.crashReportDir(), fileName);
    }

    /**
     * Returns the marker path, or an empty string when buddy reporting is off.
     */
    public static String saveCrashInfo(String crashType, long crashHappenTime) {
        if (!isBuddyEnabled()) {
            Log2.debug("Papm.Crash.BuddyReportHelper", "saveBuddyCrashInfo2File disable. return.");
            return "";
        }
        File buddyFile = buddyFileFor(crashType, crashHappenTime);

        // write to a temporary file first, then move it in place
        File tempFile = new File(NullSafeOps.safeGetFilePath(buddyFile) + "_" + SystemClock.elapsedRealtime());
        // The temporary name ends in an underscore plus elapsed realtime rather than .buddy, so
        // the sweep's name filter skips a half-written file.
        FileUtils.writeBytesToFile(JsonFormatUtils.toJson(createExceptionBean("CRASH")).getBytes(), tempFile);

        // The old marker for the same type and time is deleted before the rename, so only the
        // newly written content is left under the .buddy name.
        FileUtils.deleteFile(buddyFile);
        tempFile.renameTo(buddyFile);
        return NullSafeOps.safeGetFilePath(buddyFile);
    }

    public static String saveAnrInfo(long anrHappenTime) {
        if (!isBuddyEnabled()) {
            Log2.debug("Papm.Crash.BuddyReportHelper", "saveBuddyAnrInfo2File disable. return.");
            return "";
        }
        File buddyFile = anrBuddyFile(anrHappenTime);

        // Unlike saveCrashInfo, the ANR marker is written straight to its final name, without a
        // temporary file.
        FileUtils.writeBytesToFile(JsonFormatUtils.toJson(createExceptionBean("ANR")).getBytes(), buddyFile);
        return NullSafeOps.safeGetFilePath(buddyFile);
    }

    public static void reportBuddyException(final String buddyFilePath, final String type, final boolean isCacheBuddy) {
        reportBuddyExceptionAndDelete(buddyFilePath, type, isCacheBuddy, "");
    }

    /**
     * Reports a marker written by saveCrashInfo or saveAnrInfo, using the caller's type, cache
     * flag and note. If the content is empty or does not parse, the method returns early and the
     * file stays on disk. After that, only the age check in checkCachedBuddyFiles removes such a
     * file.
     */
    public static void reportBuddyExceptionAndDelete(final String buddyFilePath, final String type, final boolean isCacheBuddy, String buddyNote) {
        if (!isBuddyEnabled()) {
            Log2.debug("Papm.Crash.BuddyReportHelper", "reportBuddyExceptionAndDelete disable. return.");
            return;
        }
        String content = FileUtils.readFileAsString(buddyFilePath);
        if (TextUtils.isEmpty(content)) {
            Log2.debug("Papm.Crash.BuddyReportHelper", "buddy exception info is empty, return!");
            return;
        }


        ProcessVersionInfo exceptionBean = JsonFormatUtils.fromJson(content, ProcessVersionInfo.class);
        if (exceptionBean == null) {
            Log2.debug("Papm.Crash.BuddyReportHelper", "BuddyExceptionBean is null, return.");
            return;
        }
        // LinkedHashMap keeps the parameters in insertion order when they are passed to
        // reportEvent.
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("processName", exceptionBean.processName);
        params.put("appVersion", exceptionBean.appVersion);
        params.put("osVersion", exceptionBean.osVersion);
        params.put("isCache", String.valueOf(isCacheBuddy));
        params.put("type", type);
        params.put("note", buddyNote);
        // The event is sent on a work thread with the values already copied out of the file. That
        // is why the marker can be deleted right after scheduling, without waiting for the report
        // to finish.
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin.getInstance().getConfig().reportEvent(91195, params, null);
                } catch (Throwable e) {
                    // Any failure from the config or the reporter is logged and swallowed here, so
                    // it never escapes the worker task.
                    Log2.error("Papm.Crash.BuddyReportHelper", "reportBuddyException failed", e);
                }
            }
        });
        deleteQuietly(buddyFilePath);
    }

    /**
     * Runs only when CommonUtil.isCurrentProcess accepts the application; the other branch logs
     * this as not being the main process.
     */
    public static void checkCachedBuddyFiles() {
        if (!isBuddyEnabled()) {
            Log2.debug("Papm.Crash.BuddyReportHelper", "checkCachedBuddyFiles disable. return.");
            return;
        }
        if (CommonUtil.isCurrentProcess(PapmContext.getInstance().getApplication())) {
            File[] buddyFiles = CrashFiles.crashReportDir().listFiles(new FileFilter() {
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
                    return name.endsWith(".buddy");
                }
            });

            if (buddyFiles != null && buddyFiles.length != 0) {
                // oldest first, by the time part of the file name
                Arrays.sort(buddyFiles, new Comparator() {
                    public int compareFiles(File file1, File file2) {
                        String fileName1 = file1.getName();
                        // Takes the text between the first underscore and the first dot, so
                        // CRASH_1700.pddcrash.buddy gives 1700. The ANR name 1700.pddanr.buddy has
                        // no underscore, so the slice starts at index 0 and also gives 1700. These
                        // slices are compared as text, not as numbers.
                        String dateString1 = SafeOperations.safeSubstringRange(fileName1, fileName1.indexOf("_") + 1, fileName1.indexOf("."));
                        String fileName2 = file2.getName();
                        String dateString2 = SafeOperations.safeSubstringRange(fileName2, fileName2.indexOf("_") + 1, fileName2.indexOf("."));
                        return dateString1.compareTo(dateString2);
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File) o1, (File) o2);
                    }
                });
                int uploaded = 0;
                for (File file : buddyFiles) {
                    if (file == null) {
                        continue;
                    }
                    String fileName3 = file.getName();
                    // Uses the same slice as the comparator, parsed as a long for the age check.
                    long buddyFileTimestamp = SafeLongParser.parseLong(SafeOperations.safeSubstringRange(fileName3, fileName3.indexOf("_") + 1, fileName3.indexOf(".")));
                    long currentTime = CrashPlugin.getElapsedTime();
                    // The limit is 2*7*24*60*60*1000 = 1,209,600,000, which is two weeks in
                    // milliseconds. Older markers are deleted without being reported.
                    if (currentTime - buddyFileTimestamp > 2 * 7 * 24 * 60 * 60 * 1000L) {
                        Log2.debug("Papm.Crash.BuddyReportHelper", "checkCachedBuddyFiles too old file, return. occurTime: " + buddyFileTimestamp + " currentTime: " + currentTime);
                        FileUtils.deleteFile(file);
                    } else {
                        // The check runs before the increment, so counts 0 through 5 pass and at
                        // most six markers are reported per call. Returning here also skips the
                        // age check on the remaining files.
                        if (uploaded > 5) {
                            Log2.debug("Papm.Crash.BuddyReportHelper", "checkCachedBuddyFiles upload > 5 one time, return.");
                            return;
                        }
                        Log2.debug("Papm.Crash.BuddyReportHelper", "checkCachedBuddyFiles upload file: " + file.getName());

                        // Every swept marker, ANR ones included, is reported as CRASH_FULL with
                        // the cache flag set. That call deletes the marker once its content
                        // parses.
                        BuddyReportHelper.reportBuddyException(file.getAbsolutePath(), "CRASH_FULL", true);
                        uploaded++;
                    }
                }
                return;
            }
            Log2.debug("Papm.Crash.BuddyReportHelper", "checkCachedBuddyFiles buddyFiles is empty, return.");
        } else {
            Log2.debug("Papm.Crash.BuddyReportHelper", "checkCachedBuddyFiles not main process, return.");
        }
    }

    /**
     * A null path makes the File constructor throw NullPointerException, which is caught and
     * logged like any other failure.
     */
    public static void deleteQuietly(String filePath) {
        try {
            File file = new File(filePath);
            FileUtils.deleteFile(file);
        } catch (Throwable e) {
            Log2.error("Papm.Crash.BuddyReportHelper", "", e);
        }
    }

    private static boolean isBuddyEnabled() {
        if (buddyEnabled == null) {
            buddyEnabled = CrashPlugin.getInstance().getConfig().isBuddyReportEnabled() ? "true" : "false";
        }
        return NullSafeOps.safeStringEquals(buddyEnabled, "true");
    }

    /**
     * Captures the process name, app version and SDK level at save time. A later report therefore
     * carries the values of the process that crashed, not those of the process sending the report.
     */
    private static ProcessVersionInfo createExceptionBean(String type) {
        return new ProcessVersionInfo(
            PapmContext.getInstance().getProcessName(),
            type,
            PapmContext.getInstance().getConfig().getAppVersion(),
            String.valueOf(Build.VERSION.SDK_INT)
        );
    }
}
