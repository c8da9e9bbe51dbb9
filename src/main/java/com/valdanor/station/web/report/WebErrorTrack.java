/*
 * Turns WebView resource, HTTP and SSL errors into string maps and logs them. Most then go through
 * report, which adds event and error code, plus the web core when an AB flag is on and Meco is
 * ready, before sending to PmmReportUtil under ID 91977. HTTP errors go through
 * trackReceivedHttpError, which keeps status codes of 400 and above. reportHighFrequency skips
 * report and sends a count metric directly. The resource and HTTP paths ignore null inputs and log
 * exceptions instead of throwing.
 */
package com.valdanor.station.web.report;

import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.station.web.init.MecoInitializer;

import java.util.HashMap;
import java.util.Map;

import garnolix.runtime.RuntimeDispatcher;
import garnolix.webkit.WebResourceError;
import garnolix.webkit.WebView;

/**
 * 监听错误
 */
public class WebErrorTrack {
    public static void reportResourceError(String pageUrlPath, WebView webview, WebResourceRequest request, WebResourceError error) {
        // Reports nothing unless both request and error are non-null. Any exception while building
        // the payload is logged and drops the report.
        if (request != null && error != null) {
            try {
                String url = request.getUrl().toString();
                String errorMsg = error.getDescription().toString();
                PLog.i(
                        "WebClientErrorTrackUtil",
                        "WebFragment error_code:" + error.getErrorCode()
                                + "||error_message:" + errorMsg
                                + "||failing_url:" + url
                                + "||method:" + request.getMethod()
                                + "||is_for_main_frame:" + (request.isForMainFrame() ? "1" : "0"));
                Map<String, String> info = new HashMap<>();
                info.put("error_code", String.valueOf(error.getErrorCode()));
                info.put("error_msg", errorMsg);
                info.put("error_url", url);
                info.put("method", request.getMethod());
                info.put("page_url", pageUrlPath);
                Map<String, String> requestHeaders = request.getRequestHeaders();
                if (requestHeaders != null) {
                    // Records the Meco-Replaced-Host request header when the request has headers.
                    info.put("meco_replaced_host", (String) NullSafeOps.safeMapGet(requestHeaders, "Meco-Replaced-Host"));
                }
                info.put("is_for_main_frame", request.isForMainFrame() ? "1" : "0");
                // isRedirect is only read on API 24 and above. Its own try block means a failure
                // there still lets the rest of the report go out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        info.put("is_redirect", request.isRedirect() ? "1" : "0");
                    } catch (Exception e) {
                        PLog.e("WebClientErrorTrackUtil", Log.getStackTraceString(e));
                    }
                }
                PLog.i("WebClientErrorTrackUtil",  "onReceiveErrorTrack payload: " + info);
                // The WebView error code is passed as errorCode, so it becomes the error_code
                // field.
                report("web_error", info, error.getErrorCode());
            } catch (Exception e) {
                PLog.e("WebClientErrorTrackUtil", Log.getStackTraceString(e));
            }
        }
    }


    public static void reportHttpError(String pageUrlPath, WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request != null) {
            if (response != null) {
                try {
                    String url = request.getUrl().toString();
                    int statusCode = response.getStatusCode();

                    // Favicon requests are dropped before logging, whatever their status code.
                    if (url.endsWith("/favicon.ico")) {
                        return;
                    }

                    PLog.w("WebClientErrorTrackUtil", "onReceivedHttpError, url : " + url + ", response statusCode : " + statusCode);
                    // Tracking runs only above API 21; on lower levels the error is logged but not
                    // reported.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        trackReceivedHttpError(pageUrlPath, request, response, url, statusCode, "web_http_error");
                    }
                } catch (Exception e) {
                    PLog.e("WebClientErrorTrackUtil", Log.getStackTraceString(e));
                }
            }
        }
    }


    /**
     * Reports only when sslError is non-null. event is used both as event_type and as the event
     * field, and error_code is always "0".
     */
    public static void reportSslError(SslError sslError, String replacedHost, String event) {
        Map<String, String> info = new HashMap<>();
        if (sslError != null) {
            NullSafeOps.safeMapPut(info, "event_type", event);
            NullSafeOps.safeMapPut(info, "replaced_host", replacedHost);
            NullSafeOps.safeMapPut(info, "error_url", sslError.getUrl());
            NullSafeOps.safeMapPut(info, "error_msg", sslError.toString());
            PLog.i("WebClientErrorTrackUtil", "payload: " + info);
            report(event, info, 0);
        }
    }

    /**
     * Sends the count as a long metric under report_cnt, with only the event tag and empty info.
     */
    public static void reportHighFrequency(long cnt) {
        Map<String, String> tag = new HashMap<>();
        NullSafeOps.safeMapPut(tag, "event", "high_frequency");

        Map<String, String> info = new HashMap<>();

        Map<String, Long> metric = new HashMap<>();
        NullSafeOps.safeMapPut(metric, "report_cnt", cnt);

        PmmReportUtil.reportPmmAll(91977, tag, info, metric, new HashMap<>());
    }

    /**
     * Responses below 400 are dropped. For example, a 304 is logged by the caller but not
     * reported, while a 404 is.
     */
    private static void trackReceivedHttpError(String pageUrlPath, WebResourceRequest request, WebResourceResponse response, String url,
                          int statusCode, String event) {
        PLog.i("WebClientErrorTrackUtil", "trackerReceivedHttpError");
        if (statusCode >= 400) {
            Map<String, String> info = new HashMap<>();
            NullSafeOps.safeMapPut(info, "status_code", String.valueOf(statusCode));
            Map<String, String> requestHeaders = request.getRequestHeaders();
            if (requestHeaders != null) {
                NullSafeOps.safeMapPut(info, "meco_replaced_host", (String) NullSafeOps.safeMapGet(requestHeaders, "Meco-Replaced-Host"));
                // Request and response headers and the response data are JSON-encoded into single
                // string fields.
                NullSafeOps.safeMapPut(info, "request_header", JSONFormatUtils.toJson(requestHeaders));
            }
            NullSafeOps.safeMapPut(info, "response_header", JSONFormatUtils.toJson(response.getResponseHeaders()));
            NullSafeOps.safeMapPut(info, "response_data", JSONFormatUtils.toJson(response.getData()));
            NullSafeOps.safeMapPut(info, "page_path", UrlParser.stripQuery(pageUrlPath));

            // Uses an exact string match, so the request is the main document only when its URL
            // equals pageUrlPath character for character.
            boolean isMainDoc = TextUtils.equals(url, pageUrlPath);
            NullSafeOps.safeMapPut(info, "error_url", url);
            NullSafeOps.safeMapPut(info, "page_url", pageUrlPath);
            NullSafeOps.safeMapPut(info, "is_main_doc", String.valueOf(isMainDoc));
            PLog.i("WebClientErrorTrackUtil", "trackerReceivedHttpError payload: " + info + ", isMainDoc: " + isMainDoc);
            report(event, info, statusCode);
        }
    }


    /**
     * Writes event and error_code into the caller's map, so it changes the map it is given and
     * replaces any existing keys with those names. For example, errorCode 404 becomes "404". A
     * null event becomes "".
     */
    private static void report(String event, Map<String, String> stat, int errorCode) {
        if (stat == null) {
            return;
        }
        NullSafeOps.safeMapPut(stat, "event", event == null ? "" : event);
        NullSafeOps.safeMapPut(stat, "error_code", "" + errorCode);
        // The web core fields are added only when the AB flag is on and Meco is ready, so they may
        // be missing from some reports.
        if (AbTest.isTrue("ab_report_web_core_50800", false) && MecoInitializer.isMecoReady()) {
            NullSafeOps.safeMapPut(stat, "web_core", RuntimeDispatcher.isRunning() ? "Meco" : "Android");
            NullSafeOps.safeMapPut(stat, "web_core_version", RuntimeDispatcher.getVersion());
        }
        PmmReportUtil.reportPmm(91977, stat, new HashMap<>());
    }
}
