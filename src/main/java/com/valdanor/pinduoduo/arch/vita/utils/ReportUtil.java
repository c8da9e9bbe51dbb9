/*
 * Sends statistics to the reporter held by VitaContext, doing nothing when none is set. A manual
 * component request is reported on an IO pool task: the component names are turned into ids,
 * joined with commas and sent as a "sub_component_update" event with the manual-request event code
 * and the process name.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.arch.vita.VitaManager.StatsReporter;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.report2.PatchReport;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportUtil {

  public static void reportManualRequest(List<String> comps) {
    // The list is captured by the task and read later on the IO thread, so changes the caller
    // makes to it after this call can show up in the report.
    ThreadPool.getInstance()
        .ioTask(ThreadBiz.BS, "ReportUtil#reportManualRequestData", () -> reportComponents(comps));
  }

  public static void reportData(String name, Map<String, String> mapErr, Map<String, String> mapStr, Map<String, Float> mapFloat, Map<String, Long> mapLong) {
    StatsReporter reporter = VitaContext.getReporter();
    if (reporter == null) {
      return;
    }
    reporter.onStats(name, mapErr, mapStr, mapFloat, mapLong);
  }

  private static void reportComponents(List comps) {
    // Builds ",idX,idY" and strips the leading comma below; an empty list leaves an empty payload,
    // which is still reported.
    StringBuilder builder = new StringBuilder("");
    if (NullSafeOps.safeListSize(comps) > 0) {
      Iterator iterator = NullSafeOps.safeListIterator(comps);
      while (iterator.hasNext()) {
        String comp = (String) iterator.next();
        builder.append(",").append(CompIdUtils.getCompId(comp));
      }
    }
    String payload = builder.toString();
    if (NullSafeOps.safeStringLength(payload) > 0) {
      // Drops only the first character, the leading comma, so components x and y yield "idX,idY".
      payload = SafeOperations.safeSubstring(payload, 1);
    }
    StatsReporter reporter = VitaContext.getReporter();
    if (reporter == null) {
      return;
    }
    // A null process name is sent as an empty string, since the map builder's put would otherwise
    // drop the entry.
    String currentProcessName = PddActivityThread.currentProcessName();
    // The first map carries the event type code and process name, the second the joined ids; no
    // float or long values are sent.
    reporter.onStats("sub_component_update",
        ConcurrentMapBuilder.of("eventType", "" + PatchReport.UpdateCheckEvent.REAL_MANUAL_REQUEST.code)
            .put("processName", currentProcessName != null ? currentProcessName : "").getMap(),
        ConcurrentMapBuilder.of("comps", payload).getMap(), null, null);
  }
}
