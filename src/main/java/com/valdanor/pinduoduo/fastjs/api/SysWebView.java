/*
 * Runs the platform android.webkit.WebView behind the FastJsWebViewApi interface so that code
 * written against the X5 SDK callback and data types can drive the system browser engine.
 * setWebViewClient and setWebChromeClient install platform clients whose overrides convert each
 * platform argument into its X5 counterpart and forward it to the FastJs client, passing the
 * stored FastJsWebView in place of the platform view. Two fields hold the shared state: the
 * FastJsWebView handed to every forwarded callback, and an optional WebViewCallbackClient that
 * takes over scroll, over-scroll and touch handling. setFastJsWebView should run before any page
 * loads, because callbacks read that field at the moment they fire.
 */
package com.valdanor.pinduoduo.fastjs.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebViewCallbackClient;
import com.tencent.smtt.sdk.X5WebSettings;
import com.valdanor.pinduoduo.fastjs.util.ProxyFactory;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Package-private, so it is only built inside this package. It doubles as a real WebView and as
 * the FastJsWebViewApi implementation that the owning FastJsWebView calls into.
 */
class SysWebView extends WebView implements FastJsWebViewApi {
    /**
     * Passed as the view argument of every forwarded client callback. Until setFastJsWebView runs
     * it is null, and callbacks fired before then hand null to the FastJs clients.
     */
    private FastJsWebView fastJsWebView;
    /**
     * When non-null, the scroll and touch overrides below hand their work to this client and skip
     * the WebView superclass logic entirely. When null, they fall back to the normal WebView
     * behaviour.
     */
    private WebViewCallbackClient callbackClient;

    public SysWebView(Context context) {
        super(context);
    }

    public SysWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SysWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stores the reference. Client callbacks read the field each time they fire, so a later
     * call also redirects callbacks that are already installed.
     */
    @Override
    public void setFastJsWebView(FastJsWebView webView) {
        this.fastJsWebView = webView;
    }

    /**
     * Builds a new X5WebSettings around the platform settings on every call, so callers get a
     * fresh wrapper object each time.
     */
    @Override
    public WebSettings getX5Settings() {
        return new X5WebSettings(super.getSettings());
    }

    /**
     * Takes effect at once for every scroll and touch override below, because each one checks the
     * field on every event.
     */
    @Override
    public void setWebViewCallbackClient(WebViewCallbackClient webViewCallbackClient) {
        this.callbackClient = webViewCallbackClient;
    }

    /**
     * Each override in the anonymous client below swaps the platform view for fastJsWebView and
     * converts platform types to X5 types before calling the matching FastJs client method. Return
     * values are passed straight back to the platform.
     */
    @Override
    public void setWebViewClient(final FastJsWebViewClient webViewClient) {
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The string-URL overload; the return value decides whether the platform still
                // loads the URL itself.
                return webViewClient.shouldOverrideUrlLoading(fastJsWebView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Request-based overload; the platform request is wrapped in a new UploadUrls so
                // the FastJs client sees the X5 WebResourceRequest interface.
                return webViewClient.shouldOverrideUrlLoading(fastJsWebView, new UploadUrls(request));
            }

            // Read-only adapter from the platform WebResourceRequest to the X5 request interface.
            // Each getter reads the wrapped request live. A new instance is created for every
            // callback and nothing is cached.
            class UploadUrls implements com.tencent.smtt.export.external.interfaces.WebResourceRequest {
                WebResourceRequest request;

                public UploadUrls(WebResourceRequest request) {
                    this.request = request;
                }

                @Override
                public android.net.Uri getUrl() {
                    // Returns the same Uri object the platform request holds, with no copy.
                    return this.request.getUrl();
                }
                /**
                 * Gets whether the request was made in order to fetch the main frame's document
                 */
                @Override
                public boolean isForMainFrame() {
                    return this.request.isForMainFrame();
                }
                /**
                 * Gets whether the request was a result of a server-side redirect
                 */
                @Override
                public boolean isRedirect() {
                    return this.request.isRedirect();
                }
                /**
                 * Gets whether a gesture (such as a click) was associated with the request
                 */
                @Override
                public boolean hasGesture() {
                    return this.request.hasGesture();
                }
                /**
                 * Gets the method associated with the request.
                 */
                @Override
                public String getMethod() {
                    return this.request.getMethod();
                }
                /**
                 * Gets the headers associated with the request.
                 */
                @Override
                public Map<String,String> getRequestHeaders() {
                    return this.request.getRequestHeaders();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webViewClient.onPageStarted(fastJsWebView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(fastJsWebView, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                webViewClient.onLoadResource(fastJsWebView, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                webViewClient.onPageCommitVisible(fastJsWebView, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A null from the FastJs client becomes null here, which tells the platform to
                // load the resource itself.
                return toSystemResponse(webViewClient.shouldInterceptRequest(fastJsWebView, url));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return toSystemResponse(webViewClient.shouldInterceptRequest(fastJsWebView, new UploadUrls(request)));
            }

            // Converts an X5 response into a platform response for shouldInterceptRequest. Null in
            // gives null out, so the platform handles a request that was not intercepted.
            private WebResourceResponse toSystemResponse(com.tencent.smtt.export.external.interfaces.WebResourceResponse response) {
                if (response == null) {
                    return null;
                }
                // The platform constructor that takes a status code only accepts codes from 100 to
                // 599 outside the 300 to 399 range and a non-empty reason phrase, and it exists only
                // from API 21. Other responses therefore use the three-argument form, which keeps the
                // platform's default status.
                int status = response.getStatusCode();
                // A null or blank reason phrase sends the response down the three-argument path in
                // the condition below.
                String reason = response.getReasonPhrase();
                // Worked cases on API 24: status 200 with reason "OK" passes and uses the full
                // constructor; 302 with "Found" fails because it is in the 300 to 399 range; 200
                // with "  " fails because the trimmed phrase is empty. On API 19 every response
                // fails the first test.
                if (Build.VERSION.SDK_INT >= 21 && status >= 100 && status <= 599 && (status < 300 || status > 399)
                        && reason != null && reason.trim().length() > 0) {
                    // Full form: carries the X5 status, reason phrase and header map through to
                    // the platform.
                    return new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getStatusCode(), response.getReasonPhrase(), response.getResponseHeaders(), response.getData());
                } else {
                    // Fallback form: keeps only MIME type, encoding and body stream. Any status,
                    // reason phrase or headers the FastJs client set are not carried over on this
                    // path.
                    return new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
                }
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                webViewClient.onTooManyRedirects(fastJsWebView, cancelMsg, continueMsg);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewClient.onReceivedError(fastJsWebView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError e) {
                // The platform error is wrapped in an anonymous X5 WebResourceError whose two
                // getters read the platform object at call time.
                webViewClient.onReceivedError(fastJsWebView, new UploadUrls(request), new com.tencent.smtt.export.external.interfaces.WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return e.getErrorCode();
                    }

                    @Override
                    public CharSequence getDescription() {
                        return e.getDescription();
                    }
                });
            }

            // Reverse conversion, platform to X5, used only for onReceivedHttpError. Null stays
            // null. Below API 21 only MIME type, encoding and data are copied.
            private com.tencent.smtt.export.external.interfaces.WebResourceResponse toX5Response(WebResourceResponse response) {
                if (response == null) {
                    return null;
                }
                // The platform status, reason and header getters on WebResourceResponse exist only
                // from API 21, hence the version check before reading them.
                if (Build.VERSION.SDK_INT >= 21) {
                    return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getStatusCode(), response.getReasonPhrase(), response.getResponseHeaders(), response.getData());
                } else {
                    return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Both the request and the error response are adapted before forwarding;
                // errorResponse goes through toX5Response above.
                webViewClient.onReceivedHttpError(fastJsWebView, new UploadUrls(request), toX5Response(errorResponse));
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                webViewClient.onFormResubmission(fastJsWebView, dontResend, resend);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                webViewClient.doUpdateVisitedHistory(fastJsWebView, url, isReload);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Both the handler and the error go through ProxyFactory.wrap with the X5
                // interface class, so the FastJs client decides whether to proceed or cancel on
                // the wrapped platform handler.
                webViewClient.onReceivedSslError(fastJsWebView, ProxyFactory.wrap(com.tencent.smtt.export.external.interfaces.SslErrorHandler.class, handler), ProxyFactory.wrap(com.tencent.smtt.export.external.interfaces.SslError.class, error));
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                // Copied into a final local so the anonymous adapter below can capture it.
                final ClientCertRequest request2 = request;
                // Every method of this anonymous X5 ClientCertRequest forwards to the platform
                // request. proceed, ignore and cancel therefore settle the real platform request.
                webViewClient.onReceivedClientCertRequest(fastJsWebView, new com.tencent.smtt.export.external.interfaces.ClientCertRequest() {
                    @Override
                    public String[] getKeyTypes() {
                        return request2.getKeyTypes();
                    }

                    @Override
                    public Principal[] getPrincipals() {
                        return request2.getPrincipals();
                    }

                    @Override
                    public String getHost() {
                        return request2.getHost();
                    }

                    @Override
                    public int getPort() {
                        return request2.getPort();
                    }

                    @Override
                    public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
                        request2.proceed(privateKey, chain);
                    }

                    @Override
                    public void ignore() {
                        request2.ignore();
                    }

                    @Override
                    public void cancel() {
                        request2.cancel();
                    }
                });
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, final String host, final String realm) {
                // Final copy so the anonymous X5 handler can capture it; host and realm are passed
                // through unchanged.
                final HttpAuthHandler handler2 = handler;
                webViewClient.onReceivedHttpAuthRequest(fastJsWebView, new com.tencent.smtt.export.external.interfaces.HttpAuthHandler() {
                    @Override
                    public void proceed(String username, String password) {
                        handler2.proceed(username, password);
                    }

                    @Override
                    public void cancel() {
                        handler2.cancel();
                    }

                    // Returns false on every call without asking the platform handler.
                    @Override
                    public boolean useHttpAuthUsernamePassword() {
                        return false;
                    }
                }, host, realm);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return webViewClient.shouldOverrideKeyEvent(fastJsWebView, event);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                webViewClient.onUnhandledKeyEvent(fastJsWebView, event);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                webViewClient.onScaleChanged(fastJsWebView, oldScale, newScale);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                webViewClient.onReceivedLoginRequest(fastJsWebView, realm, account, args);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The FastJs client's return value is given back to the platform as is.
                return webViewClient.onRenderProcessGone(fastJsWebView, detail);
            }
        });
    }

    @Override
    public void setWebChromeClient(final FastJsWebChromeClient jsWebChromeClient) {
        // Calls WebView.setWebChromeClient with a platform WebChromeClient. That overload differs
        // from this method's FastJs parameter type, so this does not recurse.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                jsWebChromeClient.onProgressChanged(fastJsWebView, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                jsWebChromeClient.onReceivedTitle(fastJsWebView, title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                jsWebChromeClient.onReceivedIcon(fastJsWebView, icon);
            }

            @Override
            public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                jsWebChromeClient.onReceivedTouchIconUrl(fastJsWebView, url, precomposed);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The platform callback is wrapped in CustomViewCallbackAdapter and forwarded to
                // showCustomView, whose name differs from the platform's onShowCustomView.
                jsWebChromeClient.showCustomView(view, new CustomViewCallbackAdapter(callback));
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                jsWebChromeClient.showCustomView(view, requestedOrientation, new CustomViewCallbackAdapter(callback));
            }

            @Override
            public void onHideCustomView() {
                jsWebChromeClient.onHideCustomView();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // resultMsg is forwarded untouched, so the FastJs client is responsible for
                // sending it with a new window.
                return jsWebChromeClient.onCreateWindow(fastJsWebView, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onRequestFocus(WebView view) {
                jsWebChromeClient.onRequestFocus(fastJsWebView);
            }

            @Override
            public void onCloseWindow(WebView window) {
                jsWebChromeClient.onCloseWindow(fastJsWebView);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The JsResultAdapter forwards confirm and cancel to the platform result, so the
                // FastJs client's choice settles the dialog.
                return jsWebChromeClient.onJsAlert(fastJsWebView, url, message, new JsResultAdapter(result));
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return jsWebChromeClient.onJsConfirm(fastJsWebView, url, message, new JsResultAdapter(result));
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Prompt results go through ProxyFactory.wrap with the X5 JsPromptResult class
                // instead of a hand-written adapter like the one used for alert and confirm.
                return jsWebChromeClient.onJsPrompt(fastJsWebView, url, message, defaultValue, ProxyFactory.wrap(com.tencent.smtt.export.external.interfaces.JsPromptResult.class, result));
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return jsWebChromeClient.onJsBeforeUnload(fastJsWebView, url, message, new JsResultAdapter(result));
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // The QuotaUpdaterAdapter passes the chosen quota back to the platform updater;
                // url and all size values are forwarded unchanged.
                jsWebChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, new QuotaUpdaterAdapter(quotaUpdater));
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                jsWebChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, new QuotaUpdaterAdapter(quotaUpdater));
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                final GeolocationPermissions.Callback callback1 = callback;
                // Anonymous X5 callback whose invoke passes origin, allow and retain straight to
                // the platform callback.
                jsWebChromeClient.onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissionsCallback() {

                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        callback1.invoke(origin, allow, retain);
                    }
                });
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                jsWebChromeClient.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public boolean onJsTimeout() {
                return jsWebChromeClient.onJsTimeout();
            }

            @Override
            public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
                // The older three-argument console callback has no level, so the X5 message built
                // here reports MessageLevel.LOG for every message.
                jsWebChromeClient.onConsoleMessage(new ConsoleMessage() {
                    @Override
                    public MessageLevel messageLevel() {
                        return MessageLevel.LOG;
                    }

                    @Override
                    public String message() {
                        return message;
                    }

                    @Override
                    public String sourceId() {
                        return sourceID;
                    }

                    @Override
                    public int lineNumber() {
                        return lineNumber;
                    }
                });
            }

            @Override
            public boolean onConsoleMessage(final android.webkit.ConsoleMessage consoleMessage) {
                return jsWebChromeClient.onConsoleMessage(new ConsoleMessage() {
                    @Override
                    public MessageLevel messageLevel() {
                        // Converts the level by constant name. This relies on both enums sharing
                        // constant names; Enum.valueOf throws IllegalArgumentException for a name
                        // the X5 enum lacks.
                        return MessageLevel.valueOf(consoleMessage.messageLevel().name());
                    }

                    @Override
                    public String message() {
                        return consoleMessage.message();
                    }

                    @Override
                    public String sourceId() {
                        return consoleMessage.sourceId();
                    }

                    @Override
                    public int lineNumber() {
                        return consoleMessage.lineNumber();
                    }
                });
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                return jsWebChromeClient.getDefaultVideoPoster();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return jsWebChromeClient.getVideoLoadingProgressView();
            }

            @Override
            public void getVisitedHistory(final ValueCallback<String[]> callback) {
                // Wraps the platform callback so values the FastJs client delivers are relayed to
                // the platform unchanged.
                jsWebChromeClient.getVisitedHistory(new ValueCallback<String[]>() {
                    @Override
                    public void onReceiveValue(String[] value) {
                        callback.onReceiveValue(value);
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
                // The file path callback and the chooser parameters are both wrapped; the returned
                // boolean tells the platform whether the FastJs client will complete
                // filePathCallback.
                return jsWebChromeClient.onShowFileChooser(fastJsWebView, new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] value) {
                        filePathCallback.onReceiveValue(value);
                    }
                }, new com.tencent.smtt.sdk.WebChromeClient.FileChooserParams() {
                    @Override
                    public int getMode() {
                        // Each getter below reads the platform parameters only on API 21 or later.
                        // Otherwise it returns a fixed default: mode 0, null accept types, capture
                        // false, empty title and hint, and a null intent.
                        if (Build.VERSION.SDK_INT >= 21) {
                            return fileChooserParams.getMode();
                        }
                        return 0;
                    }

                    @Override
                    public String[] getAcceptTypes() {
                        if (Build.VERSION.SDK_INT >= 21) {
                            return fileChooserParams.getAcceptTypes();
                        }
                        return null;
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        if (Build.VERSION.SDK_INT >= 21) {
                            return fileChooserParams.isCaptureEnabled();
                        }
                        return false;
                    }

                    @Override
                    public CharSequence getTitle() {
                        if (Build.VERSION.SDK_INT >= 21) {
                            return fileChooserParams.getTitle();
                        }
                        return "";
                    }

                    @Override
                    public String getFilenameHint() {
                        if (Build.VERSION.SDK_INT >= 21) {
                            return fileChooserParams.getFilenameHint();
                        }
                        return "";
                    }

                    @Override
                    public Intent createIntent() {
                        if (Build.VERSION.SDK_INT >= 21) {
                            return fileChooserParams.createIntent();
                        }
                        return null;
                    }
                });
            }

            // The body is empty, so permission requests are not forwarded to the FastJs client.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
            }

            // Forwards updateQuota from the X5 QuotaUpdater interface to the platform updater it
            // wraps.
            class QuotaUpdaterAdapter implements com.tencent.smtt.sdk.WebStorage.QuotaUpdater {
                WebStorage.QuotaUpdater updater;

                public QuotaUpdaterAdapter(WebStorage.QuotaUpdater updater) {
                    this.updater = updater;
                }

                @Override
                public void updateQuota(long quota) {
                    this.updater.updateQuota(quota);
                }
            }

            // Adapts a platform JsResult to the X5 JsResult interface; confirm and cancel both
            // forward directly.
            class JsResultAdapter implements com.tencent.smtt.export.external.interfaces.JsResult {
                JsResult result;

                public JsResultAdapter(JsResult result) {
                    this.result = result;
                }

                @Override
                public void cancel() {
                    this.result.cancel();
                }

                @Override
                public void confirm() {
                    this.result.confirm();
                }
            }

            // Adapts the platform custom view callback so the FastJs client can report the
            // full-screen view as hidden.
            class CustomViewCallbackAdapter implements IX5WebChromeClient.CustomViewCallback {
                private WebChromeClient.CustomViewCallback callback;

                public CustomViewCallbackAdapter(WebChromeClient.CustomViewCallback customViewCallback) {
                    this.callback = customViewCallback;
                }

                @Override
                public void onCustomViewHidden() {
                    this.callback.onCustomViewHidden();
                }
            }
        });
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        // Public override that simply runs the platform evaluateJavascript; the result callback is
        // passed through unchanged.
        super.evaluateJavascript(script, resultCallback);
    }

    @Override
    public void invalidate() {
        // The platform invalidate runs first, then the callback client, if any, is notified as
        // well.
        super.invalidate();
        if (callbackClient != null) callbackClient.invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // With a callback client set, only the client is called, and it receives this view so it
        // can reach the WebView. The platform onScrollChanged is not called here.
        if (callbackClient != null) {
            callbackClient.onScrollChanged(l, t, oldl, oldt, this);
        } else {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void computeScroll() {
        if (callbackClient != null) {
            callbackClient.computeScroll(this);
        } else {
            super.computeScroll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Focus is requested before any delegation, so a touch gives this view focus whether the
        // callback client or the platform handles the event.
        if (!hasFocus()) {
            requestFocus();
        }

        if (callbackClient != null) {
            return callbackClient.onTouchEvent(event, this);
        }

        // Any exception from the platform touch handling is printed and reported as an unconsumed
        // event by returning false.
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // The callback client's return value replaces the platform result entirely; all eight
        // scroll values and the touch flag are passed unchanged.
        if (callbackClient != null) {
            return callbackClient.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent, this);
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (callbackClient != null) {
            callbackClient.onOverScrolled(scrollX, scrollY, clampedX, clampedY, this);
        } else {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With a callback client set, touch dispatch is fully handed over and the platform
        // dispatch is skipped.
        if (callbackClient != null) {
            return callbackClient.dispatchTouchEvent(ev, this);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (callbackClient != null) {
            return callbackClient.onInterceptTouchEvent(ev, this);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void saveWebArchive(String filename, boolean autoname, final ValueCallback<String> callback) {
        // The platform saveWebArchive takes a raw ValueCallback here; the wrapper casts each value
        // to String before handing it on.
        super.saveWebArchive(filename, autoname, new ValueCallback() {
            @Override
            public void onReceiveValue(Object value) {
                // A value that is not a String would throw ClassCastException at this cast.
                callback.onReceiveValue((String) value);
            }
        });
    }

    @Override
    public void setDownloadListener(final DownloadListener listener) {
        // Adapts the X5 DownloadListener to the platform listener; all five download values are
        // forwarded unchanged.
        super.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
    }

    @Override
    public com.tencent.smtt.sdk.WebView.HitTestResult getFastJsHitTestResult() {
        // Builds a new X5 HitTestResult around the platform result on every call.
        return new com.tencent.smtt.sdk.WebView.HitTestResult(super.getHitTestResult());
    }

    @Override
    public int computeHorizontalScrollRange() {
        // These compute*Scroll* overrides only call super. They are public because interface
        // methods are public, so implementing FastJsWebViewApi requires widening the protected
        // View methods.
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    @Override
    public int getWebScrollX() {
        // Returns the View's horizontal scroll offset in pixels; getWebScrollY below does the same
        // for the vertical offset.
        return getScrollX();
    }

    @Override
    public int getWebScrollY() {
        return getScrollY();
    }
}
