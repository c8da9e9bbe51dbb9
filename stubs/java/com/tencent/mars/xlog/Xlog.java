// Stand-in for the native mars xlog writer (libmarsxlog.so, JNI), which can't be had here.
// It writes each record through android.util.Log and, as plain text (not encrypted, not memory-mapped),
// to the day's file in the log path, named <namePrefix>_<yyyyMMdd>.xlog as the native writer names it.
package com.tencent.mars.xlog;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements PLog.LogImp {

    /** The writer open open has made, which the cached-log flush writes to. */
    private static volatile Xlog opened;

    private volatile int level;
    private final String logPath;
    private final String namePrefix;

    private Xlog(int level, String logPath, String namePrefix) {
        this.level = level;
        this.logPath = logPath;
        this.namePrefix = namePrefix;
    }

    /** The native appenderOpen: mode and encrypt only matter to the native file writer. */
    public static Xlog open(int level, int mode, String logPath, String namePrefix, boolean encrypt) {
        Xlog xlog = new Xlog(level, logPath, namePrefix);
        opened = xlog;
        return xlog;
    }

    /** Appends one record, as a line, to the file of the day of time (ms). */
    private synchronized void append(long time, String tag, String log) {
        File dir = new File(logPath);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time));
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, namePrefix + "_" + day + ".xlog"), true)) {
            out.write(("[" + stamp + "][" + tag + "] " + log + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("Xlog", "log file not written: " + e);
        }
    }

    /** Writes one record with its original time and thread, as the cached-log flush needs. */
    public static void logWriteWrapper(int level, long time, String biz, String tag, String filename, String funcname,
                                       int line, int pid, long tid, long maintid, String log) {
        Log.println(PLog.priorityOf(level), tag, "[" + pid + "," + tid + (tid == maintid ? "*" : "") + "][" + time + "] " + log);
        Xlog xlog = opened;
        if (xlog != null) {
            xlog.append(time, tag, log);
        }
    }

    private void write(int lvl, String tag, long tid, long maintid, String content) {
        if (lvl < level) {
            return;
        }
        Log.println(PLog.priorityOf(lvl), tag, content);
        append(System.currentTimeMillis(), tag, content);
    }

    @Override
    public void logV(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        write(PLog.LEVEL_VERBOSE, tag, tid, maintid, content);
    }

    @Override
    public void logD(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        write(PLog.LEVEL_DEBUG, tag, tid, maintid, content);
    }

    @Override
    public void logI(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        write(PLog.LEVEL_INFO, tag, tid, maintid, content);
    }

    @Override
    public void logW(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        write(PLog.LEVEL_WARNING, tag, tid, maintid, content);
    }

    @Override
    public void logE(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        write(PLog.LEVEL_ERROR, tag, tid, maintid, content);
    }

    @Override
    public void logF(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        write(PLog.LEVEL_FATAL, tag, tid, maintid, content);
    }

    @Override
    public int getLogLevelImpl() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void setLogToLogcat(boolean isOpen) {
        // every record already goes to logcat
    }

    @Override
    public void appenderFlushImpl(boolean isSync) {
        // android.util.Log and the file writes keep no buffer
    }

    @Override
    public void appenderCloseImpl() {
    }

    @Override
    public void appenderDelOldFilesImpl(int max_alive_time) {
    }

    @Override
    public void AppendLogToXlogSpace(String spaceName, String msg) {
        Log.i(spaceName, msg);
    }

    @Override
    public void CleanXlogSpace(String spaceName) {
    }

    /** No files are written, so a space has none. */
    @Override
    public String[] GetXlogSpaceFilePathBySpaceName(String spaceName) {
        return new String[0];
    }

    @Override
    public void OnCreateXlogSpace(String spaceName) {
    }

    @Override
    public void OnDestroyXlogSpace() {
    }

    @Override
    public void FlushXlogSpace(String spaceName) {
    }
}
