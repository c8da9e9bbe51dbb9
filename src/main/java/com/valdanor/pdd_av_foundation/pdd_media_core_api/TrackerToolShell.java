/*
 * Singleton that lazily creates the Tracker registered in ShellClasses and forwards event, timer,
 * value, string, code, throwable, message and bundle reports to it. Every public method calls
 * ensureTracker first, so creation is attempted at first use and retried while it fails. Without a
 * tracker, the report is dropped and reportNoTrackImpl runs instead. StatHelper routes its own
 * reports back through reportCode and reportThrowable, so the no-track path must not report
 * through the tracker again.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.os.Bundle;

import java.util.Map;

public class TrackerToolShell {
    private volatile static TrackerToolShell instance = null;
    private Tracker tracker;

    public static TrackerToolShell getInstance() {
        if (instance == null) {
            synchronized (TrackerToolShell.class) {
                if (instance == null) {
                    instance = new TrackerToolShell();
                }
            }
        }

        return instance;
    }

    private Tracker createTracker() {
        Class<? extends Tracker> clazz = ShellClasses.trackerClass;
        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    /**
     * Leaves tracker null when the class is unset or its constructor throws; nothing else assigns
     * the field.
     */
    private void ensureTracker() {
        if (tracker == null) {
            tracker = createTracker();
        }
    }

    /**
     * Uses the one code that StatHelper.reportError ignores. A missing tracker therefore produces
     * only a log line, instead of calling reportCode again in an endless loop.
     */
    private void reportNoTrackImpl() {
        StatHelper.reportError("error_interface_no_track_impl");
        LogShell.getInstance().info("TrackerToolShell", "no impl");
    }

    private TrackerToolShell() { }

    public void reportEvent(long event, Map<String, String> tags, Map<String, Float> fields) {
        ensureTracker();
        if (tracker != null) {
            tracker.reportEvent(event, tags, fields);
        } else {
            reportNoTrackImpl();
        }
    }

    public void reportTimer(long event, Map<String, String> tags, Map<String, Float> fields) {
        ensureTracker();
        if (tracker != null) {
            tracker.reportTimer(event, tags, fields);
        } else {
            reportNoTrackImpl();
        }
    }

    public void reportValues(long event, Map<String, String> tags, Map<String, Long> longFields, Map<String, Float> floatFields) {
        ensureTracker();
        if (tracker != null) {
            tracker.reportValues(event, tags, longFields, floatFields);
        } else {
            reportNoTrackImpl();
        }
    }

    public void reportStrings(long event, Map<String, String> tags, Map<String, String> stringFields, Map<String, Float> floatFields) {
        ensureTracker();
        if (tracker != null) {
            tracker.reportStrings(event, tags, stringFields, floatFields);
        } else {
            reportNoTrackImpl();
        }
    }

    /**
     * StatHelper.reportError arrives here with code 30518 and its message as detail.
     */
    public void reportCode(int code, String detail) {
        ensureTracker();
        if (tracker != null) {
            tracker.reportCode(code, detail);
        } else {
            reportNoTrackImpl();
        }
    }

    public void reportThrowable(Throwable throwable) {
        ensureTracker();
        if (tracker != null) {
            tracker.reportThrowable(throwable);
        } else {
            reportNoTrackImpl();
        }
    }

    public void reportMessage(String message) {
        ensureTracker();
        if (tracker != null) {
            tracker.reportMessage(message);
        } else {
            reportNoTrackImpl();
        }
    }

    public void reportBundle(Bundle bundle) {
        ensureTracker();
        if (tracker != null) {
            tracker.reportBundle(bundle);
        } else {
            reportNoTrackImpl();
        }
    }
}
