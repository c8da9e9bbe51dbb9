/*
 * Turns patch lifecycle actions into paired start and result analytics events, but only when the
 * flow-control flag read at construction is on. handleAction stores the first time each action is
 * seen, and a result action sends its matching start event just before itself. Download and
 * install times come from those stored times, while load times come from the caller's extra map.
 * DownloadBegin instead sends perceive_version from the stamp left by recordPerceive, and stores
 * that stamp's time as the transaction id that later events carry.
 */
package com.valdanor.pinduoduo.volantis.report;

import android.content.Context;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.volantis2.PatchAction;

import java.util.HashMap;
import java.util.Map;

public class CommonAnalyzePatchReporter extends BasePatchReporter {
  private final String TAG = "Volantis.CommonAnalyzePatchReporter";
  private final boolean enabled;
  /**
   * First-seen time for each action, cleared after an install result so the next attempt records
   * fresh times.
   */
  private final Map<PatchAction, Long> startTimes;

  public CommonAnalyzePatchReporter(Context context) {
    super(context);
    enabled =
        AbTest.instance().isFlowControl("ab_volantis_report_patch_flow_48500", false);
    startTimes = new HashMap<>();
  }

  @Override
  public String getTag() {
    return TAG;
  }

  // Time at which the action was first seen, or 0 if it was never recorded.
  private long getElapsedTime(PatchAction start) {
    Long startTime = (Long) NullSafeOps.safeMapGet(startTimes, start);
    return startTime != null ? UnboxGuard.unboxLong(startTime) : 0L;
  }

  /**
   * When DownloadBegin is sent after a DownloadOk, its biz_event_time is the time stored when
   * DownloadBegin was handled, or "0" if it never was.
   */
  private void reportEvent(PatchAction action, long version, Map<String, String> extra) {
    if (!enabled) return;
    String event = eventName(action);
    Map<String, String> params = buildBaseParams(version);
    // Load events never touch startTimes; their time comes from extra, or is an empty string when
    // extra is null.
    if (PatchAction.LoadOk == action || PatchAction.LoadFail == action) {
      NullSafeOps.safeMapPut(
          params, "biz_event_time", extra != null ? (String) NullSafeOps.safeMapGet(extra, "patch_load_end_time") : "");
    } else if (PatchAction.LoadStart == action) {
      NullSafeOps.safeMapPut(
          params, "biz_event_time", extra != null ? (String) NullSafeOps.safeMapGet(extra, "patch_load_start_time") : "");
    } else {
      NullSafeOps.safeMapPut(params, "biz_event_time", String.valueOf(getElapsedTime(action)));
    }
    NullSafeOps.safeMapPut(params, "is_full", "true");
    NullSafeOps.safeMapPut(params, "is_degrade", "false");
    NullSafeOps.safeMapPut(params, "event", event);
    NullSafeOps.safeMapPut(params, "transaction_id", String.valueOf(reportStore.getTransactionId()));
    logParams(params);
    reportToServer(params);
  }

  /**
   * resource_version is taken from the perceived stamp and overwrites the version argument placed
   * by buildBaseParams; nothing is sent before recordPerceive has run.
   */
  private void reportPerceiveVersion(long version) {
    if (!enabled || perceiveRecord == null) return;
    resourceVersion = perceiveRecord.getVersion();
    Map<String, String> params = buildBaseParams(version);
    reportStore.setTransactionId(perceiveRecord.getTimestamp());
    NullSafeOps.safeMapPut(params, "event", "perceive_version");
    NullSafeOps.safeMapPut(params, "transaction_id", String.valueOf(perceiveRecord.getTimestamp()));
    NullSafeOps.safeMapPut(params, "resource_version", String.valueOf(resourceVersion));
    NullSafeOps.safeMapPut(params, "biz_event_time", String.valueOf(perceiveRecord.getTimestamp()));
    logParams(params);
    reportToServer(params);
  }

  /**
   * Every event starts from these fixed hotpatch fields plus the given version.
   */
  private Map<String, String> buildBaseParams(long version) {
    Map<String, String> params = new HashMap<>();
    NullSafeOps.safeMapPut(params, "resource_type", "hotpatch");
    NullSafeOps.safeMapPut(params, "data_version", "0.0.1");
    NullSafeOps.safeMapPut(params, "resource_id", "0");
    NullSafeOps.safeMapPut(params, "resource_version", String.valueOf(version));
    return params;
  }

  public void handleAction(PatchAction action, long version, Map<String, String> extra) {
    if (PatchAction.LoadOk == action || PatchAction.LoadFail == action) {
      reportEvent(PatchAction.LoadStart, version, extra);
      reportEvent(action, version, extra);
    } else {
      // Only the first occurrence keeps its time, so a repeated DownloadBegin does not move the
      // start time reported later.
      if (!startTimes.containsKey(action))
        NullSafeOps.safeMapPut(startTimes, action, System.currentTimeMillis());
      // On its own, DownloadBegin sends only perceive_version; its download_start event waits
      // until a download result arrives.
      if (PatchAction.DownloadBegin == action) reportPerceiveVersion(version);
      else if (PatchAction.DownloadFail == action || action == PatchAction.DownloadOk) {
        reportEvent(PatchAction.DownloadBegin, version, extra);
        reportEvent(action, version, extra);
      } else if (PatchAction.InstallOk == action || PatchAction.InstallFail == action) {
        reportEvent(PatchAction.InstallBegin, version, extra);
        reportEvent(action, version, extra);
        startTimes.clear();
      }
    }
  }

  public void reportDailyVersion(long version) {
    if (enabled == false) return;
    long currentTime = System.currentTimeMillis();
    long lastTime = reportStore.getReportPatchVersionTimestamp();
    boolean sameDay = DateUtil.isSameDay(lastTime, currentTime);
    // If the stored timestamp falls earlier today, the method returns here; if it falls on a
    // previous day, the event is sent and the current time is stored.
    if (sameDay) return;
    Map<String, String> params = buildBaseParams(version);
    NullSafeOps.safeMapPut(params, "biz_event_time", String.valueOf(System.currentTimeMillis()));
    NullSafeOps.safeMapPut(params, "resource_version", String.valueOf(version));
    NullSafeOps.safeMapPut(params, "event", "report_version");
    // Storing the time before sending makes any later call today stop at the same-day check.
    reportStore.setReportPatchVersionTimestamp(currentTime);
    logParams(params);
    reportToServer(params);
  }

  /**
   * PatchReporter.onVersionChange calls this for positive versions, and each call replaces the
   * previous stamp.
   */
  public void recordPerceive(long version) {
    perceiveRecord = new VersionStamp(System.currentTimeMillis(), version);
  }
}
