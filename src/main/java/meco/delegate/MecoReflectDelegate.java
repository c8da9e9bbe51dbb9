/*
 * Static entry points that connect the core to host services: metrics, experiment and config
 * lookups, foreground state, and render process events. Most methods log their inputs and forward
 * to InternalMeco's delegates, ErrorReporter's config source, ReportMgr's reporter, or
 * GlobalConfig. The render-stuck and render-recover callbacks share GlobalConfig state: a stuck
 * event enables it and fills its fields, and recovery only clears the enabled flag. The lookup
 * methods log any failure and rethrow it unchanged.
 */
package meco.delegate;

import com.android.meco.core.config.ConfigSource;
import com.android.config.GlobalConfig;
import com.android.common.util.report.StaticResourceMetrics;

import java.util.HashMap;
import java.util.Map;

import meco.core.InternalMeco;
import meco.core.util.ErrorReporter;
import meco.logger.MLog;
import meco.statistic.ReportMgr;
import meco.util.MecoRenderLongTaskManager;

public class MecoReflectDelegate {

  /**
   * Group id used by reportKV for GPU info reports.
   */
  private static final int GPU_INFO_CMTV_ID = 11042;

  private static final String TAG = "Meco.MecoReflectDelegate";

  public static String dexPath;

  public static String jniLibsPath;

  public static void onPostMecoLoadInfo(Map<String, Object> info) {
    MLog.i(TAG, "onPostMecoLoadInfo, info:%s", info);
    // The map is passed on as-is to the thread delegate.
    InternalMeco.getInstance().getDelegate().getThreadDelegate().setExtraParams(info);
  }

  public static boolean isProcessStartByUser() {
    try {
      // Foreground state stands in for "started by user". If the lookup fails, the method falls
      // back to true below.
      boolean isAppStartByUser = InternalMeco.getInstance().getDelegate().getThreadDelegate().isAppForeground();
      MLog.i(TAG, "isProcessStartByUser, startByUser: %b", isAppStartByUser);
      return isAppStartByUser;
    } catch (Exception e) {
      MLog.e(TAG, "isProcessStartByUser, e:", e);
    }
    return true;
  }

  public static void reportKV(int groupID, Map<String, String> tagData, Map<String, String> strData, Map<String, Long> longMap) {
    MLog.i(TAG, "reportKV, groupID: %d, tagData: %s, strData: %s, longMap: %s", groupID, tagData, strData, longMap);
    // The caller's tag map is changed in place to add core_version. A null tag map is passed
    // through untouched.
    if (tagData != null) {
      tagData.put("core_version", InternalMeco.getInstance().getCoreVersion());
    }
    ReportMgr.getInstance().getReporter().reportKV(groupID, tagData, strData, longMap);
  }

  public static void reportPMM(int pmmGroupID, Map<String, String> tagData, Map<String, String> strData, Map<String, Long> longMap) {
    MLog.i(TAG, "reportPMM, pmmGroupId: %d, tagData: %s, strData: %s, longMap: %s", pmmGroupID, tagData, strData, longMap);
    // Same enrichment as reportKV, sent through the PMM channel instead.
    if (tagData != null) {
      tagData.put("core_version", InternalMeco.getInstance().getCoreVersion());
    }
    ReportMgr.getInstance().getReporter().reportPMM(pmmGroupID, tagData, strData, longMap);
  }

  public static void onRenderProcessGoneUnhandled(String pageURLHost, String pageURL) {
    MLog.i(TAG, "onRenderProcessGoneUnhandled, pageUrl: %s, pageUrlPath: %s", pageURLHost, pageURL);
    Map<String, String> data = new HashMap<>();
    // The host argument is stored in the data map under page_url, and the full URL goes into the
    // tags under page_url_path.
    data.put("page_url", pageURLHost);
    Map<String, String> tag = new HashMap<>();
    tag.put("page_url_path", pageURL);
    tag.put("type", "unhandled");
    tag.put("webview_type", "meco");
    MLog.i(TAG, "onRenderProcessGoneUnhandled, doReport: tags %s, data %s", tag, data);
    ReportMgr.getInstance().getReporter().reportKV(10941, tag, data, null);
  }

  public static void onGpuInfoUpdate(String glVendor, String glRenderer, String glVersion) {
    MLog.i(TAG, "onGpuInfoUpdate, glVendor: %s, glRenderer: %s, glVersion: %s", glVendor, glRenderer, glVersion);
    Map<String, String> data = new HashMap<>();
    data.put("gl_vendor", glVendor);
    data.put("gl_renderer", glRenderer);
    Map<String, String> tag = new HashMap<>();
    tag.put("gl_version", glVersion);
    // Vendor and renderer are passed in the tag-data position and the version in the string-data
    // position of reportKV.
    ReportMgr.getInstance().getReporter().reportKV(GPU_INFO_CMTV_ID, data, tag, null);
  }

  public static void onRenderLongTask(String containerName, String fileName, String callStack, long cost, long cpu, long gpu, boolean trace) {
    MecoRenderLongTaskManager.getInstance().onRenderLongTask(containerName, fileName, callStack, cost, cpu, gpu, trace);
  }

  public static void onRenderProcessRecover() {
    MLog.i(TAG, "onRenderProcessRecover");
    // Only the enabled flag is cleared. The label, level and durations from the last stuck event
    // stay in GlobalConfig.
    GlobalConfig.setEnabled(false);
  }

  public static void onRenderProcessStuck(String url, String task, int funcCount, int setDuration, int actualDuration) {
    MLog.i(TAG, "onRenderProcessStuck, url: %s, task: %s, pid: %d, setDuration: %d, actualDuration: %d", url, task, funcCount, setDuration, actualDuration);
    /*
     * Enabled: render process is stuck.
     * Label: page url.
     * Version: thread name.
     * Level: PID.
     * MaxSize: timeout set by system.
     * Timeout: timeout get from system.
     */
    GlobalConfig.setEnabled(true);
    // Every stuck event overwrites all these fields, so GlobalConfig only holds the most recent
    // one.
    GlobalConfig.setLabel(url);
    GlobalConfig.setVersion(task);
    GlobalConfig.setLevel(funcCount);
    GlobalConfig.setMaxSize(setDuration);
    GlobalConfig.setTimeout(actualDuration);
  }

  public static String getMonikaExpValue(String key, String defaultValue) {
    try {
      // If getAbConfig returns null, this throws NullPointerException, which is logged and
      // rethrown. Because the try body only throws unchecked exceptions, rethrowing t needs no
      // throws clause.
      String value = ErrorReporter.getAbConfig().getExpValue(key, defaultValue);
      MLog.i(TAG, "getMonikaExpValue, key: %s, value: %s", key, value);
      return value;
    } catch (Throwable t) {
      MLog.i(TAG, "getMonikaExpValue:", t);
      throw t;
    }
  }

  public static boolean isMonikaFlowControl(String key, boolean defaultValue) {
    try {
      // Uses the same log-and-rethrow pattern as getMonikaExpValue, but reads through
      // InternalMeco's config delegate.
      boolean isFlowControl = InternalMeco.getInstance().getConfigDelegate().isFlowControl(key, defaultValue);
      MLog.i(TAG, "isMonikaFlowControl, key: %s, value: %b", key, isFlowControl);
      return isFlowControl;
    } catch (Throwable t) {
      MLog.i(TAG, "isMonikaFlowControl:", t);
      throw t;
    }
  }

  public static String getConfig(String key, String defaultValue) {
    try {
      // This reads a plain config value instead of an experiment value and follows the same
      // log-and-rethrow pattern.
      String value = ErrorReporter.getAbConfig().getConfig(key, defaultValue);
      MLog.i(TAG, "getConfig, key: %s, value: %s", key, value);
      return value;
    } catch (Throwable t) {
      MLog.i(TAG, "getConfig:", t);
      throw t;
    }
  }

  public static boolean isAppForeground() {
    // Unlike isProcessStartByUser, there is no fallback here, so a missing delegate makes the
    // exception reach the caller.
    boolean isAppForeground = InternalMeco.getInstance().getDelegate().getThreadDelegate().isAppForeground();
    MLog.i(TAG, "isAppForeground, foreground: %b", isAppForeground);
    return isAppForeground;
  }

  public static void logHandledThrowable(Throwable t) {
    ConfigSource abConfig = ErrorReporter.getAbConfig();
    // When no config source is available, the throwable is silently dropped.
    if (abConfig != null) {
      abConfig.reportHandledException(t);
    }
  }

  public static void reportStaticResourceLoadMetrics(String url, Map<String, Long> map, String resourceType, String status, String metricsType) {
    StaticResourceMetrics metrics = new StaticResourceMetrics.Builder()
        .setUrl(url)
        .setResourceType(resourceType)
        .setStatus(status)
        .setMetricsType(metricsType)
        .build();
    // The timings map is attached after build and passed along as-is.
    metrics.setTimings(map);
    ReportMgr.getInstance().getReporter().reportStaticResourceMetrics(metrics);
  }
}
