/*
 * Maps ANR marker file names (.sigquit_anr) to their companion trace (.sigquit_trace) and extra
 * (.trace_extra) names, and sweeps these three kinds of file from the crash tombstone directory.
 * cleanCachedTraceFiles reads the millisecond timestamp before the first underscore of each name.
 * It deletes files that are too old or whose marker is gone, and hands recent marker files to
 * AnrTraceProcessor for parsing and upload. Every deletion goes through deleteCacheFile, which
 * reports a reason tag to the crash stats listener.
 */
package com.valdanor.pinduoduo.apm.anr.trace;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.callback.CrashEventListener;
import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.report.CrashFiles;

import java.io.File;
import java.io.FilenameFilter;

public class TraceExtraPathHelper {

    /**
     * Only a name ending in .sigquit_anr is mapped; for example, "123_x.sigquit_anr" becomes
     * "123_x.sigquit_trace", and anything else gives "". replace swaps every occurrence of the
     * suffix, not just the last one.
     */
    public static String toTraceFileName(String anrFileName) {
        String ret = "";
        if (!TextUtils.isEmpty(anrFileName) && anrFileName.endsWith(".sigquit_anr")) {
            ret = anrFileName.replace(".sigquit_anr", ".sigquit_trace");
        }
        return ret;
    }

    public static String toTraceExtraName(String anrFileName) {
        String ret = "";
        if (!TextUtils.isEmpty(anrFileName) && anrFileName.endsWith(".sigquit_anr")) {
            ret = anrFileName.replace(".sigquit_anr", ".trace_extra");
        }
        return ret;
    }

    /**
     * Same as toTraceExtraName, but starting from a .sigquit_trace name.
     */
    public static String toTraceExtraNameFromTrace(String anrFileName) {
        String ret = "";
        if (!TextUtils.isEmpty(anrFileName) && anrFileName.endsWith(".sigquit_trace")) {
            ret = anrFileName.replace(".sigquit_trace", ".trace_extra");
        }
        return ret;
    }

    public static void cleanCachedTraceFiles() {
        try {
            PluginCallback callback = CrashPlugin.getInstance().getConfig();
            // The sweep runs only when compression is enabled in the crash plugin config.
            if (callback == null || !callback.isCompressEnabled()) {
                return;
            }
            File dir = new File(CrashFiles.tombstoneDir());
            if (!dir.exists() || !dir.canRead()) {
                Log2.verbose("Papm.TraceFileHelper",
                    "checkCachedAnrTraceFiles dir not exist or unread, return.");
                return;
            }
            File[] anrFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (TextUtils.isEmpty(name)) {
                        return false;
                    }
                    return name.endsWith(".sigquit_anr") || name.endsWith(".sigquit_trace") || name.endsWith(".trace_extra");
                }
            });
            if (anrFiles == null || anrFiles.length == 0) {
                Log2.debug("Papm.TraceFileHelper",
                    "checkCachedAnrTraceFiles anr file is empty, return.");
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            for (File f : anrFiles) {
                try {
                    String fileName = f.getName();
                    // The part before the first underscore must be a millisecond timestamp. A name
                    // like "_" splits into no parts and is skipped without deletion; a prefix that
                    // cannot be parsed gets the file deleted.
                    String[] strings = fileName.split("_");
                    if (strings.length == 0) {
                        continue;
                    }
                    long timestamp = SafeLongParser.parseLongOrDefault(strings[0], -1);
                    if (timestamp == -1) {
                        deleteCacheFile("cache_file_name_error", f);
                        continue;
                    }

                    if (fileName.endsWith(".trace_extra")) {
                        // Files older than 7 days (604800000 ms) are deleted. Files between 1 and
                        // 7 days old are deleted only if their .sigquit_anr marker is gone.
                        // Younger files, and files stamped in the future, are kept.
                        long interval = currentTimeMillis - timestamp;
                        if (interval > 7 * 24 * 60 * 60 * 1000L) {
                            deleteCacheFile("cache_extra_file_too_old", f);
                        } else if (interval > 24 * 60 * 60 * 1000L) {
                            if (!isExtraFileAnr(f)) {
                                deleteCacheFile("cache_extra_file_not_anr", f);
                            }
                        }
                    } else if (fileName.endsWith(".sigquit_trace")) {
                        long interval = currentTimeMillis - timestamp;
                        if (interval > 7 * 24 * 60 * 60 * 1000L) {
                            deleteCacheFile("cache_trace_file_too_old", f);
                        } else if (interval > 24 * 60 * 60 * 1000L) {
                            if (!isTraceFileAnr(f)) {
                                deleteCacheFile("cache_trace_file_not_anr", f);
                            }
                        }
                    } else if (fileName.endsWith(".sigquit_anr")) {
                        long interval = currentTimeMillis - timestamp;
                        if (interval > 7 * 24 * 60 * 60 * 1000L) {
                            // An expired marker is deleted here and again through deleteCacheFile,
                            // which also records the reason. A marker up to 7 days old is handed
                            // off for parsing and upload instead.
                            FileUtils.deleteFile(f);
                            deleteCacheFile("cache_anr_flag_file_too_old", f);
                        } else {
                            AnrTraceProcessor.parseAndUploadAnrInfo(f.getPath(), true, null);
                        }
                    } else {
                        deleteCacheFile("cache_file_name_error", f);
                    }
                } catch (Throwable e) {
                    Log2.error("Papm.TraceFileHelper",
                        "checkCachedAnrTraceFiles error：", e);
                }
            }
        } catch (Exception e) {
            Log2.error("Papm.TraceFileHelper", "checkCachedAnrTraceFiles error: ", e);
        }
    }

    /**
     * Returns true only for an existing .sigquit_trace file whose sibling, at the same path with
     * .sigquit_anr, also exists.
     */
    private static boolean isTraceFileAnr(File traceFile) {
        if (traceFile == null || !NullSafeOps.safeFileExists(traceFile)) {
            return false;
        }
        boolean ret = false;
        String traceFilePath = traceFile.getAbsolutePath();
        if (traceFilePath.endsWith(".sigquit_trace")) {
            ret = true;
            String anrFilePath = traceFilePath.replace(".sigquit_trace", ".sigquit_anr");
            File anrFile = new File(anrFilePath);
            if (!NullSafeOps.safeFileExists(anrFile)) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Same check, applied to a .trace_extra file and its .sigquit_anr sibling.
     */
    private static boolean isExtraFileAnr(File extraFile) {
        if (extraFile == null || !NullSafeOps.safeFileExists(extraFile)) {
            return false;
        }
        boolean ret = false;
        String extraFilePath = extraFile.getAbsolutePath();
        if (extraFilePath.endsWith(".trace_extra")) {
            ret = true;
            String anrFilePath = extraFilePath.replace(".trace_extra", ".sigquit_anr");
            File anrFile = new File(anrFilePath);
            if (!NullSafeOps.safeFileExists(anrFile)) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Deletes the file, then reports the reason id with the file name to the crash stats listener,
     * if one is set; exceptions are only logged.
     */
    private static void deleteCacheFile(String id, File file) {
        if (null == file) {
            return;
        }
        try {
            FileUtils.deleteFile(file);
            Log2.verbose("Papm.TraceFileHelper",
                String.format("delete file %s: %s", file.getName(), id));
            CrashEventListener statsListener = CrashPlugin.getInstance().getStats();
            if (null != statsListener) {
                statsListener.onTagValue(id, file.getName());
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.TraceFileHelper",
                "deleteCacheFile callback error:", e);
        }
    }
}
