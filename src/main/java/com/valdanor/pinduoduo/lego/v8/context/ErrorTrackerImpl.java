/*
 * Gathers context about a loaded bundle and forwards rendering errors to a RenderReporter.
 * logDebug stores the bundle name, logWarning stores the url and fills app id, biz side, page url
 * and module id from its query, and trackEvent stores load details that are merged into the extras
 * of every later report. showToast, showErrorPage and reportErrorWithExtras all end in report.
 * report drops calls within 10 seconds of the last accepted one, optionally appends stack details,
 * logs to the context's logger and can show a dialog.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;

import java.util.HashMap;
import java.util.Map;

public class ErrorTrackerImpl implements PayloadHelper {
    private String bundleName;
    private String url;
    private String appId;
    private String bizSide;
    private String pageUrl;
    private int moduleId;
    private int customModuleId;

    private boolean includeStackTrace = false;
    private boolean includeCallStack = false;
    private boolean showDialog = false;
    private Map<String, String> extraParams = new HashMap<>();
    private RenderReporter reporter;

    /**
     * Time of the last accepted report, set even when no reporter is attached, so calls without a
     * reporter still start the throttle window.
     */
    long lastReportTime = 0;
    int intervalSeconds = 10;

    @Override
    public void logDebug(String bundleName) {
        this.bundleName = bundleName;
    }

    /**
     * Fields are refreshed only for a non-empty url. A missing query parameter sets appId, bizSide
     * or pageUrl to null, overwriting values from the setters. Example: a query with an empty
     * lego_ssr_api and lego_url=x gives pageUrl x.
     */
    @Override
    public void logWarning(String url) {
        this.url = url;
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                appId = uri.getQueryParameter("pmm_app_id");
                bizSide = uri.getQueryParameter("pmm_biz_side");

                pageUrl = uri.getQueryParameter("lego_ssr_api");
                if (TextUtils.isEmpty(pageUrl)) {
                    pageUrl = uri.getQueryParameter("lego_url");
                }
                String moduleId = uri.getQueryParameter("pmm_module_id");
                if (!TextUtils.isEmpty(moduleId)) {
                    // parseInt throws NumberFormatException on bad input, caught below; fields
                    // assigned earlier keep their new values and later ones keep their old values.
                    this.moduleId = Integer.parseInt(moduleId);
                }
                String customModuleId = uri.getQueryParameter("pmm_custom_module_id");
                if (!TextUtils.isEmpty(customModuleId)) {
                    this.customModuleId = Integer.parseInt(customModuleId);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call overwrites the same keys, and loadType is stored as its decimal string.
     */
    @Override
    public void trackEvent(String url, int loadType, String currentVersion, String cacheVersion) {
        NullSafeOps.safeMapPut(extraParams, "bundle_url", url);
        NullSafeOps.safeMapPut(extraParams, "loadType", "" + loadType);
        NullSafeOps.safeMapPut(extraParams, "currentVersion", currentVersion);
        NullSafeOps.safeMapPut(extraParams, "cacheVersion", cacheVersion);
    }

    /**
     * Reports with a fresh map, so the extras carry only the stored load details.
     */
    @Override
    public void showToast(LegoContext legoContext, Context androidContext, int code, String message) {
        reportErrorWithExtras(legoContext, androidContext, code, message, new HashMap<String, String>());
    }

    private void report(final LegoContext legoContext,
                        final Context androidContext,
                        int code,
                        String message,
                        Map<String, String> extras,
                        boolean showDll) {
        // the dialog title shows the message as passed in, before stack details are appended
        final String title = message;
        // Example with the 10 second window: a report accepted at t=0 ms blocks calls at 9999 ms
        // and lets one at 10000 ms through.
        long now = System.currentTimeMillis();
        if (now - lastReportTime < intervalSeconds * 1000) {
            PLog.d("LegoErrorTrackerImpl", "ignore current errror");
            return;
        }
        if (extras == null) {
            extras = new HashMap<>();
        }
        // Copies the stored load details into the caller's map, mutating it and replacing caller
        // values under the same keys.
        extras.putAll(extraParams);
        if (reporter != null) {
            // The bt entry comes from the caller's extras, if at all; the message gains it only
            // when stack traces are enabled.
            if (includeStackTrace && extras.containsKey("bt")) {
                message = message + " stackTrace: " + NullSafeOps.safeMapGet(extras, "bt");
            }

            if (includeCallStack) {
                Map<String, String> extraInfo = LegoCrashReporter.getInstance().getExtraInfo();
                for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                    String key = entry.getKey();
                    // Caller and stored entries win over crash reporter info with the same key.
                    if (!extras.containsKey(key)) {
                        NullSafeOps.safeMapPut(extras, key, entry.getValue());
                    }
                }
                // Skipped when the message already carries the callStackInMsg marker, so the call
                // stack is not added twice.
                if (!message.contains(" callStackInMsg: ")) {
                    if (extraInfo.containsKey("callStack")) {
                        message = message + " callStack: " + NullSafeOps.safeMapGet(extraInfo, "callStack");
                    }
                    if (extraInfo.containsKey("callStackM2")) {
                        message = message + " callStackM2: " + NullSafeOps.safeMapGet(extraInfo, "callStackM2");
                    }
                }
            }

            reporter.reportRender(legoContext,
                    code,
                    message,
                    extras,
                    url,
                    pageUrl,
                    moduleId,
                    appId,
                    bizSide,
                    showDll,
                    bundleName);
            // Logging failures are caught so they cannot stop the dialog or the timestamp update
            // below.
            if (legoContext != null) {
                try {
                    TaggedLogger taggedLogger = legoContext.getLogger();
                    if (taggedLogger != null) {
                        String fullMessage = "pmm上报错误: code=" + code + ",msg=" + message;
                        ExpressionEvaluator scriptEngine = legoContext.getScriptEngine();
                        // The worker id is appended only when the script engine exists and reports
                        // a worker.
                        boolean uiThreadEnabled = scriptEngine != null && scriptEngine.state.hasWorker();
                        if (uiThreadEnabled) {
                            fullMessage += ",worker=" + scriptEngine.state.getWorkerId();
                        }
                        taggedLogger.error("lego:", fullMessage);
                    }
                } catch (Throwable e) {
                    LegoLog.error("LegoErrorTracker", "Error occurs", e);
                }
            }
            if (showDialog) {
                Map<String, String> extraInfo = LegoCrashReporter.getInstance().getExtraInfo();
                // callStack is preferred and callStackM2 is used only when it is absent; with
                // neither, the dialog text is pageUrl alone.
                String stack = null;
                if (extraInfo.containsKey("callStack")) {
                    stack = "bt:" + NullSafeOps.safeMapGet(extraInfo, "callStack");
                } else if (extraInfo.containsKey("callStackM2")) {
                    stack = "bt:" + NullSafeOps.safeMapGet(extraInfo, "callStackM2");
                }
                final String text = stack;
                // Shown on the main thread and only for an Activity context; a null context, or
                // any failure while building or showing the dialog, leaves it unshown.
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!(androidContext instanceof Activity)) {
                            return;
                        }
                        try {
                            new AlertDialog.Builder(androidContext)
                                    .setTitle(title)
                                    .setMessage(TextUtils.isEmpty(text) ? pageUrl : pageUrl + "\n" + text)
                                    .create()
                                    .show();
                        } catch (Throwable ignore) {

                        }
                    }
                });
            }
        }
        lastReportTime = now;
    }

    @Override
    public void reportErrorWithExtras(LegoContext legoContext, Context androidContext, int code, String message, Map<String, String> extras) {
        report(legoContext, androidContext, code, message, extras, false);
    }

    /**
     * With no LegoContext, report skips the logger step.
     */
    @Override
    public void showErrorPage(Context androidContext, int code, String message) {
        showToast(null, androidContext, code, message);
    }

    public String getUrl() {
        return url;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getAppId() {
        return appId;
    }

    public String getBizSide() {
        return bizSide;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setIncludeCallStack(boolean includeCallStack) {
        this.includeCallStack = includeCallStack;
    }

    public void setIncludeStackTrace(boolean includeStackTrace) {
        this.includeStackTrace = includeStackTrace;
    }

    /**
     * This value, like bizSide, is replaced by the next logWarning with a non-empty url.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBizSide(String bizSide) {
        this.bizSide = bizSide;
    }

    public void setReporter(RenderReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Replaced by a later logWarning only when its url has a non-empty pmm_module_id.
     */
    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }
}
