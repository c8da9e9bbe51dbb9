/*
 * Sends one init_finished event under metric ID 91977 with the running web core and its version.
 * It sends nothing unless an AB flag is on and MecoInitializer reports Meco ready.
 */
package com.valdanor.station.web.report;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.station.web.init.MecoInitializer;

import java.util.HashMap;

import garnolix.runtime.RuntimeDispatcher;

public class MecoInitReport2 {
    public static void report() {
        if (!AbTest.isTrue("ab_report_meco_init_50800", false)) {
            return;
        }
        if (!MecoInitializer.isMecoReady()) {
            return;
        }
        HashMap<String, String> tag = new HashMap<>();
        NullSafeOps.safeHashMapPut(tag, "event", "init_finished");
        // The tag reads "Meco" while RuntimeDispatcher is running and "Android" otherwise.
        NullSafeOps.safeHashMapPut(tag, "web_core", RuntimeDispatcher.isRunning() ? "Meco" : "Android");
        NullSafeOps.safeHashMapPut(tag, "web_core_version", RuntimeDispatcher.getVersion());
        PmmReportUtil.reportPmm(91977, tag, new HashMap<>());
    }
}
