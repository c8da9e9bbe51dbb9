package com.tencent.mars.xlog;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * The app's log facade. Until {@link #initWithDefaultPublicKey} opens xlog, records go straight to
 * android.util.Log; afterwards they go to the xlog writer (wrapped so log listeners see them).
 * Records below the current level are dropped.
 */
public class PLog {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    public static final int LEVEL_NONE = 6;

    public static final int RET_LOAD_LIB_SUCCESS = 0;
    public static final int RET_LOAD_LIB_FAILED = -1;

    /** Debug and test builds: tags are checked by {@link PLogDebugCheck}. */
    public static boolean isDebug;

    private static volatile LogImp logImp;
    private static volatile int level = LEVEL_VERBOSE;
    private static volatile PLogDebugCheck debugCheck;

    /** The writer behind PLog once xlog is open. */
    public interface LogImp {
        void logV(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content);

        void logD(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content);

        void logI(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content);

        void logW(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content);

        void logE(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content);

        void logF(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content);

        int getLogLevelImpl();

        void setLevel(int level);

        void setLogToLogcat(boolean isOpen);

        void appenderFlushImpl(boolean isSync);

        void appenderCloseImpl();

        void appenderDelOldFilesImpl(int max_alive_time);

        void AppendLogToXlogSpace(String spaceName, String msg);

        void CleanXlogSpace(String spaceName);

        String[] GetXlogSpaceFilePathBySpaceName(String spaceName);

        void OnCreateXlogSpace(String spaceName);

        void OnDestroyXlogSpace();

        void FlushXlogSpace(String spaceName);
    }

    /**
     * Opens xlog in logPath with the given level; records written before this are not replayed.
     * encrypt asks for the default public key to encrypt the files; isDebugOrTestEnv turns on the
     * tag checks and logcat output.
     * @return {@link #RET_LOAD_LIB_SUCCESS}, or {@link #RET_LOAD_LIB_FAILED} when xlog can't open
     */
    public static int initWithDefaultPublicKey(Context context, String processName, boolean encrypt, int logLevel,
                                               int mode, String logPath, String namePrefix, boolean isDebugOrTestEnv) {
        Xlog xlog;
        try {
            xlog = Xlog.open(logLevel, mode, logPath, namePrefix, encrypt);
        } catch (Throwable t) {
            Log.e("PLog", "xlog open failed, process:" + processName, t);
            return RET_LOAD_LIB_FAILED;
        }
        isDebug = isDebugOrTestEnv;
        PLogDebugCheck check = new PLogDebugCheck(context, isDebugOrTestEnv);
        check.setLevel(logLevel);
        debugCheck = check;
        xlog.setLogToLogcat(isDebugOrTestEnv);
        logImp = new XLogListenerManager(xlog);
        setLevel(logLevel);
        return RET_LOAD_LIB_SUCCESS;
    }

    public static LogImp getImpl() {
        return logImp;
    }

    public static int getLogLevel() {
        LogImp imp = logImp;
        return imp != null ? imp.getLogLevelImpl() : level;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
        LogImp imp = logImp;
        if (imp != null) {
            imp.setLevel(newLevel);
        }
        PLogDebugCheck check = debugCheck;
        if (check != null) {
            check.setLevel(newLevel);
        }
    }

    public static void appenderFlush(boolean isSync) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.appenderFlushImpl(isSync);
        }
    }

    public static void appenderClose() {
        LogImp imp = logImp;
        if (imp != null) {
            imp.appenderCloseImpl();
        }
    }

    // ---- plain levels ----

    public static void v(String tag, String msg) {
        log(LEVEL_VERBOSE, tag, msg);
    }

    public static void v(String tag, String format, Object... args) {
        log(LEVEL_VERBOSE, tag, format(format, args));
    }

    public static void v(String tag, Throwable tr) {
        log(LEVEL_VERBOSE, tag, withTrace(null, tr));
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(LEVEL_VERBOSE, tag, withTrace(msg, tr));
    }

    public static void d(String tag, String msg) {
        log(LEVEL_DEBUG, tag, msg);
    }

    public static void d(String tag, String format, Object... args) {
        log(LEVEL_DEBUG, tag, format(format, args));
    }

    public static void d(String tag, Throwable tr) {
        log(LEVEL_DEBUG, tag, withTrace(null, tr));
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(LEVEL_DEBUG, tag, withTrace(msg, tr));
    }

    public static void i(String tag, String msg) {
        log(LEVEL_INFO, tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        log(LEVEL_INFO, tag, format(format, args));
    }

    public static void i(String tag, Throwable tr) {
        log(LEVEL_INFO, tag, withTrace(null, tr));
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(LEVEL_INFO, tag, withTrace(msg, tr));
    }

    public static void w(String tag, String msg) {
        log(LEVEL_WARNING, tag, msg);
    }

    public static void w(String tag, String format, Object... args) {
        log(LEVEL_WARNING, tag, format(format, args));
    }

    public static void w(String tag, Throwable tr) {
        log(LEVEL_WARNING, tag, withTrace(null, tr));
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(LEVEL_WARNING, tag, withTrace(msg, tr));
    }

    public static void e(String tag, String msg) {
        log(LEVEL_ERROR, tag, msg);
    }

    public static void e(String tag, String format, Object... args) {
        log(LEVEL_ERROR, tag, format(format, args));
    }

    public static void e(String tag, Throwable tr) {
        log(LEVEL_ERROR, tag, withTrace(null, tr));
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(LEVEL_ERROR, tag, withTrace(msg, tr));
    }

    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
        log(LEVEL_ERROR, tag, withTrace(format(format, args), tr));
    }

    // ---- forms with a sub-tag or an extra: the order follows LeveledLogger (format, then subTag) ----

    public static void logV(String tag, String format, String subTag, Object... args) {
        log(LEVEL_VERBOSE, tag, withSubTag(subTag, format(format, args)));
    }

    public static void logV(String tag, Throwable tr, String msg) {
        log(LEVEL_VERBOSE, tag, withTrace(msg, tr));
    }

    public static void logV(String tag, String msg, Throwable tr, String extra) {
        log(LEVEL_VERBOSE, tag, withTrace(withExtra(msg, extra), tr));
    }

    public static void logD(String tag, String format, String subTag, Object... args) {
        log(LEVEL_DEBUG, tag, withSubTag(subTag, format(format, args)));
    }

    public static void logD(String tag, Throwable tr, String msg) {
        log(LEVEL_DEBUG, tag, withTrace(msg, tr));
    }

    public static void logD(String tag, String msg, Throwable tr, String extra) {
        log(LEVEL_DEBUG, tag, withTrace(withExtra(msg, extra), tr));
    }

    public static void logI(String tag, String format, String subTag, Object... args) {
        log(LEVEL_INFO, tag, withSubTag(subTag, format(format, args)));
    }

    public static void logI(String tag, Throwable tr, String msg) {
        log(LEVEL_INFO, tag, withTrace(msg, tr));
    }

    public static void logI(String tag, String msg, Throwable tr, String extra) {
        log(LEVEL_INFO, tag, withTrace(withExtra(msg, extra), tr));
    }

    public static void logW(String tag, String format, String subTag, Object... args) {
        log(LEVEL_WARNING, tag, withSubTag(subTag, format(format, args)));
    }

    public static void logW(String tag, Throwable tr, String msg) {
        log(LEVEL_WARNING, tag, withTrace(msg, tr));
    }

    public static void logW(String tag, String msg, Throwable tr, String extra) {
        log(LEVEL_WARNING, tag, withTrace(withExtra(msg, extra), tr));
    }

    public static void logE(String tag, String format, String subTag, Object... args) {
        log(LEVEL_ERROR, tag, withSubTag(subTag, format(format, args)));
    }

    public static void logE(String tag, Throwable tr, String msg) {
        log(LEVEL_ERROR, tag, withTrace(msg, tr));
    }

    public static void logE(String tag, String msg, Throwable tr, String extra) {
        log(LEVEL_ERROR, tag, withTrace(withExtra(msg, extra), tr));
    }

    // ---- the writing ----

    /** No args: the format is the text as it is (a '%' in a plain message stays). */
    static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }

    private static String withTrace(String msg, Throwable tr) {
        String trace = Log.getStackTraceString(tr);
        if (msg == null || msg.isEmpty()) {
            return trace;
        }
        return trace.isEmpty() ? msg : msg + "  " + trace;
    }

    private static String withSubTag(String subTag, String msg) {
        return subTag == null || subTag.isEmpty() ? msg : "[" + subTag + "] " + msg;
    }

    private static String withExtra(String msg, String extra) {
        if (extra == null || extra.isEmpty()) {
            return msg;
        }
        return (msg == null ? "" : msg) + " extra:" + extra;
    }

    private static void log(int lvl, String tag, String msg) {
        if (lvl < getLogLevel()) {
            return;
        }
        if (tag == null) {
            tag = "";
        }
        if (msg == null) {
            msg = "";
        }
        PLogDebugCheck check = debugCheck;
        if (check != null) {
            check.check(tag, msg);
        }
        LogImp imp = logImp;
        if (imp == null) {
            Log.println(priorityOf(lvl), tag, msg);
            return;
        }
        int pid = Process.myPid();
        long tid = Thread.currentThread().getId();
        long mainTid = Looper.getMainLooper().getThread().getId();
        switch (lvl) {
            case LEVEL_VERBOSE:
                imp.logV("", tag, "", "", 0, pid, tid, mainTid, msg);
                break;
            case LEVEL_DEBUG:
                imp.logD("", tag, "", "", 0, pid, tid, mainTid, msg);
                break;
            case LEVEL_INFO:
                imp.logI("", tag, "", "", 0, pid, tid, mainTid, msg);
                break;
            case LEVEL_WARNING:
                imp.logW("", tag, "", "", 0, pid, tid, mainTid, msg);
                break;
            default:
                imp.logE("", tag, "", "", 0, pid, tid, mainTid, msg);
                break;
        }
    }

    static int priorityOf(int lvl) {
        switch (lvl) {
            case LEVEL_VERBOSE:
                return Log.VERBOSE;
            case LEVEL_DEBUG:
                return Log.DEBUG;
            case LEVEL_INFO:
                return Log.INFO;
            case LEVEL_WARNING:
                return Log.WARN;
            case LEVEL_FATAL:
                return Log.ASSERT;
            default:
                return Log.ERROR;
        }
    }
}
