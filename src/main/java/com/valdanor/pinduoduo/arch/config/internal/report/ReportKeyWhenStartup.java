/*
 * Reports which config, AB and experiment keys were used at startup. reportKeys posts one
 * background task that runs the three report methods in that order. Each method has the same
 * shape: it sends one metric per key under id 20055, tagged with the event type, key name and
 * process name. It then logs the keys and sends a summary carrying the key count. Only the map
 * keys are read; the values are never used.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.Map;

public class ReportKeyWhenStartup {

    private static final String TAG = "Apollo.ReportKeyWhenStartup";
    private static final String CONFIG = "config keys using when start up";
    private static final String AB = "ab keys using when start up";
    private static final String ABEXP = "abExp keys using when start up";
    /**
     * Upper bound, in characters, that printLogForDebug uses to decide when to flush the current
     * log line before adding another key.
     */
    private static final int LOGCAT_LIMIT_SIZE = 2000;

    public static void reportKeys(final Map<String, String> configKeys,
                                  final Map<String, String> abKeys,
                                  final Map<String, String> abExpKeys) {
        // The maps are read when the pooled task runs, not when reportKeys returns, so entries the
        // caller changes in between show up in the report.
        ThreadPoolManager.instance().execute(ThreadBiz.BS, "RemoteConfig#reportKeysUsingWhenStartup", new Runnable() {
            @Override
            public void run() {
                reportConfigKeys(configKeys);
                reportAbKeys(abKeys);
                reportAbExpKeys(abExpKeys);
            }
        });
    }

    public static void reportConfigKeys(Map<String, String> configKeys) {
        // Null or empty input sends nothing at all, not even a summary with a zero count.
        if (configKeys == null || configKeys.isEmpty()) {
            Logger.info(TAG, "configKeys is empty");
            return;
        }
        // The process name is looked up once and shared by every per-key report and by the
        // summary.
        String processName = ProcessUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext());
        for (String key : configKeys.keySet()) {
            Map<String, String> pmmTags = Maps.create("eventType", "config")
                    .put("keyName", key)
                    .put("contentType", "key")
                    .put("processName", processName)
                    .map();
            // Per-key reports carry tags only; both value maps are null.
            ReportUtils.immediatelyReportPmm(20055, pmmTags, null, null);
        }
        Map<String, String> pmmTags = Maps.create("eventType", "config")
                .put("contentType", "sum")
                .put("processName", processName)
                .map();
        // The reported count is the number of keys, so three keys give keyCount 3.
        Map<String, Long> sizeMap = Maps.create("keyCount", (long) SafeCalls.size(configKeys)).map();
        Logger.debug(TAG, "config key size is " + sizeMap);
        printLogForDebug(CONFIG, configKeys);
        // The summary is sent after all the per-key reports and after the debug log.
        ReportUtils.immediatelyReportPmm(20055, pmmTags, null, sizeMap);
    }

    /**
     * Same flow as reportConfigKeys, with eventType "ab".
     */
    public static void reportAbKeys(Map<String, String> abKeys) {
        if (abKeys == null || abKeys.isEmpty()) {
            Logger.info(TAG, "abKeys is empty");
            return;
        }
        String processName = ProcessUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext());
        for (String key : abKeys.keySet()) {
            Map<String, String> pmmTags = Maps.create("eventType", "ab")
                    .put("keyName", key)
                    .put("contentType", "key")
                    .put("processName", processName)
                    .map();
            ReportUtils.immediatelyReportPmm(20055, pmmTags, null, null);
        }

        Map<String, String> pmmTags = Maps.create("eventType", "ab")
                .put("contentType", "sum")
                .put("processName", processName)
                .map();
        Map<String, Long> sizeMap = Maps.create("keyCount", (long) SafeCalls.size(abKeys)).map();
        Logger.debug(TAG, "ab key size is " + sizeMap);
        printLogForDebug(AB, abKeys);
        ReportUtils.immediatelyReportPmm(20055, pmmTags, null, sizeMap);
    }

    /**
     * Same flow as reportConfigKeys, with eventType "exp".
     */
    public static void reportAbExpKeys(Map<String, String> abExpKeys) {
        if (abExpKeys == null || abExpKeys.isEmpty()) {
            Logger.info(TAG, "abExpKeys is empty");
            return;
        }
        String processName = ProcessUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext());
        for (String key : abExpKeys.keySet()) {
            Map<String, String> pmmTags = Maps.create("eventType", "exp")
                    .put("keyName", key)
                    .put("contentType", "key")
                    .put("processName", processName)
                    .map();
            ReportUtils.immediatelyReportPmm(20055, pmmTags, null, null);
        }

        Map<String, String> pmmTags = Maps.create("eventType", "exp")
                .put("contentType", "sum")
                .put("processName", processName)
                .map();
        Map<String, Long> sizeMap = Maps.create("keyCount", (long) SafeCalls.size(abExpKeys)).map();
        Logger.debug(TAG, "abExp key size is " + sizeMap);
        printLogForDebug(ABEXP, abExpKeys);
        ReportUtils.immediatelyReportPmm(20055, pmmTags, null, sizeMap);
    }

    /**
     * Writes the non-empty keys as a comma-separated list prefixed with "title:". The list is
     * split across several log lines: a line is flushed before adding a key would bring it to
     * LOGCAT_LIMIT_SIZE.
     */
    private static void printLogForDebug(String title, Map<String, String> map) {
        if (map != null && !map.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(title).append(":");
            for (String key : map.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // The check runs before the key is added, so a single key longer than the limit
                // still goes onto a fresh line after the flush. Flushed chunks keep their trailing
                // comma.
                if (builder.length() + SafeCalls.length(key) >= LOGCAT_LIMIT_SIZE) {
                    Logger.debug(TAG, builder.toString());
                    builder.delete(0, builder.length());
                    builder.append(title).append(":");
                }
                builder.append(key).append(",");
            }
            // A length above the title plus its colon means at least one key was added since the
            // last reset. The trailing comma is then cut, so keys a and b give "title:a,b".
            if (builder.length() > SafeCalls.length(title) + 1) {
                Logger.debug(TAG, builder.substring(0, builder.length() - 1));
            }
        }
    }
}
