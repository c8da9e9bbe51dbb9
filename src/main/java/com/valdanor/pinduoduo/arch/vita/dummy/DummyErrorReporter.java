/*
 * Routes all four ErrorReporter entry points into onCompUnexpected, which sends one error report
 * through ITracker.PMMReport with error code 90377. The Throwable variants turn the stack trace
 * into an "exception" parameter. Where a tag or compId is not supplied, "undefined" and "" are
 * used.
 */
package com.valdanor.pinduoduo.arch.vita.dummy;

import android.util.Log;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

public class DummyErrorReporter implements ErrorReporter {

  @Override
  public void onCaughtThrowable(Throwable throwable) {
    onCaughtThrowable("undefined", "", throwable);
  }

  @Override
  public void onCaughtThrowable(String tag, String compId, Throwable throwable) {
    Map<String, String> event = new HashMap<>();

    // The full stack trace text is sent, not just the message, so the report shows where the
    // throwable came from.
    String stackTrace = Log.getStackTraceString(throwable);
    SafeCalls.put(event, "exception", stackTrace);

    onCompUnexpected(tag, compId, event);
  }

  @Override
  public void onUnexpected(String errorTag, Map<String, String> event) {
    onCompUnexpected(errorTag, "", event);
  }

  @Override
  public void onCompUnexpected(String errorTag, String compId, Map<String, String> event) {
    Map<String, String> tags = new HashMap<>();

    SafeCalls.put(tags, "track_key", "on_unexpected");

    // The tag is sent with a prefix, so "load" is reported as "dummy_load".
    final String dummyErrorTag = "dummy_" + errorTag;
    SafeCalls.put(tags, "error_tag", dummyErrorTag);

    SafeCalls.put(tags, "comp_id", compId);

    // The tags map holds track_key, error_tag and comp_id, while the caller's event map is passed
    // separately as the report parameters.
    ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
        .withErrorCode(90377)
        .setTags(tags)
        .putParams(event)
        .build();
    ITracker.PMMReport().reportError(errorReport);
  }
}
