/*
 * Supplies thread counts for concurrent installs from the AB string
 * vita_concurrent_install_thread_config. That value is a JSON map from process name to max_thread
 * and low_pri_thread counts. The map is parsed once on first access and is not re-read afterwards.
 * Missing or non-positive counts fall back to 2.
 */
package com.valdanor.pinduoduo.arch.vita.fs.util;

import android.app.PddActivityThread;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;
import java.util.Map;

public class ConcurrentInstallThreadConfig {
    private static boolean initialized = false;
    /**
     * A default instance with both counts at zero, which the getters turn into 2 when no entry
     * exists for the current process.
     */
    private static ThreadCountConfig threadCountConfig = new ThreadCountConfig();

    public static class ThreadCountConfig {

        @SerializedName("low_pri_thread")
        private int lowPriorityThreadCount;

        @SerializedName("max_thread")
        private int maxThreadCount;
    }

    public static int getMaxThreadCount() {
        int configured = getThreadCountConfig().maxThreadCount;
        // For example, a configured max_thread of 0 or an absent value gives 2, and a value of 4
        // gives 4.
        int count = configured <= 0 ? 2 : configured;
        Logger.i("Vita.ConcurrentInstallThreadConfig", "getMaxThreadCount: %s", Integer.valueOf(count));
        return count;
    }

    public static int getLowPriorityThreadCount() {
        int configured = getThreadCountConfig().lowPriorityThreadCount;
        int count = configured <= 0 ? 2 : configured;
        Logger.i("Vita.ConcurrentInstallThreadConfig", "getLowPriorityThreadCount: %s", Integer.valueOf(count));
        return count;
    }

    public static ThreadCountConfig getThreadCountConfig() {
        if (!initialized) {
            loadThreadCountConfig();
            initialized = true;
        }
        return threadCountConfig;
    }

    private static void loadThreadCountConfig() {
        // The expected shape is {"<process name>": {"max_thread": n, "low_pri_thread": m}}; a null
        // parse result is replaced by an empty map.
        Map map = JSONFormatUtils.parseJson(AbTest.getStringValue("vita_concurrent_install_thread_config", "{}"), new TypeToken<Map<String, ThreadCountConfig>>() {
        });
        if (map == null) {
            map = new HashMap();
        }
        ThreadCountConfig processConfig = (ThreadCountConfig) NullSafeOps.safeMapGet(map, PddActivityThread.currentProcessName());
        // Only an entry for the current process replaces the default; the entries for other
        // processes are ignored.
        if (processConfig != null) {
            threadCountConfig = processConfig;
        }
    }
}
