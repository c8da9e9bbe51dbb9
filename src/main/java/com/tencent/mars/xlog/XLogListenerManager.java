/*
 * Wraps another PLog.LogImp and passes every call on to it unchanged. The six log methods also
 * notify every registered listener after the wrapped write, passing a number from 0 for verbose to
 * 5 for fatal. The listener set is static, so all instances share it. The space, flush, close and
 * level methods only delegate.
 */
package com.tencent.mars.xlog;

import java.util.concurrent.CopyOnWriteArraySet;

public class XLogListenerManager implements PLog.LogImp {

    /**
     * The wrapped implementation that does all of the real writing and configuration.
     */
    private final PLog.LogImp xlog;

    public interface ILogListener {
        /**
         * Listeners get the level number, tag, ids and text, but not biz, file, method or line.
         */
        void logMessage(int level, String tag, int pid, long tid, long maintid, String text);
    }

    /**
     * A copy-on-write set lets listeners be added or removed during a dispatch; each loop walks
     * the snapshot taken when it started.
     */
    private static final CopyOnWriteArraySet<ILogListener> logListeners = new CopyOnWriteArraySet<>();

    public static synchronized void registeredLogListener(ILogListener l) {
        // Adding a listener that is already present leaves the set unchanged.
        logListeners.add(l);
    }

    public static synchronized void unregisteredLogListener(ILogListener l) {
        logListeners.remove(l);
    }

    public XLogListenerManager(PLog.LogImp xlogImp) {
        this.xlog = xlogImp;
    }

    @Override
    public int getLogLevelImpl() {
        return xlog.getLogLevelImpl();
    }

    @Override
    public void setLevel(int level) {
        xlog.setLevel(level);
    }

    @Override
    public void setLogToLogcat(boolean isOpen) {
        xlog.setLogToLogcat(isOpen);
    }

    @Override
    public void appenderFlushImpl(boolean isSync) {
        xlog.appenderFlushImpl(isSync);
    }

    @Override
    public void appenderCloseImpl() {
        xlog.appenderCloseImpl();
    }

    @Override
    public void appenderDelOldFilesImpl(int max_alive_time) {
        xlog.appenderDelOldFilesImpl(max_alive_time);
    }

    @Override
    public void logV(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        xlog.logV(biz, tag, file, method, line, pid, tid, maintid, content);

        // The write has already happened, so an exception thrown by a listener leaves the log
        // intact but stops the remaining listeners and reaches the caller.
        for (ILogListener l : logListeners) {
            l.logMessage(0, tag, pid, tid, maintid, content);
        }
    }

    @Override
    public void AppendLogToXlogSpace(String spaceName, String msg) {
        xlog.AppendLogToXlogSpace(spaceName, msg);
    }

    @Override
    public void CleanXlogSpace(String spaceName) {
        xlog.CleanXlogSpace(spaceName);
    }

    @Override
    public String[] GetXlogSpaceFilePathBySpaceName(String spaceName) {
        return xlog.GetXlogSpaceFilePathBySpaceName(spaceName);
    }

    @Override
    public void OnCreateXlogSpace(String spaceName) {
        xlog.OnCreateXlogSpace(spaceName);
    }

    @Override
    public void OnDestroyXlogSpace() {
        xlog.OnDestroyXlogSpace();
    }

    @Override
    public void FlushXlogSpace(String spaceName) {
        xlog.FlushXlogSpace(spaceName);
    }

    @Override
    public void logD(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        xlog.logD(biz, tag, file, method, line, pid, tid, maintid, content);
        for (ILogListener l : logListeners) {
            // Levels go up by one per severity: debug 1, info 2, warn 3, error 4, fatal 5.
            l.logMessage(1, tag, pid, tid, maintid, content);
        }
    }

    @Override
    public void logI(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        xlog.logI(biz, tag, file, method, line, pid, tid, maintid, content);
        for (ILogListener l : logListeners) {
            l.logMessage(2, tag, pid, tid, maintid, content);
        }
    }

    @Override
    public void logW(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        xlog.logW(biz, tag, file, method, line, pid, tid, maintid, content);

        for (ILogListener l : logListeners) {
            l.logMessage(3, tag, pid, tid, maintid, content);
        }
    }

    @Override
    public void logE(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        xlog.logE(biz, tag, file, method, line, pid, tid, maintid, content);

        for (ILogListener l : logListeners) {
            l.logMessage(4, tag, pid, tid, maintid, content);
        }
    }

    @Override
    public void logF(String biz, String tag, String file, String method, int line, int pid, long tid, long maintid, String content) {
        xlog.logF(biz, tag, file, method, line, pid, tid, maintid, content);

        for (ILogListener l : logListeners) {
            l.logMessage(5, tag, pid, tid, maintid, content);
        }
    }
}
