/*
 * Sends lego error reports to the PMM tracker. reportRender sends two reports built from the same
 * inputs. The first uses the fixed module 100032; the second uses the caller's module and may also
 * carry a report url and server ip. reportError is a static shortcut that sends only the
 * fixed-module report, with a code, message and tags.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.text.TextUtils;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.RenderReporter;

import java.util.Map;

public class LegoTrackerReporter implements RenderReporter {

  @Override
  public void reportRender(LegoContext legoContext, int errorCode, String errorMsg, Map<String, String> tags,
                            String url, String lego_sdk_version, int module, String legoUrl, String serverIp, boolean isNative, String hash) {
      if (legoContext != null) {
          ExpressionEvaluator engine = legoContext.getScriptEngine();
          // The worker id is written into the caller's tags map itself. Both reports, and the
          // caller's map, then carry the "worker" entry.
          if (engine != null && engine.state.hasWorker() && tags != null) {
              NullSafeOps.safeMapPut(tags, "worker", engine.state.getWorkerId());
          }
      }

      // The sdk version string goes into the report's url field, and the page url is taken from
      // url.
      ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
              .withErrorCode(errorCode)
              .withModule(100032)
              .withErrorMsg(errorMsg)
              .setTags(tags)
              .withUrl(lego_sdk_version)
              .withPageUrl(url)
              .build();
      ITracker.PMMReport().report(errorReport);

      ErrorReport errorReportModule = new ErrorReport.ErrorReportBuilder()
              .withErrorCode(errorCode)
              .withModule(module)
              .withErrorMsg(errorMsg)
              .setTags(tags)
              .withUrl(lego_sdk_version)
              .withPageUrl(url)
              .build();
      // An empty or null legoUrl or serverIp leaves the matching field unset on the module report
      // only.
      if (!TextUtils.isEmpty(legoUrl)) {
          errorReportModule.setReportUrl(legoUrl);
      }
      if (!TextUtils.isEmpty(serverIp)) {
          errorReportModule.setServerIp(serverIp);
      }
      ITracker.PMMReport().report(errorReportModule);
  }

  /**
   * Tags may be null or empty. No url or page url is set on this report.
   */
  public static void reportError(int errCode, String errMsg, Map<String, String> tags) {
      ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
              .withErrorCode(errCode)
              .withModule(100032)
              .withErrorMsg(errMsg)
              .setTags(tags)
              .build();
      ITracker.PMMReport().report(errorReport);
  }
}
