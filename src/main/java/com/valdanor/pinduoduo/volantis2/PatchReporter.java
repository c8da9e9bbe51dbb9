/*
 * Fans each patch action out to two reporters with the same arguments: first the batched
 * VolantisReporter, then the analytics CommonAnalyzePatchReporter.
 */
package com.valdanor.pinduoduo.volantis2;

import android.content.Context;

import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.volantis.report.CommonAnalyzePatchReporter;

import java.util.Map;

public class PatchReporter {
  private final VolantisReporter volantisReporter;
  private final CommonAnalyzePatchReporter commonReporter;

  public PatchReporter(Context context) {
    commonReporter = new CommonAnalyzePatchReporter(context);
    volantisReporter = new VolantisReporter(context);
  }

  public void report(
      PatchAction action,
      long version,
      QuickCall.Callback<Void> callback,
      Map<String, String> extra) {
    volantisReporter.report(action, version, callback, extra);
    commonReporter.handleAction(action, version, extra);
  }

  /**
   * The daily version report runs for any version, but only a positive version is stamped for the
   * next perceive_version event.
   */
  public void onVersionChange(long version) {
    commonReporter.reportDailyVersion(version);
    if (version > 0) {
      commonReporter.recordPerceive(version);
    }
  }
}
