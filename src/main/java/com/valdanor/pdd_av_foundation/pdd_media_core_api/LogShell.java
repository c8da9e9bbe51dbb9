/*
 * A singleton logging facade that forwards each log level to a Logger2 built by reflection from
 * ShellClasses.loggerClass. The other shells report their failures through it. It reports its own
 * creation failure through itself, so creation is guarded against reentry. While no logger exists,
 * every message is dropped without notice.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class LogShell {
    private static volatile LogShell instance;
    private Logger2 impl;
    /**
     * True only while createImpl is running; it keeps the nested errorWithThrowable call from
     * starting a second creation.
     */
    private boolean creatingImpl;

    public static LogShell getInstance() {
        if (instance == null) {
            synchronized (LogShell.class) {
                if (instance == null) {
                    instance = new LogShell();
                }
            }
        }
        return instance;
    }

    /**
     * On failure this logs through itself. The nested call skips creation and, since impl is still
     * null, that message is dropped, so no recursion happens.
     */
    private Logger2 createImpl() {
        if (ShellClasses.loggerClass != null) {
            try {
                return (Logger2) ShellClasses.loggerClass.newInstance();
            } catch (Exception e) {
                this.errorWithThrowable("Pdd.Logger", "", e);
                return null;
            }
        }
        return null;
    }

    private void ensureImpl() {
        if (impl == null && !creatingImpl) {
            // The flag is set before creation and cleared in finally, so an exception from
            // createImpl cannot block creation for good; a later call retries while impl is still
            // null.
            creatingImpl = true;
            try {
                this.impl = createImpl();
            } finally {
                creatingImpl = false;
            }
        }
    }

    /**
     * Empty, so a missing logger drops messages silently; the other shells report through LogShell
     * at this point, which this class cannot do for itself.
     */
    private void reportNoImpl() {
    }

    public void verbose(String tag, String content) {
        ensureImpl();
        if (impl != null) {
            impl.logVerbose(tag, content);
        } else {
            reportNoImpl();
        }
    }

    public void debug(String tag, String content) {
        ensureImpl();
        if (impl != null) {
            impl.logDebug(tag, content);
        } else {
            reportNoImpl();
        }
    }

    public void info(String tag, String content) {
        ensureImpl();
        if (impl != null) {
            impl.logInfo(tag, content);
        } else {
            reportNoImpl();
        }
    }

    public void warn(String tag, String content) {
        ensureImpl();
        if (impl != null) {
            impl.logWarning(tag, content);
        } else {
            reportNoImpl();
        }
    }

    public void error(String tag, String content) {
        ensureImpl();
        if (impl != null) {
            impl.logError(tag, content);
        } else {
            reportNoImpl();
        }
    }

    public void errorWithThrowable(String tag, String content, Throwable throwable) {
        ensureImpl();
        if (impl != null) {
            impl.logThrowable(tag, content, throwable);
        } else {
            reportNoImpl();
        }
    }

    /**
     * params go to logFormatted unchanged, and the logger does the formatting.
     */
    public void formatLog(String tag, String content, Object... params) {
        ensureImpl();
        if (impl != null) {
            impl.logFormatted(tag, content, params);
        } else {
            reportNoImpl();
        }
    }
}
