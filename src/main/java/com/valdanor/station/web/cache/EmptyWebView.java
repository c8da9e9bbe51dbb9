/*
 * Keeps one process-wide WebView that shows a small placeholder page and turns its WebViewClient
 * callbacks into tracking events. getInstance hands out the lazily built singleton. getWebView
 * builds the WebView on first use: createWebView makes it over the application context,
 * bindWebViewClient attaches the reporting client, and loadPlaceholderPage loads inline HTML.
 * Every callback logs, then reports only while the shared errorCount stays within a configurable
 * cap, so the number of tracked callbacks is bounded. Both navigation callbacks return true, so
 * the view stays on the placeholder.
 */
package com.valdanor.station.web.cache;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.net.http.SslError;
import android.util.Base64;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.web.report.PageEventTrack;

import garnolix.provider.WebViewProvider2;
import garnolix.webkit.SslErrorHandler;
import garnolix.webkit.WebResourceError;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;

/**
 * 持有一个加载占位页的meco WebView，并上报其WebViewClient回调
 */
public class EmptyWebView {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile EmptyWebView instance = null;

    /**
     * Null until getWebView succeeds; it stays null after a failed creation, so the next
     * getWebView call tries again.
     */
    private WebViewProvider2 webView;
    /**
     * Counts callbacks that passed shouldReport and is shared by every callback of the client;
     * nothing resets it, so the cap holds for the life of the instance.
     */
    private int errorCount = 0;

    public static EmptyWebView getInstance() {
        if (instance == null) {
            synchronized (EmptyWebView.class) {
                if (instance == null) {
                    instance = new EmptyWebView();
                }
            }
        }
        return instance;
    }

    /**
     * The client is bound before loading, so the callbacks raised by the placeholder load itself
     * are reported too.
     */
    private void initWebView() {
        webView = createWebView(PddActivityThread.getApplication());
        if (webView == null) {
            Logger.e("EmptyWebView", "tryCreateWebView found null");
            return;
        }
        bindWebViewClient(webView);
        loadPlaceholderPage(webView);
    }

    private WebViewProvider2 createWebView(Context context) {
        // The application context is wrapped in a MutableContextWrapper, whose base context can be
        // swapped later without rebuilding the view.
        MutableContextWrapper contextWrapper = new MutableContextWrapper(context);
        WebViewProvider2 webViewProvider = null;
        try {
            webViewProvider = new WebView(contextWrapper);
        } catch (Throwable e) {
            PageEventTrack.reportEvent("alive_create_crash", Log.getStackTraceString(e));
            Logger.e("EmptyWebView", "createWebView: error is %s", e);
        }
        return webViewProvider;
    }

    private void loadPlaceholderPage(WebViewProvider2 webView) {
        String template = "<html><body>simple</body></html>";
        // The HTML is encoded with NO_PADDING and declared as base64 in loadData, so the WebView
        // decodes it rather than reading it as plain text; the bytes come from the platform
        // default charset.
        String encodeStr = Base64.encodeToString(template.getBytes(), Base64.NO_PADDING);
        webView.loadData(encodeStr, "text/html", "base64");
    }

    private void bindWebViewClient(WebViewProvider2 webView) {
        webView.setWebViewClient(new WebViewClient() {

            // 返回true表示已超过上报次数上限，不再上报
            private boolean shouldReport() {
                // The cap is read from configuration on each call and falls back to 20 when it is
                // missing or unparsable, so a changed value applies from the next callback.
                String maxReportCountStr = Configuration.getInstance().getConfiguration("station_web.max_report_cnt", "20");
                int maxReportCount = NumberUtils2.parseInt(maxReportCountStr, 20);
                // Trace with a cap of 20: calls at counts 0 through 20 return false and increment,
                // so 21 callbacks are reported; the call at count 20 also sends one high-frequency
                // event; from count 21 on, every call returns true and the counter stops growing.
                if (errorCount > maxReportCount) {
                    return true;
                }
                if (errorCount == maxReportCount) {
                    PageEventTrack.reportHighFrequency();
                    PLog.i("EmptyWebView", "fatal exception, web track may report high frequency, oversize: " + maxReportCount);
                }
                errorCount ++;
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.i("EmptyWebView", "setWebViewClient: onPageFinished: %s", url);
                // Page-finished events share the counter with the error callbacks, so normal loads
                // also use up the cap.
                if (!shouldReport()) {
                    PageEventTrack.reportPageFinish(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.e("EmptyWebView", "onReceivedError errorCode %s; description %s; failingUrl %s", errorCode, description, failingUrl);
                if (!shouldReport()) {
                    PageEventTrack.reportEvent("alive_web_error", "description is " + description);
                }
            }

            // Request-based variant: the URL and description stay empty unless both the request
            // and the error are present; a request without a URL still keeps the description.
            @Override
            public void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError webResourceError) {
                String errorUrl = "";
                String description = "";
                if (request != null && webResourceError != null) {
                    if (request.getUrl() != null) {
                        errorUrl = request.getUrl().toString();
                    }
                    description = String.valueOf(webResourceError.getDescription());
                }
                Logger.e("EmptyWebView", "onReceivedError %s error %s", errorUrl, description);
                if (!shouldReport()) {
                    PageEventTrack.reportEvent("alive_web_error", "errorUrl is " + errorUrl + ", description is " + description);
                }
            }

            @Override
            public void onReceivedHttpError(WebView webview, WebResourceRequest request, WebResourceResponse resourceResponse) {
                String errorUrl = "";
                if (request != null && request.getUrl() != null) {
                    errorUrl = request.getUrl().toString();
                }
                Logger.e("EmptyWebView", "onReceivedHttpError %s", errorUrl);
                if (!shouldReport()) {
                    PageEventTrack.reportEvent("alive_web_http_error", "errorUrl is " + errorUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
                String errorUrl = "";
                // A null SslError leaves the URL empty; a null URL from the error is concatenated
                // as the text null.
                if (error != null) {
                    errorUrl = error.getUrl();
                }
                Logger.e("EmptyWebView", "onReceivedSslError %s", errorUrl);
                if (!shouldReport()) {
                    PageEventTrack.reportEvent("alive_web_ssl_error", "errorUrl is " + errorUrl);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Logger.e("EmptyWebView", "onRenderProcessGone");
                if (!shouldReport()) {
                    PageEventTrack.reportEvent("alive_render_process_gone", "");
                }
                // Returning true tells the WebView that the app handled the loss of the render
                // process.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Logger.i("EmptyWebView", "shouldOverrideUrlLoading: redirect url is %s", request == null ? "" : request.getUrl());
                if (!shouldReport()) {
                    if (request != null) {
                        PageEventTrack.reportEvent("alive_should_override_url_loading", "redirectUrl is " + request.getUrl());
                    } else {
                        PageEventTrack.reportEvent("alive_should_override_url_loading", "request is null");

                    }
                }
                // Returning true stops the WebView from loading the new URL, so the placeholder
                // stays shown; a null request is still reported, under its own message.
                return true;
            }

            // String-URL overload, with the same interception and reporting as the request-based
            // one.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.i("EmptyWebView", "shouldOverrideUrlLoading: redirect url is %s", url);
                if (!shouldReport()) {
                    PageEventTrack.reportEvent("alive_should_override_url_loading", "redirectUrl is " + url);
                }
                return true;
            }
        });
    }

    /**
     * Returns the existing view untouched; otherwise runs initWebView and returns its result,
     * which is null when creation failed.
     */
    public WebViewProvider2 getWebView() {
        Logger.i("EmptyWebView", "getOrCreateWebView");
        if (webView != null) {
            Logger.i("EmptyWebView", "mecoWebView has been created, return");
            return webView;
        }
        initWebView();
        return webView;
    }

}
