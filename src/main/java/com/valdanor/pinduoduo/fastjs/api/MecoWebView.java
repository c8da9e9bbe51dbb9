/*
 * Wraps the garnolix WebView so that code written against the FastJs client interfaces can drive
 * it. Each setter installs an anonymous garnolix client that forwards most callbacks to the FastJs
 * client. Where a callback carries the view, the fastJsWebView host is passed in its place, and
 * requests, results, handlers and callbacks are wrapped in tencent-style adapters that delegate
 * straight back to the platform objects. Responses are converted in both directions, and platform
 * constructor limits are checked before a full response is built. Each instance keeps a
 * WebViewState, and also updates static counters on WebViewState that every instance shares: live
 * views, created ids and loads.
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
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebViewCallbackClient;
import com.tencent.smtt.sdk.X5WebSettings;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.fastjs.api.state.WebViewState;
import com.valdanor.pinduoduo.fastjs.bridge.PreCreateBridge;
import com.valdanor.pinduoduo.fastjs.util.InterfaceConverter;

import java.lang.ref.WeakReference;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import garnolix.provider.TouchEventDelegate;
import garnolix.webkit.HttpAuthHandler;
import garnolix.webkit.JsPromptResult;
import garnolix.webkit.JsResult;
import garnolix.webkit.SslErrorHandler;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebResourceError;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;

/**
 * This class adapts the garnolix WebView to the FastJs host interface. Each platform callback is
 * wrapped so FastJs clients see the tencent-style interfaces and the FastJsWebView host, never
 * this view.
 */
public class MecoWebView extends WebView implements FastJsWebViewHost {
    /**
     * Host passed to every forwarded callback in place of this view. It stays null until
     * setFastJsWebView is called. Because the adapters read it at each callback rather than
     * capturing it, the host can be set before or after the clients are installed.
     */
    private FastJsWebView fastJsWebView;
    /**
     * Per-instance record of this view's creation id and its loads. It is exposed through
     * getIWebViewState and filled from the shared static counters on WebViewState.
     */
    private WebViewState webViewState = new WebViewState();
    /**
     * Holds the pre-create bridge weakly, so this view does not keep it alive. It is null until
     * the setter is first called.
     */
    private WeakReference<PreCreateBridge> preCreateBridgeRef = null;

    /**
     * All three constructors do the same bookkeeping after the platform view is built. They raise
     * the shared live-instance count and pre-increment the shared created count, so if
     * createdCount was 4, it becomes 5 and this view's created id is 5.
     */
    public MecoWebView(Context context) {
        super(context);
        WebViewState.liveInstances++;
        webViewState.setCreatedId(++WebViewState.createdCount);
    }

    /**
     * Same counter updates as the single-argument constructor, used when the view is inflated from
     * layout attributes.
     */
    public MecoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebViewState.liveInstances++;
        webViewState.setCreatedId(++WebViewState.createdCount);
    }

    /**
     * Same counter updates again, with an explicit default style attribute passed to the platform
     * view.
     */
    public MecoWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WebViewState.liveInstances++;
        webViewState.setCreatedId(++WebViewState.createdCount);
    }

    /**
     * Only stores the host. Clients already installed pick it up on their next callback, because
     * they read the field each time.
     */
    @Override
    public void setFastJsWebView(FastJsWebView host) {
        fastJsWebView = host;
    }

    /**
     * Builds a new X5WebSettings adapter around the platform settings on every call. Changes made
     * through any of them reach the same underlying settings object.
     */
    @Override
    public WebSettings getX5Settings() {
        return new X5WebSettings(super.getSettings());
    }

    /**
     * Installs a fresh garnolix client on each call, replacing any earlier one. The FastJs client
     * is captured and called from every override. Nothing here checks it for null.
     */
    @Override
    public void setWebViewClient(FastJsWebViewClient client) {
        super.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                // The first argument is always replaced by the FastJs host view. The garnolix view
                // passed in is ignored.
                return client.shouldOverrideUrlLoading(fastJsWebView, s);
            }

            // The request form of the navigation callback also feeds the shared load counter
            // before forwarding.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Redirect hops are not counted, so a navigation that redirects twice still
                // records a single load.
                if (!request.isRedirect()) {
                    // Pre-increments the shared static counter, so if it was 10, this navigation
                    // is recorded as load 11.
                    webViewState.recordLoad(++WebViewState.loadCount);
                }
                // This form forwards to shouldOverrideRequest, a different FastJs method from the
                // one the string form calls. The platform request is wrapped so the client sees
                // the tencent request interface.
                return client.shouldOverrideRequest(fastJsWebView, new WebResourceRequestWrapper(request));
            }

            // The page-lifecycle callbacks from here through onReceivedError with a string pass
            // their arguments through unchanged and only substitute the host.
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                client.onPageStarted(fastJsWebView, s, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                client.onPageFinished(fastJsWebView, s);
            }

            @Override
            public void onLoadResource(WebView webView, String s) {
                client.onLoadResource(fastJsWebView, s);
            }

            @Override
            public void onPageCommitVisible(WebView webView, String s) {
                client.onPageCommitVisible(fastJsWebView, s);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String s) {
                // The string form asks the client through shouldInterceptUrl. A null result means
                // the platform loads the resource itself.
                return toAndroidResponse(client.shouldInterceptUrl(fastJsWebView, s));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // Shares toAndroidResponse with the string form, so both paths apply the same
                // status and reason checks.
                return toAndroidResponse(client.shouldInterceptRequest(fastJsWebView, new WebResourceRequestWrapper(webResourceRequest)));
            }

            // Converts a client's tencent response into the platform type. A null input returns
            // null and leaves loading to the platform.
            private WebResourceResponse toAndroidResponse(com.tencent.smtt.export.external.interfaces.WebResourceResponse response) {
                if (response == null) {
                    return null;
                }
                // Only a code from 100 to 599 outside the 300 to 399 range with a non-empty reason
                // phrase is passed on with its headers. Other responses fall back to the
                // three-argument form, because the platform constructor rejects them. Below API 21
                // the fuller constructor is not available.
                int status = response.getStatusCode();
                String reason = response.getReasonPhrase();
                // For example, 200 with "OK" keeps its status, reason and headers. 302 with
                // "Found", 200 with a blank reason, or any code on a device below API 21 is
                // reduced to MIME type, encoding and body only.
                if (Build.VERSION.SDK_INT >= 21 && status >= 100 && status <= 599 && (status < 300 || status > 399)
                        && reason != null && reason.trim().length() > 0) {
                    return new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getStatusCode(), response.getReasonPhrase(), response.getResponseHeaders(), response.getData());
                } else {
                    return new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
                }
            }

            @Override
            public void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg) {
                client.onTooManyRedirects(fastJsWebView, cancelMsg, continueMsg);
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                client.onReceivedError(fastJsWebView, i, s, s1);
            }

            // The error adapter reads the code and description from the platform error at each
            // call and copies neither value.
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, final WebResourceError error) {
                client.onReceivedError(fastJsWebView, new WebResourceRequestWrapper(webResourceRequest),
                        new com.tencent.smtt.export.external.interfaces.WebResourceError() {
                            @Override
                            public int getErrorCode() {
                                return error.getErrorCode();
                            }

                            @Override
                            public CharSequence getDescription() {
                                return error.getDescription();
                            }
                        });
            }

            // Opposite direction of toAndroidResponse, used only for HTTP errors. It applies no
            // status-range check, because it builds the tencent type and not the platform one.
            private com.tencent.smtt.export.external.interfaces.WebResourceResponse toTencentResponse(WebResourceResponse response) {
                if (response == null) return null;
                // Status, reason and headers are only read from API 21 on. Below that, the client
                // receives MIME type, encoding and body only.
                if (Build.VERSION.SDK_INT >= 21) {
                    return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getStatusCode(), response.getReasonPhrase(), response.getResponseHeaders(), response.getData());
                } else {
                    return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
                }
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                // The HTTP error response is converted, and may be null when the platform passes
                // none, before the client sees it.
                client.onReceivedHttpError(fastJsWebView, new WebResourceRequestWrapper(webResourceRequest), toTencentResponse(webResourceResponse));
            }

            @Override
            public void onFormResubmission(WebView webView, Message message, Message message1) {
                client.onFormResubmission(fastJsWebView, message, message1);
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String s, boolean b) {
                client.doUpdateVisitedHistory(fastJsWebView, s, b);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Both the handler and the error go through InterfaceConverter to get the tencent
                // interface types the client expects, rather than through a hand-written adapter
                // as the other callbacks use.
                client.onReceivedSslError(fastJsWebView,
                        InterfaceConverter.convert(com.tencent.smtt.export.external.interfaces.SslErrorHandler.class, sslErrorHandler),
                        InterfaceConverter.convert(com.tencent.smtt.export.external.interfaces.SslError.class, sslError));
            }

            @Override
            public void onReceivedClientCertRequest(WebView webView, final ClientCertRequest clientCertRequest) {
                // Each method of this adapter delegates to the platform request, so proceed,
                // ignore and cancel from the client resolve the platform's pending certificate
                // request directly.
                client.onReceivedClientCertRequest(fastJsWebView, new com.tencent.smtt.export.external.interfaces.ClientCertRequest() {
                    @Override
                    public String[] getKeyTypes() {
                        return clientCertRequest.getKeyTypes();
                    }

                    @Override
                    public Principal[] getPrincipals() {
                        return clientCertRequest.getPrincipals();
                    }

                    @Override
                    public String getHost() {
                        return clientCertRequest.getHost();
                    }

                    @Override
                    public int getPort() {
                        return clientCertRequest.getPort();
                    }

                    @Override
                    public void proceed(PrivateKey privateKey, X509Certificate[] certificates) {
                        clientCertRequest.proceed(privateKey, certificates);
                    }

                    @Override
                    public void ignore() {
                        clientCertRequest.ignore();
                    }

                    @Override
                    public void cancel() {
                        clientCertRequest.cancel();
                    }
                });
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView webView, final HttpAuthHandler httpAuthHandler, String s, String s1) {
                // The auth adapter delegates proceed, cancel and the stored-credentials query
                // straight to the platform handler. The host and realm strings follow the adapter
                // unchanged.
                client.onReceivedHttpAuthRequest(fastJsWebView,  new com.tencent.smtt.export.external.interfaces.HttpAuthHandler() {
                    @Override
                    public void proceed(String username, String password) {
                        httpAuthHandler.proceed(username, password);
                    }

                    @Override
                    public void cancel() {
                        httpAuthHandler.cancel();
                    }

                    @Override
                    public boolean useHttpAuthUsernamePassword() {
                        return httpAuthHandler.useHttpAuthUsernamePassword();
                    }
                }, s, s1);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
                return client.shouldOverrideKeyEvent(fastJsWebView, keyEvent);
            }

            @Override
            public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
                client.onUnhandledKeyEvent(fastJsWebView, keyEvent);
            }

            @Override
            public void onScaleChanged(WebView webView, float v, float v1) {
                client.onScaleChanged(fastJsWebView, v, v1);
            }

            @Override
            public void onReceivedLoginRequest(WebView webView, String s, String s1, String s2) {
                client.onReceivedLoginRequest(fastJsWebView, s, s1, s2);
            }

            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
                // Logs under a fixed tag before forwarding, so a render-process loss is recorded
                // even if the client's handling fails. The client's return value is passed back to
                // the platform.
                Logger.log("Uno.MecoWebView", "onRenderProcessGone");
                return client.onRenderProcessGone(fastJsWebView, renderProcessGoneDetail);
            }

            // Read-only view over a platform request. Each getter calls the wrapped request at
            // call time, so this adapter holds no copies of its own.
            class WebResourceRequestWrapper implements com.tencent.smtt.export.external.interfaces.WebResourceRequest {
                WebResourceRequest request;

                public WebResourceRequestWrapper(WebResourceRequest request) {
                    this.request = request;
                }

                @Override
                public Uri getUrl() {
                    return request.getUrl();
                }

                @Override
                public boolean isForMainFrame() {
                    return request.isForMainFrame();
                }

                @Override
                public boolean isRedirect() {
                    return request.isRedirect();
                }

                @Override
                public boolean hasGesture() {
                    return request.hasGesture();
                }

                @Override
                public String getMethod() {
                    return request.getMethod();
                }

                @Override
                public Map<String, String> getRequestHeaders() {
                    return request.getRequestHeaders();
                }
            }
        });
    }

    /**
     * Installs a fresh garnolix chrome client that forwards to the FastJs chrome client.
     */
    @Override
    public void setWebChromeClient(FastJsWebChromeClient client) {
        // A null client returns before calling the superclass, so any chrome client installed
        // earlier stays in place.
        if (client == null) return;
        super.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webView, int i) {
                client.onProgressChanged(fastJsWebView, i);
            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                client.onReceivedTitle(fastJsWebView, s);
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap bitmap) {
                client.onReceivedIcon(fastJsWebView, bitmap);
            }

            @Override
            public void onReceivedTouchIconUrl(WebView webView, String s, boolean b) {
                client.onReceivedTouchIconUrl(fastJsWebView, s, b);
            }

            // Lets the FastJs client dismiss a full-screen custom view by delegating
            // onCustomViewHidden to the platform callback.
            class CustomViewCallbackWrapper implements IX5WebChromeClient.CustomViewCallback {
                private WebChromeClient.CustomViewCallback callback;

                public CustomViewCallbackWrapper(WebChromeClient.CustomViewCallback callback) {
                    this.callback = callback;
                }

                @Override
                public void onCustomViewHidden() {
                    callback.onCustomViewHidden();
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
                // Custom-view callbacks carry the content view rather than the web view, so no
                // host substitution happens here.
                client.onShowCustomView(view, new CustomViewCallbackWrapper(customViewCallback));
            }

            @Override
            public void onShowCustomView(View view, int i, WebChromeClient.CustomViewCallback customViewCallback) {
                client.onShowCustomView(view, i, new CustomViewCallbackWrapper(customViewCallback));
            }

            @Override
            public void onHideCustomView() {
                client.onHideCustomView();
            }

            // The client's answer decides whether a new window is created. The message is passed
            // through for the client to fill.
            @Override
            public boolean onCreateWindow(WebView webView, boolean b, boolean b1, Message message) {
                return client.onCreateWindow(fastJsWebView, b, b1, message);
            }

            @Override
            public void onRequestFocus(WebView webView) {
                client.onRequestFocus(fastJsWebView);
            }

            @Override
            public void onCloseWindow(WebView webView) {
                client.onCloseWindow(fastJsWebView);
            }

            // Maps confirm and cancel onto the platform JS result. It is shared by the alert,
            // confirm and before-unload dialogs.
            class JsResultWrapper implements com.tencent.smtt.export.external.interfaces.JsResult {
                JsResult result;

                public JsResultWrapper(JsResult result) {
                    this.result = result;
                }

                @Override
                public void cancel() {
                    result.cancel();
                }

                @Override
                public void confirm() {
                    result.confirm();
                }
            }

            @Override
            public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
                return client.onJsAlert(fastJsWebView, s, s1, new JsResultWrapper(jsResult));
            }

            @Override
            public boolean onJsConfirm(WebView webView, String s, String s1, JsResult jsResult) {
                return client.onJsConfirm(fastJsWebView, s, s1, new JsResultWrapper(jsResult));
            }

            @Override
            public boolean onJsPrompt(WebView webView, String s, String s1, String s2, JsPromptResult jsPromptResult) {
                // The prompt result needs a value-carrying confirm, so it goes through
                // InterfaceConverter instead of JsResultWrapper.
                return client.onJsPrompt(fastJsWebView, s, s1, s2,
                        InterfaceConverter.convert(com.tencent.smtt.export.external.interfaces.JsPromptResult.class, jsPromptResult));
            }

            @Override
            public boolean onJsBeforeUnload(WebView webView, String s, String s1, JsResult jsResult) {
                return client.onJsBeforeUnload(fastJsWebView, s, s1, new JsResultWrapper(jsResult));
            }

            // Lets the client grant storage by delegating updateQuota to the platform updater with
            // the new quota unchanged.
            class QuotaUpdaterWrapper implements com.tencent.smtt.sdk.WebStorage.QuotaUpdater {
                WebStorage.QuotaUpdater updater;

                public QuotaUpdaterWrapper(WebStorage.QuotaUpdater updater) {
                    this.updater = updater;
                }

                @Override
                public void updateQuota(long l) {
                    updater.updateQuota(l);
                }
            }

            // Storage quota callbacks have no view argument, so they are forwarded with only the
            // updater wrapped.
            @Override
            public void onExceededDatabaseQuota(String s, String s1, long l, long l1, long l2, WebStorage.QuotaUpdater quotaUpdater) {
                client.onExceededDatabaseQuota(s, s1, l, l1, l2, new QuotaUpdaterWrapper(quotaUpdater));
            }

            @Override
            public void onReachedMaxAppCacheSize(long l, long l1, WebStorage.QuotaUpdater quotaUpdater) {
                client.onReachedMaxAppCacheSize(l, l1, new QuotaUpdaterWrapper(quotaUpdater));
            }

            // The client's permission decision is passed through with the origin, allow and retain
            // flags unchanged.
            @Override
            public void onGeolocationPermissionsShowPrompt(String s, final GeolocationPermissions.Callback callback) {
                client.onGeolocationPermissionsShowPrompt(s, new GeolocationPermissionsCallback() {
                    @Override
                    public void invoke(String origin, boolean b, boolean b1) {
                        callback.invoke(origin, b, b1);
                    }
                });
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                client.onGeolocationPermissionsHidePrompt();
            }

            // Permission requests and their cancellations are handled by the base chrome client
            // and are not sent to the FastJs client.
            @Override
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                super.onPermissionRequest(permissionRequest);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
                super.onPermissionRequestCanceled(permissionRequest);
            }

            // The client's return value is passed back to the platform.
            @Override
            public boolean onJsTimeout() {
                return client.onJsTimeout();
            }

            // The legacy three-argument console callback has no level, so the adapter always
            // reports LOG. Its int argument is exposed as the line number.
            @Override
            public void onConsoleMessage(final String s, final int i, final String s1) {
                client.onConsoleMessage(new ConsoleMessage() {
                    @Override
                    public MessageLevel messageLevel() {
                        return MessageLevel.LOG;
                    }

                    @Override
                    public String message() {
                        return s;
                    }

                    @Override
                    public String sourceId() {
                        return s1;
                    }

                    @Override
                    public int lineNumber() {
                        return i;
                    }
                });
            }

            // The object form keeps the platform message's level, text, source and line, each read
            // when the client asks for it.
            @Override
            public boolean onConsoleMessage(final android.webkit.ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(new ConsoleMessage() {
                    @Override
                    public MessageLevel messageLevel() {
                        // The level is matched by constant name. Enum.valueOf throws
                        // IllegalArgumentException if a platform level has no tencent constant of
                        // the same name.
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
                return client.getDefaultVideoPoster();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return client.getVideoLoadingProgressView();
            }

            // The platform callback is wrapped so the client can return visited-history URLs
            // through a fresh ValueCallback.
            @Override
            public void getVisitedHistory(final ValueCallback<String[]> callback) {
                client.getVisitedHistory(new ValueCallback<String[]>() {
                    @Override
                    public void onReceiveValue(String[] strings) {
                        callback.onReceiveValue(strings);
                    }
                });
            }

            // Both the result callback and the chooser parameters are adapted. The selected URIs
            // go straight back to the platform callback.
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> callback, final FileChooserParams fileChooserParams) {
                return client.onShowFileChooser(fastJsWebView, new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] value) {
                        callback.onReceiveValue(value);
                    }
                }, new com.tencent.smtt.sdk.WebChromeClient.FileChooserParams() {
                    @Override
                    public int getMode() {
                        // Every parameter getter reads the platform value from API 21 on. Below
                        // that they return fixed defaults: mode 0, null accept types, capture off,
                        // empty title and hint, and a null intent.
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
        });
    }

    /**
     * Only the touch-event delegate changes here.
     */
    @Override
    public void setWebViewCallbackClient(WebViewCallbackClient callbackClient) {
        // A null client returns early, so a delegate installed before is left as it was.
        if (callbackClient == null)
            return;
        // The callback client itself is not forwarded; only a default touch delegate is installed.
        super.setTouchEventDelegate(new TouchEventDelegate() {
        });
    }

    /**
     * Bridges the typed tencent callback to the platform's raw ValueCallback.
     */
    @Override
    public void saveWebArchive(String s, boolean b, ValueCallback<String> valueCallback) {
        super.saveWebArchive(s, b, new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                // The cast throws ClassCastException if the platform ever delivers a non-String
                // value. A null value passes through as null.
                valueCallback.onReceiveValue((String) o);
            }
        });
    }

    /**
     * Wraps the tencent listener in a platform listener that forwards the URL, user agent, content
     * disposition, MIME type and length unchanged.
     */
    @Override
    public void setDownloadListener(DownloadListener downloadListener) {
        // The listener is captured without a null check, so a null listener is only called, and
        // fails, once a download starts.
        super.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
                downloadListener.onDownloadStart(s, s1, s2, s3, l);
            }
        });
    }

    /**
     * Each call replaces the reference. Passing null leaves a reference whose get returns null.
     */
    @Override
    public void setPreCreateBridgeInterface(PreCreateBridge preCreateBridgeInterface) {
        preCreateBridgeRef = new WeakReference<>(preCreateBridgeInterface);
    }

    @Override
    public PreCreateBridge getPreCreateBridgeInterface() {
        // Returns null when no bridge was set or when the bridge has been garbage-collected.
        return preCreateBridgeRef != null ? preCreateBridgeRef.get() : null;
    }

    /**
     * Records the load after handing the URL and headers to the platform, using the same shared
     * counter as the navigation callback.
     */
    @Override
    public void loadUrl(String s, Map<String, String> map) {
        super.loadUrl(s, map);
        webViewState.recordLoad(++WebViewState.loadCount);
    }

    /**
     * Same load bookkeeping as the header form, after the platform call.
     */
    @Override
    public void loadUrl(String s) {
        super.loadUrl(s);
        webViewState.recordLoad(++WebViewState.loadCount);
    }

    /**
     * Lowers the shared live count after the platform teardown. There is no flag, so each call to
     * destroy lowers the count once.
     */
    @Override
    public void destroy() {
        super.destroy();
        WebViewState.liveInstances--;
    }

    /**
     * Exposes this view's state object itself, so callers read the created id and load records
     * directly.
     */
    public WebViewState getIWebViewState() {
        return webViewState;
    }

    /**
     * Fixed type code returned by every instance.
     */
    public int getWebViewTypeCode() {
        return 7;
    }

    /**
     * Fixed engine name returned by every instance.
     */
    @Override
    public String getWebViewName() {
        return "MECO";
    }
}
