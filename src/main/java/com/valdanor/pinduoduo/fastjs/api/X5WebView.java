/*
 * Adapts the X5 engine's WebView to the FastJsWebViewApi contract, so callers supply FastJs-style
 * client objects instead of X5 ones. Each setter wraps the caller's FastJsWebViewClient,
 * FastJsWebChromeClient or WebViewCallbackClient in an anonymous X5 client and registers that
 * wrapper with the engine. Callbacks that carry a WebView hand the caller the FastJsWebView stored
 * by setFastJsWebView in place of the engine's view, so that field is shared state for all
 * wrappers. evaluateJavascript and getVisitedHistory convert between platform and X5 ValueCallback
 * types, and scrollTo redirects scrolling to the first child view when there is one.
 */
package com.valdanor.pinduoduo.fastjs.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;
import com.tencent.smtt.export.external.interfaces.ClientCertRequest;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewCallbackClient;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Implements the FastJs web view API on top of the X5 WebView, acting as the engine-facing half of
 * a FastJsWebView.
 */
class X5WebView extends WebView implements FastJsWebViewApi {
    /**
     * View handed to client callbacks in place of this X5 view; null until setFastJsWebView runs,
     * and until then callbacks receive null as their view argument.
     */
    private FastJsWebView fastJsWebView;

    /**
     * All three constructors defer to the X5 WebView unchanged, so no client or FastJsWebView is
     * attached at construction.
     */
    public X5WebView(Context context) {
        super(context);
    }

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public X5WebView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * The anonymous clients read this field on every callback rather than copying it when they are
     * created, so setting it after the clients are registered still takes effect for later
     * callbacks.
     */
    @Override
    public void setFastJsWebView(FastJsWebView fastJsWebView) {
        this.fastJsWebView = fastJsWebView;
    }

    /**
     * Calls super.getSettings() directly, so any getSettings override in a subclass is bypassed
     * here.
     */
    @Override
    public WebSettings getX5Settings() {
        return super.getSettings();
    }

    /**
     * Registers the client with the X5 WebView first, then, only when an X5 extension object is
     * available, also routes the extension's touch and scroll hooks to the same client; when the
     * extension is null only the first registration happens.
     */
    @Override
    public void setWebViewCallbackClient(final WebViewCallbackClient webViewCallbackClient) {
        super.setWebViewCallbackClient(webViewCallbackClient);
        if (this.getX5WebViewExtension() != null) {
            this.getX5WebViewExtension().setWebViewClientExtension(
                    new ProxyWebViewClientExtension() {
                        @Override
                        public boolean onTouchEvent(MotionEvent motionEvent, View view) {
                            return webViewCallbackClient.onTouchEvent(motionEvent, view);
                        }

                        @Override
                        public boolean onInterceptTouchEvent(MotionEvent motionEvent, View view) {
                            return webViewCallbackClient.onInterceptTouchEvent(motionEvent, view);
                        }

                        @Override
                        public boolean dispatchTouchEvent(MotionEvent motionEvent, View view) {
                            return webViewCallbackClient.dispatchTouchEvent(motionEvent, view);
                        }

                        // All ten arguments are passed on in the same order, so the client sees
                        // the engine's deltas, current scroll, ranges and limits unchanged.
                        @Override
                        public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                                    int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {

                            return webViewCallbackClient.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent, view);
                        }

                        @Override
                        public void onScrollChanged(int i, int i1, int i2, int i3, View view) {
                            webViewCallbackClient.onScrollChanged(i, i1, i2, i3, view);
                        }

                        @Override
                        public void onOverScrolled(int i, int i1, boolean b, boolean b1, View view) {
                            webViewCallbackClient.onOverScrolled(i, i1, b, b1, view);
                        }

                        @Override
                        public void computeScroll(View view) {
                            webViewCallbackClient.computeScroll(view);
                        }

                        @Override
                        public void onReceivedViewSource(String s) {

                        }

                        // Every auto-play request is confirmed, whatever URL arrives in s, without
                        // consulting the callback client.
                        @Override
                        public boolean notifyAutoAudioPlay(String s, JsResult jsResult) {
                            // X5内核自动播放通知，直接确认
                            jsResult.confirm();
                            return true;
                        }

                        @Override
                        public void invalidate() {

                        }
                    });
        }
    }

    /**
     * Each call builds a fresh wrapper, and the engine keeps only the last one registered; the
     * captured client is dereferenced on every callback, so it must not be null.
     */
    @Override
    public void setWebViewClient(final FastJsWebViewClient client) {
        // Callbacks forward one-to-one to the same-named client method, with the engine's WebView
        // argument replaced by the fastJsWebView field.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String s) {
                client.onLoadResource(fastJsWebView, s);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return client.shouldOverrideUrlLoading(fastJsWebView, s);
            }

            // The request-based overload is forwarded separately from the string form, so the
            // client receives the full WebResourceRequest instead of just a URL string.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                return client.shouldOverrideUrlLoading(fastJsWebView, webResourceRequest);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                client.onPageStarted(fastJsWebView, s, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                client.onPageFinished(fastJsWebView, s);
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                client.onReceivedError(fastJsWebView, i, s, s1);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                client.onReceivedError(fastJsWebView, webResourceRequest, webResourceError);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                client.onReceivedHttpError(fastJsWebView, webResourceRequest, webResourceResponse);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String s) {
                return client.shouldInterceptRequest(fastJsWebView, s);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                return client.shouldInterceptRequest(fastJsWebView, webResourceRequest);
            }

            // The Bundle is dropped and the request goes to the same client overload as the
            // two-argument form, so both request-based interception paths reach one client
            // handler.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest, Bundle bundle) {
                return client.shouldInterceptRequest(fastJsWebView, webResourceRequest);
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String s, boolean b) {
                client.doUpdateVisitedHistory(fastJsWebView, s, b);
            }

            @Override
            public void onFormResubmission(WebView webView, Message message, Message message1) {
                client.onFormResubmission(fastJsWebView, message, message1);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String s, String s1) {
                client.onReceivedHttpAuthRequest(fastJsWebView, httpAuthHandler, s, s1);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                client.onReceivedSslError(fastJsWebView, sslErrorHandler, sslError);
            }

            @Override
            public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
                client.onReceivedClientCertRequest(fastJsWebView, clientCertRequest);
            }

            @Override
            public void onScaleChanged(WebView webView, float v, float v1) {
                client.onScaleChanged(fastJsWebView, v, v1);
            }

            @Override
            public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
                client.onUnhandledKeyEvent(fastJsWebView, keyEvent);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
                return client.shouldOverrideKeyEvent(fastJsWebView, keyEvent);
            }

            @Override
            public void onTooManyRedirects(WebView webView, Message message, Message message1) {
                client.onTooManyRedirects(fastJsWebView, message, message1);
            }

            @Override
            public void onReceivedLoginRequest(WebView webView, String s, String s1, String s2) {
                client.onReceivedLoginRequest(fastJsWebView, s, s1, s2);
            }

            // This callback carries no WebView, so its string and int are passed on unchanged.
            @Override
            public void onDetectedBlankScreen(String s, int i) {
                client.onDetectedBlankScreen(s, i);
            }
        });
    }

    /**
     * Like setWebViewClient, wraps the client in a new anonymous X5 WebChromeClient that swaps the
     * engine's WebView for the fastJsWebView field; callbacks without a view argument pass their
     * arguments through untouched.
     */
    @Override
    public void setWebChromeClient(final FastJsWebChromeClient client) {
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota(String s, String s1, long l, long l1, long l2, WebStorage.QuotaUpdater quotaUpdater) {
                client.onExceededDatabaseQuota(s, s1, l, l1, l2, quotaUpdater);
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                return client.getDefaultVideoPoster();
            }

            // Bridges callback types: the client receives a platform android.webkit.ValueCallback
            // through onVisitedHistory, and whatever array it delivers is relayed to the engine's
            // X5 callback.
            @Override
            public void getVisitedHistory(final ValueCallback<String[]> callback) {
                client.onVisitedHistory(new android.webkit.ValueCallback<String[]>() {
                    @Override
                    public void onReceiveValue(String[] value) {
                        // The engine may pass no callback; the client's result is then dropped
                        // instead of failing.
                        if (callback != null) {
                            callback.onReceiveValue(value);
                        }
                    }
                });
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(consoleMessage);
            }

            // The Message is passed through untouched, so completing the new-window transport is
            // left to the client.
            @Override
            public boolean onCreateWindow(WebView webView, boolean b, boolean b1, Message message) {
                return client.onCreateWindow(fastJsWebView, b, b1, message);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                client.onGeolocationPermissionsHidePrompt();
            }

            // The X5 permission callback goes to the client as is, so the client must answer
            // through that X5 type.
            @Override
            public void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissionsCallback geolocationPermissionsCallback) {
                client.onGeolocationPermissionsShowPrompt(s, geolocationPermissionsCallback);
            }

            @Override
            public void onHideCustomView() {
                client.onHideCustomView();
            }

            @Override
            public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
                return client.onJsAlert(fastJsWebView, s, s1, jsResult);
            }

            @Override
            public boolean onJsConfirm(WebView webView, String s, String s1, JsResult jsResult) {
                return client.onJsConfirm(fastJsWebView, s, s1, jsResult);
            }

            @Override
            public boolean onJsPrompt(WebView webView, String s, String s1, String s2, JsPromptResult jsPromptResult) {
                return client.onJsPrompt(fastJsWebView, s, s1, s2, jsPromptResult);
            }

            @Override
            public boolean onJsBeforeUnload(WebView webView, String s, String s1, JsResult jsResult) {
                return client.onJsBeforeUnload(fastJsWebView, s, s1, jsResult);
            }

            @Override
            public boolean onJsTimeout() {
                return client.onJsTimeout();
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                client.onProgressChanged(fastJsWebView, i);
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                client.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap bitmap) {
                client.onReceivedIcon(fastJsWebView, bitmap);
            }

            @Override
            public void onReceivedTouchIconUrl(WebView webView, String s, boolean b) {
                client.onReceivedTouchIconUrl(fastJsWebView, s, b);
            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                client.onReceivedTitle(fastJsWebView, s);
            }

            @Override
            public void onRequestFocus(WebView webView) {
                client.onRequestFocus(fastJsWebView);
            }

            // Two overloads exist; the second carries an extra int that is forwarded unchanged,
            // and both hand over the engine's CustomViewCallback.
            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                client.onShowCustomView(view, customViewCallback);
            }

            @Override
            public void onShowCustomView(View view, int i, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                client.onShowCustomView(view, i, customViewCallback);
            }

            @Override
            public void onCloseWindow(WebView webView) {
                client.onCloseWindow(fastJsWebView);
            }

            @Override
            public View getVideoLoadingProgressView() {
                return client.getVideoLoadingProgressView();
            }

            // Unlike getVisitedHistory, the X5 ValueCallback is passed on without conversion, so
            // the client must deliver its chosen Uri through the X5 type.
            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String s, String s1) {
                client.openFileChooser(valueCallback, s, s1);
            }

            // The X5 ValueCallback and FileChooserParams reach the client unconverted; only the
            // view is replaced by fastJsWebView.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return client.onShowFileChooser(fastJsWebView, valueCallback, fileChooserParams);
            }
        });
    }

    /**
     * Takes a platform ValueCallback and wraps it in an X5 one, so callers need not depend on X5
     * callback types; the script runs either way.
     */
    @Override
    public void evaluateJavascript(String s, final android.webkit.ValueCallback<String> callback) {
        super.evaluateJavascript(s, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // A null callback is allowed: the script's result is simply discarded.
                if (callback != null) {
                    callback.onReceiveValue(value);
                }
            }
        });
    }

    /**
     * Exposes the X5 hit-test result under the FastJs API name, so callers get the engine's
     * HitTestResult type.
     */
    @Override
    public HitTestResult getFastJsHitTestResult() {
        return super.getHitTestResult();
    }

    /**
     * With a child present, scrollTo(0, 300) becomes child.scrollTo(0, 300) and this view's own
     * scroll offset is left unchanged; with no children the default WebView scrolling applies.
     */
    @Override
    public void scrollTo(int x, int y) {
        // getChildAt(0) returns null when the view has no children, which selects the fallback
        // branch.
        View contentSic = this.getChildAt(0);
        // X5内核特定scrollTo实现
        if (contentSic != null) {
            contentSic.scrollTo(x, y);
        } else {
            super.scrollTo(x, y);
        }
    }
}
