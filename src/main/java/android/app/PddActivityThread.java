/*
 * Static accessors over the hidden ActivityThread that tolerate failures: each catches any
 * Throwable from the framework call, logs it under the "ActivityThread" tag and falls back to a
 * default. An Application registered through setApplication is preferred by currentApplication and
 * getApplication over the framework lookup. currentProcessName tries three sources in turn and
 * passes whatever it finds through convertProcessForPlugin.
 */
package android.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;

/**
 * 目前的方法都是同步
 */
public final class PddActivityThread {

    private static final String TAG = "ActivityThread";

    /**
     * Set only through setApplication; while non-null it short-circuits both application getters,
     * so the framework is not consulted.
     */
    static Application application;

    public static ActivityThread currentActivityThread() {
        try {
            return ActivityThread.currentActivityThread();
        } catch (Throwable e) {
            Logger.e(TAG, "currentActivityThread", e);
        }

        // Reached only when the framework call throws; a null returned by the framework itself is
        // passed through unchanged.
        return null;
    }

    public static Application currentApplication() {
        if (application != null) {
            return application;
        }
        try {
            return ActivityThread.currentApplication();
        } catch (Throwable e) {
            Logger.e(TAG, "currentApplication", e);
        }
        // Used only when the framework call throws: a bare Application not attached to a base
        // context, so the caller gets an object rather than null.
        return new Application();
    }

    public static String currentPackageName() {
        String packageName = null;
        try {
            packageName = ActivityThread.currentPackageName();
        } catch (Throwable e) {
            Logger.e(TAG, "currentPackageName", e);
        }

        // Covers both a thrown call and an empty or null result by substituting a fixed default
        // package name.
        if (TextUtils.isEmpty(packageName)) {
            packageName = "com.valdanor.pinduoduo";
        }

        return packageName;
    }

    public static String currentProcessName() {
        String processName = null;
        try {
            ActivityThread activityThread = ActivityThread.currentActivityThread();
            // A null ActivityThread makes this line throw, and the catch turns that into a
            // fall-through to the next source.
            processName = activityThread.getProcessName();
        } catch (Throwable e) {
            Logger.e(TAG, "currentProcessName 1", e);
        }

        if (TextUtils.isEmpty(processName)) {
            // The static currentProcessName lookup is only tried above API 17 (JELLY_BEAN_MR1).
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    processName = ActivityThread.currentProcessName();
                } catch (Throwable e) {
                    Logger.e(TAG, "currentProcessName 2", e);
                }
            }
        }

        if (TextUtils.isEmpty(processName)) {
            try {
                ActivityManager am = (ActivityManager) ActivityThread.currentApplication().getSystemService(Context.ACTIVITY_SERVICE);
                int pid = Process.myPid();
                // Scans the running processes for this pid; a match returns at once, still mapped
                // through convertProcessForPlugin, while no match leaves processName empty.
                for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
                    if (procInfo.pid == pid) {
                        processName = procInfo.processName;
                        return convertProcessForPlugin(processName);
                    }
                }

            } catch (Throwable e) {
                Logger.e(TAG, "currentProcessName 3", e);
            }
        }

        if (TextUtils.isEmpty(processName)) {
            // Last resort, so the result is never empty; "unknown" is not one of the mapped names
            // and comes back unchanged.
            processName = "unknown";
        }

        return convertProcessForPlugin(processName);
    }

    /**
     * Maps exactly three names, those ending in :p0, :p1 and :p2, to named equivalents with the
     * same prefix; for example a :p1 process reports as :lifecycle. Null, empty and any other name
     * return unchanged.
     */
    private static String convertProcessForPlugin(String processName) {
        if (TextUtils.isEmpty(processName)) {
            return processName;
        }
        switch (processName) {
            case "com.valdanor.pinduoduo:p0":
                return "com.valdanor.pinduoduo:titan";
            case "com.valdanor.pinduoduo:p1":
                return "com.valdanor.pinduoduo:lifecycle";
            case "com.valdanor.pinduoduo:p2":
                return "com.valdanor.pinduoduo:support";
            default:
                return processName;
        }
    }

    /**
     * Same lookup order as currentApplication: the registered instance, then the framework, then a
     * bare Application if the framework throws.
     */
    public static Application getApplication() {
        if (application != null) {
            return application;
        }
        try {
            return ActivityThread.currentApplication();
        } catch (Throwable e) {
            Logger.e(TAG, "getApplication", e);
        }
        return new Application();
    }

    /**
     * Unlike the other accessors this has no catch; a null thread yields null.
     */
    public static Handler getHandler(ActivityThread activityThread) {
        if (activityThread != null) {
            return activityThread.getHandler();
        }
        return null;
    }

    public static Instrumentation getInstrumentation() {
        Instrumentation instrumentation = null;
        try {
            ActivityThread activityThread = ActivityThread.currentActivityThread();
            if (activityThread != null) {
                instrumentation = activityThread.getInstrumentation();
            }
        } catch (Throwable e) {
            Logger.e(TAG, "getInstrumentation", e);
        }


        return instrumentation;
    }

    /**
     * Gives the runtime class name of the current Instrumentation, so an installed subclass shows
     * up under its own name; null when none was found or the lookup threw.
     */
    public static String getInstrumentationName() {
        String name = null;
        try {
            Instrumentation instrumentation = getInstrumentation();
            if (instrumentation != null) {
                name = instrumentation.getClass().getName();
            }
        } catch (Throwable e) {
            Logger.e(TAG, "getInstrumentationName", e);
        }

        return name;
    }


    /**
     * Registers the instance both application getters return from then on; passing null brings
     * back the framework lookup.
     */
    public static void setApplication(Application application) {
        PddActivityThread.application = application;
    }
}
