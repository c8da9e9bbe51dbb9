/*
 * Sends page-open timings, comp download frequency and page reloads under metric ID 91977.
 * Page-open timings are computed on a background Tool thread. Each page-open report turns absolute
 * timestamps into offsets from a start time.
 */
package com.valdanor.station.web.report;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Map;

public class WebTrackUtil {

    /**
     * Caches the AB result after the first isCostReportEnabled call, so later AB changes have no
     * effect for the rest of the process.
     */
    private static Boolean costReportEnabled;

    public static boolean isCostReportEnabled() {
        if (costReportEnabled == null) {
            costReportEnabled = AbTest.isTrue("ab_web_cost_report_50800", false);
            Logger.i("WebTrackUtil", "abEnableReport:" + UnboxGuard.unboxBoolean(costReportEnabled));
        }
        return UnboxGuard.unboxBoolean(costReportEnabled);
    }


    /**
     * The map and start are read later on another thread, so changing costMap after this call
     * changes what is reported.
     */
    public static void reportCostAsync(final String url, final Map<String, Long> costMap, final long start) {
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "web_report", new Runnable() {
            @Override
            public void run() {
                reportPageOpen(url, costMap, start);
            }
        });
    }

    /**
     * Each cost entry becomes value minus start. For example, with start 1000, an entry of 4500
     * gives 3500. A single entry that gives a negative offset or more than 6000 cancels the whole
     * report, including valid entries.
     */
    private static void reportPageOpen(String url, Map<String, Long> costMap, long start) {
        Map<String, String> tag = new HashMap<>();
        NullSafeOps.safeMapPut(tag, "event", "page_open");
        if (!TextUtils.isEmpty(url)) {
            NullSafeOps.safeMapPut(tag, "url", url);
            try {
                // If the URL cannot be parsed, the error is logged and the report goes out without
                // url_path.
                tag.put("url_path", Uri.parse(url).getPath());
            } catch (Exception e) {
                PLog.e("WebTrackUtil", Log.getStackTraceString(e));
            }
        }

        Map<String, Long> metric = new HashMap<>();
        for (Map.Entry<String, Long> entry : costMap.entrySet()) {
            String key = entry.getKey();
            long value = UnboxGuard.unboxLong(entry.getValue());

            long diffTime = (value - start);
            if (diffTime < 0) {
                PLog.e("WebTrackUtil", "diffTime < 0, key = " + key + ", diffTime= " + diffTime);
                return;
            }

            if (diffTime > 6000L) {
                PLog.e("WebTrackUtil", "diffTime > 6000L, key = " + key + ", diffTime= " + diffTime);
                return;
            }

            NullSafeOps.safeMapPut(metric, key, diffTime);
        }
        PmmReportUtil.reportPmmAll(91977, tag, new HashMap<>(), metric, new HashMap<>());
    }

    // 上报下载组件失败频率过高
    public static void reportDownloadCompFrequency() {
        // ReleaseProvider calls this when comp fetch failures reach its AB limit; the report
        // carries only the event tag.
        Map<String, String> tag = new HashMap<>();
        NullSafeOps.safeMapPut(tag, "event", "download_comp_frequency");
        PmmReportUtil.reportPmmAll(91977, tag, new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    public static void reportPageReload(String url, String sourceFrom ) {
        // When the EfixPatchProxy call reports intercepted, the method returns before doing
        // anything else.
        if (com.android.efix.EfixPatchProxy.invoke2WithNull(url, sourceFrom,  3076).intercepted) {
            return;
        }
        // A null URL sends nothing; sourceFrom may still be null.
        if (url == null) {
            return;
        }
        HashMap<String, String> tag = new HashMap<>();
        HashMap<String, String> info = new HashMap<>();
        NullSafeOps.safeHashMapPut(tag, "event", "web_reload");
        NullSafeOps.safeHashMapPut(tag, "source_from", sourceFrom);
        NullSafeOps.safeHashMapPut(info, "page_url", url);
        // A parse failure is only logged, and the report is still sent with whatever scheme, host
        // and path tags were set before it.
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            tag.put("scheme", scheme);
            tag.put("host", host);
            tag.put("page_url_path", UrlParser.stripQuery(url));
        } catch (Exception e) {
            PLog.i("WebTrackUtil", Log.getStackTraceString(e));
        }
        PmmReportUtil.reportPmm(91977, tag, info);
    }
}
