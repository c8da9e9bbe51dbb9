// Stand-in for the native mars xlog writer (libmarsxlog.so, JNI), which can't be had here.
// It writes each record through android.util.Log instead of to encrypted, memory-mapped files.
package com.tencent.mars.xlog;

import android.util.Log;

public class Xlog implements PLog.LogImp {

    private volatile int level;
    private Xlog(int level) {
        this.level = level;
    }

    /** The native appenderOpen: mode and encrypt only matter to the file writer. */
    public static Xlog open(int level, int mode, String logPath, String namePrefix, boolean encrypt) {
        return new Xlog(level);
    }

    /** Writes one record with its original time and thread, as the cached-log flush needs. */
    public static void logWriteWrapper(int level, long time, String biz, String tag, String filename, String funcname,
                                       int line, int pid, long tid, long maintid, String log) {
        Log.println(PLog.priorityOf(level), tag, "[" + pid + "," + tid + (tid == maintid ? "*" : "") + "][" + time + "] " + log);
    }

    private void write(int lvl, String tag, long tid, long maintid, String content) {
        if (lvl < level) {
            return;
        }
        Log.println(PLog.priorityOf(lvl), tag, content);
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
        // android.util.Log keeps no buffer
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
