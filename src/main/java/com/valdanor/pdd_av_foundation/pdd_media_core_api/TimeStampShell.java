/*
 * Singleton that lazily creates the TimeSource registered in ShellClasses and returns its
 * timestamp.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class TimeStampShell {

    private volatile static TimeStampShell instance = null;
    private TimeSource timeSource;

    public static TimeStampShell getInstance() {
        if (instance == null) {
            synchronized (TimeStampShell.class) {
                if (instance == null) {
                    instance = new TimeStampShell();
                }
            }
        }
        return instance;
    }

    private TimeStampShell() { }

    private TimeSource createTimeSource() {
        Class<? extends TimeSource> clazz = ShellClasses.timeSourceClass;
        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    public long getTimestamp() {
        // A failed creation leaves the field null, so each later call tries again.
        if (timeSource == null) {
            timeSource = createTimeSource();
        }

        if (timeSource != null) {
            return timeSource.getTimestamp();
        } else {
            StatHelper.reportError("error_interface_no_impl");
            LogShell.getInstance().info("TimeStampShell", "no impl");
            // Returns 0 without an implementation, so callers cannot tell a missing source from a
            // genuine zero reading. Each such call also sends a no-impl report.
            return 0L;
        }
    }
}
