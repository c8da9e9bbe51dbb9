/*
 * Builds the on-disk locations used by crash handling and manages the per-process crash record
 * files. Tombstone and history paths sit under the Papm directory, keyed by the short process
 * name, and this process's paths are cached in static fields once Papm is initialized. Crash
 * records are files ending in _crash_record in the history directory. Sorting, finding the latest
 * and trimming all order them by string comparison of their names. Crash, wrong and ANR report
 * files share one report directory, which is created on demand.
 */
package com.valdanor.pinduoduo.apm.crash.report;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class CrashFiles {
    /**
     * Both caches stay empty until Papm is initialized. After that they are fixed to this
     * process's short name for the life of the process.
     */
    private static String historyDir;
    private static String tombstoneDir;

    /**
     * Gives <papmDir>/tombstone/<name>/, with a trailing separator.
     */
    public static String tombstoneDirFor(String processShortName) {
        try {
            return PapmContext.getInstance().getPapmDir() + File.separator + "tombstone" + File.separator + processShortName + File.separator;
        } catch (Throwable e) {
            return PapmContext.getInstance().getPapmDir() + File.separator + "tombstone" + File.separator + processShortName + File.separator;
        }
    }

    public static String tombstoneDir() {
        // Before Papm is initialized this returns an empty string and leaves the cache unfilled,
        // so a later call can still compute the path.
        if (!PapmContext.getInstance().isInitialized()) {
            Log2.verbose("Papm.CrashPlugin.CrashFiles", "please init Papm!");
            return "";
        }
        if (TextUtils.isEmpty(tombstoneDir)) {
            tombstoneDir = tombstoneDirFor(PapmContext.getInstance().getShortProcessName());
        }
        return tombstoneDir;
    }

    public static String historyDir() {
        if (!PapmContext.getInstance().isInitialized()) {
            Log2.verbose("Papm.CrashPlugin.CrashFiles", "please init Papm!");
            return "";
        }
        if (TextUtils.isEmpty(historyDir)) {
            historyDir = historyDirFor(PapmContext.getInstance().getShortProcessName());
        }
        return historyDir;
    }

    public static String historyDirFor(String processShortName) {
        if (!PapmContext.getInstance().isInitialized()) {
            Log2.verbose("Papm.CrashPlugin.CrashFiles", "please init Papm!");
            return "";
        }
        // Appending another separator gives <papmDir>/tombstone/<name>//history/; java.io.File
        // collapses the repeated separator when it parses the path.
        return tombstoneDirFor(processShortName) + File.separator + "history" + File.separator;
    }

    public static File[] currentCrashRecords() {
        return listCrashRecords(PapmContext.getInstance().getShortProcessName());
    }

    public static File[] listCrashRecords(String processShortName) {
        // listFiles returns null when the history directory does not exist or cannot be read, and
        // the callers below treat null like an empty result.
        File[] files = new File(historyDirFor(processShortName)).listFiles(new FileFilter() {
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
                return name.endsWith("_crash_record");
            }
        });
        return files;
    }

    /**
     * Sorts newest first by name: name2.compareTo(name1) puts the lexically largest name at index
     * 0. Returns null rather than an empty array when there are no records.
     */
    public static File[] sortedCrashRecords(String processShortName) {
        File[] recs = listCrashRecords(processShortName);
        if (recs == null || recs.length == 0) {
            return null;
        }
        Arrays.sort(recs, new Comparator() {
            public int compareByNameDesc(File f1, File f2) {
                String name1 = f1.getName();
                String name2 = f2.getName();
                return name2.compareTo(name1);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByNameDesc((File) o1, (File) o2);
            }
        });
        return recs;
    }

    public static File latestCrashRecord() {
        return latestCrashRecordIn(PapmContext.getInstance().getShortProcessName());
    }

    /**
     * A single pass keeps the lexically largest name, which is the same file sortedCrashRecords
     * would place first, without sorting.
     */
    public static File latestCrashRecordIn(String processShortName) {
        File[] recs = listCrashRecords(processShortName);
        if (recs == null || recs.length == 0) {
            return null;
        }
        File biggest = recs[0];
        String biggestName = biggest.getName();
        for (int i = 1; i < recs.length; i++) {
            String name = recs[i].getName();
            if (name.compareTo(biggestName) > 0) {
                biggest = recs[i];
                biggestName = name;
            }
        }
        return biggest;
    }

    /**
     * Keeps at most ten records for the current process by deleting the ones with the smallest
     * names.
     */
    public static void trimOldCrashRecords() {
        final int maxCount = 10;
        File[] recs = currentCrashRecords();
        if (recs == null) {
            return;
        }
        // For example, 13 records give excessCount 3, so three passes run and ten files remain.
        final int excessCount = recs.length - maxCount;
        if (excessCount <= 0) {
            return;
        }
        final int length = recs.length;
        // partial selection sort: delete the smallest names one by one
        for (int i = 0; i < excessCount; i++) {
            int index = i;
            String smallestName = recs[index].getName();
            for (int j = i + 1; j < length; j++) {
                String name = recs[j].getName();
                if (name.compareTo(smallestName) < 0) {
                    index = j;
                    smallestName = name;
                }
            }
            // Moving recs[i] into the freed slot keeps every file not yet deleted within
            // recs[i+1..]. Slot i is never read again, so it needs no update.
            File next = recs[index];
            recs[index] = recs[i];
            FileUtils.deleteFile(next);
        }
    }

    public static File crashReportDir() {
        // Every call checks for the directory and creates it if missing, so callers can build file
        // paths in it directly.
        File dir = new File(PapmContext.getInstance().getPapmDir(), "pdd_crash_report");
        if (!NullSafeOps.safeFileExists(dir)) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File crashReportFile(String type, long happenTime) {
        // The underscore before the time lets the buddy sweep find the time in the name.
        String fileName = type + "_" + happenTime + ".pddcrash";
        return new File(crashReportDir(), fileName);
    }

    public static File wrongReportFile(long happenTime) {
        // Wrong and ANR report names carry only the time and a suffix, with no underscore.
        String fileName = happenTime + ".pddwrong";
        return new File(crashReportDir(), fileName);
    }

    public static File anrReportFile(long happenTime) {
        String fileName = happenTime + ".pddanr";
        return new File(crashReportDir(), fileName);
    }
}
