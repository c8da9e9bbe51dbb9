/*
 * Reports page events under metric ID 91977. Each report puts the event name and one detail in the
 * tag map and sends an empty info map.
 */
package com.valdanor.station.web.report;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;

public class PageEventTrack {
    public static void reportPageFinish(String url) {
        HashMap<String, String> tag = new HashMap<>();
        NullSafeOps.safeHashMapPut(tag, "event", "alive_page_finish");
        NullSafeOps.safeHashMapPut(tag, "url", url);

        HashMap<String, String> info = new HashMap<>();

        PmmReportUtil.reportPmm(91977, tag, info);
    }

    /**
     * 当前页面加载频率过高
     */
    public static void reportHighFrequency() {
        // Goes through reportEvent with an empty message, so error_msg is "".
        reportEvent("alive_high_frequency", "");
    }

    public static void reportEvent(String event, String msg) {
        HashMap<String, String> tag = new HashMap<>();
        NullSafeOps.safeHashMapPut(tag, "event", event);
        // A null message is stored as an empty string, so the key is always present.
        NullSafeOps.safeHashMapPut(tag, "error_msg", msg == null ? "" : msg);

        HashMap<String, String> info = new HashMap<>();

        PmmReportUtil.reportPmm(91977, tag, info);
    }

}
