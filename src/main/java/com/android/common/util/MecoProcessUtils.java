/*
 * Decides whether the current process is a sandboxed render process by matching its name against a
 * fixed set of suffixes, and caches that answer in a static field. Before isRenderProcess or
 * hasSandboxProcesses reads the suffix set, initSandboxNames fills it once under the class lock.
 * The class also keeps a process-wide Context that callers set with setContext.
 */
package com.android.common.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import meco.logger.MLog;

public class MecoProcessUtils {

    /**
     * Filled once with 40 suffixes: four name patterns, each with indices 0 to 9.
     */
    private static final Set<String> sandboxProcessNames = new HashSet<String>();
    /**
     * Null until the first check with a non-null context; afterwards every call returns this
     * value.
     */
    private static volatile Boolean renderCached = null;
    private static Integer sandboxCount = null;
    private static Context appContext;

    /**
     * Get the process wide context
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * Set the process wide context
     */
    public static void setContext(Context c) {
        appContext = c;
    }

    /**
     * Is current process a render process?
     */
    public static boolean isRenderProcess(Context context) {
        Boolean result = false;
        // A null context returns false without caching, so a later call that has a context still
        // runs the check.
        if (null == context) {
            MLog.w("Meco.MecoProcessUtils", "isRenderProcess: context should not be null");
            return false;
        }

        if (null == renderCached) {
            initSandboxNames(context);
            if (sandboxCount <= 0) {
                renderCached = false;
                return renderCached;
            }

            String name = ProcessInfo.getProcessName(context);
            MLog.d("Meco.MecoProcessUtils", "isRenderProcess: current proc %s", name);
            if (!TextUtils.isEmpty(name)) {
                for (String proc : sandboxProcessNames) {
                    // Suffix match: a name ending in :sandboxed_process3 matches, while one ending
                    // in :sandboxed_process12 matches none, since indices stop at 9.
                    if (name.endsWith(proc)) {
                        result = true;
                        renderCached = result;
                        break;
                    }
                }
                // no sandbox process suffix matched: not a render process
                if (null == renderCached) {
                    renderCached = result;
                }
            } else {
                MLog.w("Meco.MecoProcessUtils", "isRenderProcess: empty proc name");
                renderCached = result;
            }
        }
        return renderCached;
    }

    /**
     * Is there a sandboxed_process for current APP?
     */
    public static boolean hasSandboxProcesses(Context context) {
        initSandboxNames(context);
        return sandboxCount > 0;
    }

    /**
     * Init sandbox process names.
     */
    private static synchronized void initSandboxNames(Context context) {
        // sandboxCount doubles as the initialised flag, and it is set before the loop bound reads
        // it.
        if (null == sandboxCount) {
            int maxCount = 10;
            sandboxCount = maxCount;
            for (int i = 0; i < sandboxCount; i++) {
                sandboxProcessNames
                        .add(":sandboxed_process" + i);
                sandboxProcessNames.add(
                        ":sandboxed_process_fallback" + i);

                sandboxProcessNames.add(
                        ":sandboxed_process_meco" + i);
                sandboxProcessNames.add(
                        ":sandboxed_process_meco_fallback" + i);
            }
        }
    }

}
