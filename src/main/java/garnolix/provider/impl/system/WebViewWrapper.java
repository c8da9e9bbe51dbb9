/*
 * Adapts a garnolix WebView onto a core view of type InternalWebViewImpl that each wrapper creates
 * for itself, so provider calls made on the outer view land on that core view. Most methods
 * forward one to one. The two client setters build anonymous core clients that turn each callback
 * back into garnolix types and pass the outer webView as the view argument. SettingsWrapper does
 * the same for settings and maps enums by ordinal. Web messaging reaches the core view's internal
 * provider through a reflected field, cached after the first successful read and used only on the
 * main looper, while image cache lookup calls a reflected method and reports -1 when it cannot
 * run.
 */
package garnolix.provider.impl.system;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;

import com.android.meco.common.WebViewType;
import com.android.config.Flag;
import com.android.config.ConfigMarker;
import com.android.common.util.ReflectionUtil;

import java.util.List;
import java.util.Map;

import meco.logger.MLog;
import meco.logger.MecoShell;
import meco.webkit.MecoImageDownloadCallback;
import meco.webkit.WebMessage;
import meco.webkit.WebMessagePort;
import meco.webkit.WebViewProvider;

import garnolix.runtime.check.DelegatingCheck;
import garnolix.provider.CacheImageCallback;
import garnolix.provider.ProviderHolder;
import garnolix.provider.WebViewProvider2;
import garnolix.provider.impl.InternalWebViewImpl;
import garnolix.webkit.JsResult;
import garnolix.webkit.TouchEventDelegate;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;
import garnolix.webkit.extension.OnScrollChangeListener;

/**
 * Provider that backs a garnolix WebView with a meco core view. Almost every call is forwarded to
 * internalWebView. The outer webView appears only as the view argument passed to client callbacks,
 * so clients never see the core view types. The class is also its own ProviderHolder.
 */
public class WebViewWrapper implements WebViewProvider2, ProviderHolder {
    /**
     * The outer view handed to wrap. It is returned by getWebView and replaces the core view as
     * the view argument in every client and picture-listener callback.
     */
    private final WebView webView;
    /**
     * Built in the constructor from the outer view's context. It is what getView returns and what
     * nearly every method here forwards to, so one wrapper always owns exactly one core view.
     */
    private final InternalWebViewImpl/*meco WebView*/ internalWebView;
    /**
     * The last client given to setWebViewClient, possibly null. It is kept only so
     * getWebViewClient can return it, because the core view holds the adapter rather than this
     * object.
     */
    private WebViewClient webViewClient;
    /**
     * The last client given to setWebChromeClient, possibly null. It is kept only for
     * getWebChromeClient, because the core view sees only the adapter built around it.
     */
    private WebChromeClient webChromeClient;
    /**
     * Built once in the constructor by wrapping the core view's settings flag in DelegatingCheck.
     * getMecoSettings returns this same instance on every call.
     */
    private final Flag mecoSettings;
    /**
     * Null until the first getSettings call, which creates it. Later calls reuse it, so all
     * callers share one wrapper around the core settings.
     */
    private SettingsWrapper settingsWrapper;

    /**
     * The order of steps matters: the core view must exist before setWrapper registers this object
     * on it and before its settings are read for mecoSettings. The constructor is private, so wrap
     * is the only way to build one.
     */
    private WebViewWrapper(WebView webView) {
        this.webView = webView;
        this.internalWebView = new InternalWebViewImpl(webView.getContext());
        // Gives the core view a back-reference to this wrapper right after creation, before any
        // client or setting is applied.
        internalWebView.setWrapper(this);
        this.mecoSettings = new DelegatingCheck(internalWebView.getMecoSettings());
    }

    /**
     * Each call creates a new wrapper and therefore a new core view. The returned holder is the
     * wrapper itself, and getWebViewProvider on it returns that same object.
     */
    public static ProviderHolder wrap(WebView webView) {
        return new WebViewWrapper(webView);
    }

    /**
     * Cache for the core view's internal provider. It stays null until obtainWebViewProvider
     * succeeds, and the shown code never clears it afterwards.
     */
    private WebViewProvider provider;

    /**
     * Returns the cached provider, or reads the field "mProvider" declared on meco.webkit.WebView
     * from internalWebView by reflection. On any exception it logs and returns null without
     * caching anything, so the next call tries the read again. Both callers check for null before
     * use.
     */
    private WebViewProvider obtainWebViewProvider() {
        if (provider != null) return provider;
        try {
            // The cast covers whatever the field holds. A value of another type throws
            // ClassCastException, which the catch below handles like a failed lookup.
            provider = (WebViewProvider) ReflectionUtil.getFieldValue(meco.webkit.WebView.class, "mProvider", internalWebView);
            return provider;
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and the method then falls
            // through to return null.
            MLog.e("Meco.InternalWebViewWrapper", "error in get WebViewProvider", e.getMessage());
        }
        return null;
    }

    /**
     * Adapts a core JS dialog result to the garnolix type. The three overrides send every call
     * straight to the core result and never reach the object built from the null passed to the
     * superclass constructor.
     */
    private JsResult wrapJsResult(final meco.webkit.JsResult jsResult) {
        // Each call builds a new adapter tied to one core result, so a client that keeps the
        // object still answers only the dialog it was given for.
        return new JsResult(null) {
            @Override
            public void cancel() {
                jsResult.cancel();
            }

            @Override
            public void confirm() {
                jsResult.confirm();
            }

            @Override
            public boolean getResult() {
                return jsResult.getResult();
            }
        };
    }

    /**
     * The wrapper is both holder and provider, so the holder hands back itself.
     */
    @Override
    public garnolix.provider.WebViewProvider2 getWebViewProvider() {
        return this;
    }

    /**
     * The navigation checks here and below return the core view's answers unchanged, so history
     * state always comes from the core view.
     */
    @Override
    public boolean canGoBack() {
        return internalWebView.canGoBack();
    }

    @Override
    public boolean canGoBackOrForward(int steps) {
        return internalWebView.canGoBackOrForward(steps);
    }

    @Override
    public boolean canGoForward() {
        return internalWebView.canGoForward();
    }

    /**
     * The zoom checks report the core view's current zoom limits with no changes.
     */
    @Override
    public boolean canZoomIn() {
        return internalWebView.canZoomIn();
    }

    @Override
    public boolean canZoomOut() {
        return internalWebView.canZoomOut();
    }

    /**
     * Both capture methods return the core view's Picture objects directly, with no wrapping.
     */
    @Override
    public Picture capturePicture() {
        return internalWebView.capturePicture();
    }

    @Override
    public Picture captureViewportPicture() {
        return internalWebView.captureViewportPicture();
    }

    /**
     * With a null callback nothing is forwarded and no capture is requested. Otherwise a core
     * callback is installed whose two methods pass their view and picture straight through. Here
     * the view is not replaced by the outer webView, unlike in the client callbacks.
     */
    @Override
    public void captureWholePicture(WebView.CapturePictureCallback callback) {
        if (callback != null) {
            internalWebView.captureWholePicture(new meco.webkit.WebView.CapturePictureCallback() {
                @Override
                public void beginCapture(View view) {
                    callback.beginCapture(view);
                }

                @Override
                public void endCapture(Picture picture) {
                    callback.endCapture(picture);
                }
            });
        }
    }

    /**
     * The clear methods act on the core view's state and return nothing. The wrapper keeps no copy
     * of cache, form data or history that would also need clearing.
     */
    @Override
    public void clearCache(boolean includeDiskFiles) {
        internalWebView.clearCache(includeDiskFiles);
    }

    @Override
    public void clearFormData() {
        internalWebView.clearFormData();
    }

    @Override
    public void clearHistory() {
        internalWebView.clearHistory();
    }

    @Override
    public void clearMatches() {
        internalWebView.clearMatches();
    }

    @Override
    public void clearSslPreferences() {
        internalWebView.clearSslPreferences();
    }

    @Override
    public void clearView() {
        internalWebView.clearView();
    }

    /**
     * The scroll metrics below are measured by the core view, since that is the view that lays out
     * and scrolls the content.
     */
    @Override
    public int computeHorizontalScrollExtent() {
        return internalWebView.computeHorizontalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return internalWebView.computeHorizontalScrollOffset();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return internalWebView.computeHorizontalScrollRange();
    }

    /**
     * Forwards to the core view's own computeScroll. super_computeScroll further down reaches a
     * different core helper.
     */
    @Override
    public void computeScroll() {
        internalWebView.computeScroll();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return internalWebView.computeVerticalScrollExtent();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return internalWebView.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return internalWebView.computeVerticalScrollRange();
    }

    /**
     * Returns the platform WebBackForwardList from the core view unchanged. The same type is used
     * by saveState and restoreState.
     */
    @Override
    public WebBackForwardList copyBackForwardList() {
        return internalWebView.copyBackForwardList();
    }

    /**
     * Both overloads return the core view's adapter for printing, with no wrapping.
     */
    @Override
    public PrintDocumentAdapter createPrintDocumentAdapter() {
        return internalWebView.createPrintDocumentAdapter();
    }

    @Override
    public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return internalWebView.createPrintDocumentAdapter(documentName);
    }

    /**
     * Returns an empty array off the main looper without touching the core view. On the main
     * looper it asks the cached internal provider, and again returns an empty array if that lookup
     * failed. Callers get length 0 in both cases and cannot tell the two apart.
     */
    @Override
    public WebMessagePort[] createWebMessageChannel() {
        // Looper.myLooper() returns null on a thread with no looper, which also differs from the
        // main looper and takes this early return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return new WebMessagePort[0];
        }
        WebViewProvider impl = obtainWebViewProvider();
        if (impl != null) {
            return impl.createWebMessageChannel();
        }
        return new WebMessagePort[0];
    }

    /**
     * Forwards destroy only. The wrapper still holds its client references, the cached provider
     * and the settings wrapper afterwards.
     */
    @Override
    public void destroy() {
        internalWebView.destroy();
    }

    /**
     * Touch events reach the core view through its normal dispatch path. super_dispatchTouchEvent
     * below uses the core view's callSuper helper instead.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return internalWebView.dispatchTouchEvent(event);
    }

    @Override
    public void documentHasImages(Message response) {
        internalWebView.documentHasImages(response);
    }

    /**
     * The result callback is passed through unwrapped, so the core view delivers script results to
     * it directly.
     */
    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        internalWebView.evaluateJavascript(script, resultCallback);
    }

    public ConfigMarker getMecoExtension() {
        return internalWebView.getMecoExtension();
    }

    /**
     * The synchronous and asynchronous find methods forward unchanged. Results of findAllAsync
     * arrive through whatever setFindListener last installed.
     */
    @Override
    public int findAll(String find) {
        return internalWebView.findAll(find);
    }

    @Override
    public void findAllAsync(String find) {
        internalWebView.findAllAsync(find);
    }

    @Override
    public void findNext(boolean forward) {
        internalWebView.findNext(forward);
    }

    /**
     * Fling velocities are passed to the core view unchanged.
     */
    @Override
    public void flingScroll(int vx, int vy) {
        internalWebView.flingScroll(vx, vy);
    }

    /**
     * The core view decides what memory to release; the wrapper holds nothing to free.
     */
    @Override
    public void freeMemory() {
        internalWebView.freeMemory();
    }

    /**
     * Returns the outer garnolix view, not the core view. Use getView for the view that actually
     * renders.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * A null callback is logged and yields -1 before any reflection. Otherwise downloadImage is
     * invoked on the core view's provider with the URL, false, the two fixed ints shown and a
     * download callback, and the Integer it returns is unboxed as the result. Any failure yields
     * -1. A null Integer from the call fails while unboxing and is caught by the general catch.
     */
    @Override
    public int getCacheImage(String imageUrl, CacheImageCallback callback) {
        if (callback == null) {
            MLog.w("Meco.InternalWebViewWrapper", "getCacheImage: callback is null, return now");
            return -1;
        }
        try {
            // downloadImage is looked up by reflection because older cores may not provide it
            return (Integer) ReflectionUtil.invokeForResult(internalWebView.getWebViewProvider(), internalWebView.getWebViewProvider().getClass(), "downloadImage",
                    new Class[]{String.class, boolean.class, int.class, int.class, MecoImageDownloadCallback.class},
                    new Object[]{imageUrl, false, 714, 2, new MecoImageDownloadCallback() {
                        @Override
                        public void onFinishDownloadImage(int id, int websiteId, String url, List<Bitmap> result, List<Rect> resultCoord) {
                            // Success is true only for a non-null, non-empty list, and only the
                            // first bitmap is passed on. Example: a list of two bitmaps gives true
                            // and the first bitmap; an empty list gives false and null. The
                            // websiteId and resultCoord values are dropped.
                            callback.onCacheImageLoaded(id, result != null && !result.isEmpty(), url, result != null && result.size() >= 1 ? result.get(0) : null);
                        }
                    }}
            );
        } catch (NoSuchMethodException e) {
            MLog.w("Meco.InternalWebViewWrapper", "getCacheImage: no method, maybe meco core is old version, current core ver " + MecoShell.getInstance().getMecoCoreVersion(), e);
        } catch (Exception e) {
            MLog.e("Meco.InternalWebViewWrapper", "getCacheImage: reflect failed", e);
        }
        return -1;
    }

    /**
     * The certificate is the platform type on both sides, so the core view's value is returned as
     * is.
     */
    @Override
    public SslCertificate getCertificate() {
        return internalWebView.getCertificate();
    }

    /**
     * Content width and height are reported by the core view unchanged.
     */
    @Override
    public int getContentHeight() {
        return internalWebView.getContentHeight();
    }

    @Override
    public int getContentWidth() {
        return internalWebView.getContentWidth();
    }

    @Override
    public Bitmap getFavicon() {
        return internalWebView.getFavicon();
    }

    /**
     * Force-dark values pass through as plain ints in both directions, with no range check here.
     */
    @Override
    public int getForceDark() {
        return internalWebView.getForceDark();
    }

    @Override
    public int getForceDarkStrategy() {
        return internalWebView.getForceDarkStrategy();
    }

    @Override
    public WebView.HitTestResult getHitTestResult() {
        // A new garnolix result is built on each call, carrying over only type and extra from the
        // core result.
        meco.webkit.WebView.HitTestResult result = internalWebView.getHitTestResult();
        // The type is copied from the core result into the new garnolix object.
        WebView.HitTestResult r = new WebView.HitTestResult();
        r.setExtra(result.getExtra());
        r.setType(result.getType());
        return r;
    }

    @Override
    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        return internalWebView.getHttpAuthUsernamePassword(host, realm);
    }

    /**
     * Returns the DelegatingCheck built in the constructor, so every caller sees the same
     * instance.
     */
    @Override
    public Flag getMecoSettings() {
        return mecoSettings;
    }

    @Override
    public String getOriginalUrl() {
        return internalWebView.getOriginalUrl();
    }

    @Override
    public int getProgress() {
        return internalWebView.getProgress();
    }

    /**
     * The renderer priority getters and setRendererPriorityPolicy all pass values through without
     * translation.
     */
    @Override
    public boolean getRendererPriorityWaivedWhenNotVisible() {
        return internalWebView.getRendererPriorityWaivedWhenNotVisible();
    }

    @Override
    public int getRendererRequestedPriority() {
        return internalWebView.getRendererRequestedPriority();
    }

    @Override
    public float getScale() {
        return internalWebView.getScale();
    }

    /**
     * The first call builds the wrapper around the core view's settings; every later call returns
     * that same object. Changes made through any reference it returned reach one core settings
     * instance.
     */
    @Override
    public WebSettings getSettings() {
        if (settingsWrapper == null) {
            settingsWrapper = new SettingsWrapper(internalWebView.getSettings());
        }
        return settingsWrapper;
    }

    @Override
    public String getTitle() {
        return internalWebView.getTitle();
    }

    @Override
    public String getUrl() {
        return internalWebView.getUrl();
    }

    /**
     * Returns the stored client, not anything read back from the core view. It is null until
     * setWebChromeClient is called or after it is called with null.
     */
    @Override
    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    @Override
    public int getWebScrollX() {
        // The core view reports a boxed scroll value that may be null. In that case the plain view
        // scroll offset is used. Example: a core value of 120 gives 120, and a null core value
        // with scrollX 40 gives 40.
        return internalWebView.getWebScrollX() != null ? internalWebView.getWebScrollX() : internalWebView.getScrollX();
    }

    @Override
    public int getWebScrollY() {
        // Same fallback for the vertical axis: the core view's boxed value when it is not null,
        // otherwise the view's scrollY.
        return internalWebView.getWebScrollY() != null ? internalWebView.getWebScrollY() : internalWebView.getScrollY();
    }

    @Override
    public WebViewClient getWebViewClient() {
        // Returns the stored client, which may be null, independent of the adapter the core view
        // holds.
        return webViewClient;
    }

    @Override
    public Looper getWebViewLooper() {
        // The looper comes from the core view, because that is where its callbacks run.
        return internalWebView.getWebViewLooper();
    }

    @Override
    public WebViewType getWebViewType() {
        // A constant, so no core call is made and the value does not depend on the core view's
        // state.
        return WebViewType.MECO;
    }

    @Override
    public void goBack() {
        internalWebView.goBack();
    }

    @Override
    public void goBackOrForward(int steps) {
        // The step count goes to the core view as is. Negative steps go back and positive ones go
        // forward, as canGoBackOrForward above checks.
        internalWebView.goBackOrForward(steps);
    }

    @Override
    public void goForward() {
        internalWebView.goForward();
    }

    @Override
    public void invokeZoomPicker() {
        internalWebView.invokeZoomPicker();
    }

    /**
     * Private browsing state is read from the core view; the wrapper stores no such flag.
     */
    @Override
    public boolean isPrivateBrowsingEnabled() {
        return internalWebView.isPrivateBrowsingEnabled();
    }

    /**
     * All load methods forward their arguments unchanged, including any extra header map, so URL
     * and data handling is done by the core view.
     */
    @Override
    public void loadData(String data, String mimeType, String encoding) {
        internalWebView.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        internalWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        internalWebView.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        internalWebView.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * The hierarchy and focus callbacks are relayed to the core view with the views they were
     * given, without swapping in the outer webView.
     */
    @Override
    public void onChildViewAdded(View parent, View child) {
        internalWebView.onChildViewAdded(parent, child);
    }

    @Override
    public void onChildViewRemoved(View p, View child) {
        internalWebView.onChildViewRemoved(p, child);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        internalWebView.onGlobalFocusChanged(oldFocus, newFocus);
    }

    /**
     * The interception decision is returned unchanged from the core view's override.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return internalWebView.onInterceptTouchEvent(ev);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        internalWebView.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Pause and resume act on this core view only. pauseTimers and resumeTimers are forwarded
     * separately further down.
     */
    @Override
    public void onPause() {
        internalWebView.onPause();
    }

    @Override
    public void onResume() {
        internalWebView.onResume();
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        internalWebView.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return internalWebView.onTouchEvent(ev);
    }

    /**
     * All nine over-scroll arguments are passed through in order; the result is the core view's
     * decision.
     */
    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return internalWebView.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean overlayHorizontalScrollbar() {
        return internalWebView.overlayHorizontalScrollbar();
    }

    @Override
    public boolean overlayVerticalScrollbar() {
        return internalWebView.overlayVerticalScrollbar();
    }

    /**
     * The page-jump methods return the core view's result, which reports whether it scrolled.
     */
    @Override
    public boolean pageDown(boolean bottom) {
        return internalWebView.pageDown(bottom);
    }

    @Override
    public boolean pageUp(boolean top) {
        return internalWebView.pageUp(top);
    }

    @Override
    public void pauseTimers() {
        internalWebView.pauseTimers();
    }

    /**
     * The post body bytes go to the core view unchanged.
     */
    @Override
    public void postUrl(String url, byte[] postData) {
        internalWebView.postUrl(url, postData);
    }

    /**
     * The core view always gets a non-null adapter, even when visualCallback is null. The adapter
     * checks for null only on completion and then does nothing. Example: request id 7 with a null
     * callback is still posted, and its completion is ignored.
     */
    @Override
    public void postVisualStateCallback(long requestId, WebView.VisualStateCallback visualCallback) {
        internalWebView.postVisualStateCallback(requestId, new meco.webkit.WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                if (visualCallback != null) {
                    visualCallback.onComplete(requestId);
                }
            }
        });
    }

    /**
     * The message is dropped silently off the main looper or when the internal provider cannot be
     * obtained. Otherwise it is posted to the main frame with the given target origin. Callers get
     * no signal either way.
     */
    @Override
    public void postWebMessage(WebMessage message, Uri targetOrigin) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        WebViewProvider impl = obtainWebViewProvider();
        if (impl != null) {
            impl.postMessageToMainFrame(message, targetOrigin);
        }
    }

    @Override
    public void reload() {
        internalWebView.reload();
    }

    /**
     * Interfaces are registered on the core view by addJavascriptInterface at the end of the class
     * and removed here by name, so both ends act on the same core registry.
     */
    @Override
    public void removeJavascriptInterface(String interfaceName) {
        internalWebView.removeJavascriptInterface(interfaceName);
    }

    /**
     * The Message objects are handed to the core view unchanged, and the core view fills and sends
     * them.
     */
    @Override
    public void requestFocusNodeHref(Message hrefMsg) {
        internalWebView.requestFocusNodeHref(hrefMsg);
    }

    @Override
    public void requestImageRef(Message msg) {
        internalWebView.requestImageRef(msg);
    }

    /**
     * Both saveState and restoreState pass the Bundle to the core view and return its history
     * list.
     */
    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        return internalWebView.restoreState(inState);
    }

    @Override
    public void resumeTimers() {
        internalWebView.resumeTimers();
    }

    /**
     * Stored credentials go straight to the core view; the wrapper keeps no copy.
     */
    @Override
    public void savePassword(String host, String username, String password) {
        internalWebView.savePassword(host, username, password);
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        return internalWebView.saveState(outState);
    }

    /**
     * Both archive overloads forward their arguments unchanged; the callback one passes its
     * ValueCallback through unwrapped.
     */
    @Override
    public void saveWebArchive(String filename) {
        internalWebView.saveWebArchive(filename);
    }

    @Override
    public void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        internalWebView.saveWebArchive(basename, autoname, callback);
    }

    /**
     * Scrolling moves the core view, which is also the view that getWebScrollX and getWebScrollY
     * fall back on.
     */
    @Override
    public void scrollBy(int x, int y) {
        internalWebView.scrollBy(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        internalWebView.scrollTo(x, y);
    }

    /**
     * The color is applied to the core view, the view that renders the content.
     */
    @Override
    public void setBackgroundColor(int color) {
        internalWebView.setBackgroundColor(color);
    }

    @Override
    public void setCertificate(SslCertificate certificate) {
        internalWebView.setCertificate(certificate);
    }

    /**
     * The listener is a platform type, so it is installed on the core view without an adapter.
     */
    @Override
    public void setDownloadListener(DownloadListener listener) {
        internalWebView.setDownloadListener(listener);
    }

    /**
     * A null listener still installs an adapter on the core view rather than clearing it; that
     * adapter then drops each result because of its null check. Each call replaces the core view's
     * listener with a new adapter.
     */
    @Override
    public void setFindListener(final WebView.FindListener findListener) {
        meco.webkit.WebView.FindListener mecoFindListener = new meco.webkit.WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                if (findListener != null) {
                    findListener.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
                }
            }
        };
        internalWebView.setFindListener(mecoFindListener);
    }

    @Override
    public void setForceDark(int forceDark) {
        internalWebView.setForceDark(forceDark);
    }

    @Override
    public void setForceDarkStrategy(int forceDarkStrategy) {
        internalWebView.setForceDarkStrategy(forceDarkStrategy);
    }

    /**
     * The scrollbar overlay setters forward, matching the overlay getters above.
     */
    @Override
    public void setHorizontalScrollbarOverlay(boolean overlay) {
        internalWebView.setHorizontalScrollbarOverlay(overlay);
    }

    /**
     * Credentials are stored through the core view, where getHttpAuthUsernamePassword later reads
     * them.
     */
    @Override
    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        internalWebView.setHttpAuthUsernamePassword(host, realm, username, password);
    }

    /**
     * The percentage is passed through unchanged, with no range check here.
     */
    @Override
    public void setInitialScale(int scaleInPercent) {
        internalWebView.setInitialScale(scaleInPercent);
    }

    @Override
    public void setMapTrackballToArrowKeys(boolean setMap) {
        internalWebView.setMapTrackballToArrowKeys(setMap);
    }

    @Override
    public void setNetworkAvailable(boolean networkUp) {
        internalWebView.setNetworkAvailable(networkUp);
    }

    /**
     * The listener is installed on the core view, so the View it receives in onLongClick is the
     * core view, not the outer webView.
     */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        internalWebView.setOnLongClickListener(l);
    }

    /**
     * The garnolix scroll listener is handed to the core view without an adapter.
     */
    @Override
    public void setOnScrollChangeListener(OnScrollChangeListener l) {
        internalWebView.setOnScrollChangeListener(l);
    }

    /**
     * The touch listener is set on the core view, so its View argument is the core view rather
     * than the outer webView.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        internalWebView.setOnTouchListener(l);
    }

    /**
     * An adapter is built on every call but installed only for a non-null listener; a null
     * listener clears the core view's listener. The adapter replaces the core view argument with
     * the outer webView.
     */
    @Override
    public void setPictureListener(WebView.PictureListener listener) {
        meco.webkit.WebView.PictureListener mecoPictureListener = new meco.webkit.WebView.PictureListener() {
            @Override
            public void onNewPicture(meco.webkit.WebView view, Picture picture) {
                listener.onNewPicture(webView, picture);
            }
        };
        internalWebView.setPictureListener(listener == null ? null : mecoPictureListener);
    }

    @Override
    public void setRendererPriorityPolicy(int rendererPriorityWaivedWhenNotVisible, boolean rendererRequestedPriority) {
        internalWebView.setRendererPriorityPolicy(rendererPriorityWaivedWhenNotVisible, rendererRequestedPriority);
    }

    /**
     * The garnolix delegate is passed to the core view as is, with no adapter.
     */
    @Override
    public void setTouchEventDelegate(TouchEventDelegate delegate) {
        internalWebView.setTouchEventDelegate(delegate);
    }

    @Override
    public void setVerticalScrollbarOverlay(boolean overlay) {
        internalWebView.setVerticalScrollbarOverlay(overlay);
    }

    /**
     * Stores the client so getWebChromeClient returns it, then installs a new core adapter that
     * forwards every callback to that client, or clears the core's client when it is null. Each
     * call replaces the previous adapter. Core view
     * arguments are swapped for the outer webView. JS dialog results, custom view callbacks and
     * file chooser parameters are wrapped into garnolix types that forward back to the core objects.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // The client is stored before the adapter is built, so getWebChromeClient returns it even
        // while the core view still holds the previous adapter.
        webChromeClient = client;
        // The adapter captures this call's client, so it stays bound to that client even if
        // setWebChromeClient is called again before the core view drops it.
        meco.webkit.WebChromeClient mecoWebChromeClient = new meco.webkit.WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // The poster bitmap and the loading view are returned from the client unchanged.
                return client.getDefaultVideoPoster();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return client.getVideoLoadingProgressView();
            }

            @Override
            public void getVisitedHistory(ValueCallback<String[]> callback) {
                // The history callback is a platform ValueCallback and goes to the client
                // unwrapped, so the client answers the core view directly.
                client.getVisitedHistory(callback);
            }

            @Override
            public void onCloseWindow(meco.webkit.WebView window) {
                client.onCloseWindow(webView);
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // The older console overload passes the source line and source id through
                // unchanged.
                client.onConsoleMessage(message, lineNumber, sourceID);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onCreateWindow(meco.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The client's boolean goes back to the core view as is. resultMsg is passed
                // unwrapped, so the client deals with it directly.
                return client.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // The quota updater is passed through unwrapped, so the client's answer goes
                // straight back to the core view.
                client.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                client.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The origin and the platform permission callback reach the client unchanged.
                client.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onHideCustomView() {
                client.onHideCustomView();
            }

            @Override
            public boolean onJsAlert(meco.webkit.WebView view, String url, String message, meco.webkit.JsResult result) {
                // Each dialog gets a new wrapper from wrapJsResult, and the client's return value
                // goes back to the core view unchanged.
                return client.onJsAlert(webView, url, message, wrapJsResult(result));
            }

            @Override
            public boolean onJsBeforeUnload(meco.webkit.WebView view, String url, String message, meco.webkit.JsResult result) {
                return client.onJsBeforeUnload(webView, url, message, wrapJsResult(result));
            }

            @Override
            public boolean onJsConfirm(meco.webkit.WebView view, String url, String message, meco.webkit.JsResult result) {
                return client.onJsConfirm(webView, url, message, wrapJsResult(result));
            }

            @Override
            public boolean onJsPrompt(meco.webkit.WebView view, String url, String message, String defaultValue, final meco.webkit.JsPromptResult result) {
                // The prompt result is wrapped inline because it also needs confirm(String) and
                // getStringResult, which wrapJsResult does not cover. As with that helper, null is
                // passed to the superclass constructor, and every override forwards to the core
                // prompt result.
                return client.onJsPrompt(webView, url, message, defaultValue, new garnolix.webkit.JsPromptResult(null) {
                    @Override
                    public void cancel() {
                        result.cancel();
                    }

                    @Override
                    public void confirm() {
                        result.confirm();
                    }

                    @Override
                    public void confirm(String value) {
                        result.confirm(value);

                    }

                    @Override
                    public boolean getResult() {
                        return result.getResult();
                    }

                    @Override
                    public String getStringResult() {
                        return result.getStringResult();
                    }
                });
            }

            @Override
            public boolean onJsTimeout() {
                // Returns the client's decision about the script timeout unchanged.
                return client.onJsTimeout();
            }

            @Override
            public void onPermissionRequest(android.webkit.PermissionRequest request) {
                // Permission requests are the platform type on both sides and are passed through
                // without wrapping.
                client.onPermissionRequest(request);
            }

            @Override
            public void onPermissionRequestCanceled(android.webkit.PermissionRequest request) {
                client.onPermissionRequestCanceled(request);
            }

            @Override
            public void onProgressChanged(meco.webkit.WebView view, int newProgress) {
                // The progress value is passed unchanged; only the view argument is swapped for
                // the outer webView.
                client.onProgressChanged(webView, newProgress);
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                client.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
            }

            @Override
            public void onReceivedIcon(meco.webkit.WebView view, Bitmap icon) {
                // Icon, title and touch-icon callbacks swap the core view for the outer webView
                // and pass the rest through.
                client.onReceivedIcon(webView, icon);
            }

            @Override
            public void onReceivedTitle(meco.webkit.WebView view, String title) {
                client.onReceivedTitle(webView, title);
            }

            @Override
            public void onReceivedTouchIconUrl(meco.webkit.WebView view, String url, boolean precomposed) {
                client.onReceivedTouchIconUrl(webView, url, precomposed);
            }

            @Override
            public void onRequestFocus(meco.webkit.WebView view) {
                client.onRequestFocus(webView);
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, final meco.webkit.WebChromeClient.CustomViewCallback callback) {
                // Each of the two overloads wraps the core callback in a new garnolix one that
                // forwards onCustomViewHidden. The custom view itself is passed on as is.
                client.onShowCustomView(view, requestedOrientation, new WebChromeClient.CustomViewCallback() {
                    @Override
                    public void onCustomViewHidden() {
                        callback.onCustomViewHidden();
                    }
                });
            }

            @Override
            public void onShowCustomView(View view, final meco.webkit.WebChromeClient.CustomViewCallback callback) {
                client.onShowCustomView(view, new WebChromeClient.CustomViewCallback() {
                    @Override
                    public void onCustomViewHidden() {
                        callback.onCustomViewHidden();
                    }
                });
            }

            // The parameter named webView shadows the field, which is why
            // WebViewWrapper.this.webView is used below. A plain webView here would hand the core
            // view to the client.
            @Override
            public boolean onShowFileChooser(meco.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, final meco.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
                // The file path callback is passed unwrapped, so the client answers the core view
                // directly. The parameters are wrapped with six getters that forward to the core
                // object.
                return client.onShowFileChooser(WebViewWrapper.this.webView, filePathCallback, new WebChromeClient.FileChooserParams() {
                    @Override
                    public Intent createIntent() {
                        return fileChooserParams.createIntent();
                    }

                    @Override
                    public String[] getAcceptTypes() {
                        return fileChooserParams.getAcceptTypes();
                    }

                    @Override
                    public String getFilenameHint() {
                        return fileChooserParams.getFilenameHint();
                    }

                    @Override
                    public int getMode() {
                        return fileChooserParams.getMode();
                    }

                    @Override
                    public CharSequence getTitle() {
                        return fileChooserParams.getTitle();
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        return fileChooserParams.isCaptureEnabled();
                    }
                });
            }
        };
        // A null client clears the core view's chrome client, so the adapter built above is
        // discarded and its calls to client, which would be null, never run.
        internalWebView.setWebChromeClient(client == null ? null : mecoWebChromeClient);
    }

    /**
     * Stores the client for getWebViewClient and installs a fresh core adapter (none for a null
     * client), replacing any earlier one. Every core view argument is swapped for the outer
     * webView. Auth and SSL
     * handlers and resource errors are wrapped into garnolix types that forward to the core objects;
     * requests and responses are passed through as they are.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // Stored first so getWebViewClient reflects this call right away; the adapter below
        // captures the same client.
        webViewClient = client;
        meco.webkit.WebViewClient mecoWebViewClient = new meco.webkit.WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(meco.webkit.WebView view, String url, boolean isReload) {
                // Each navigation callback keeps its URL and flag arguments and replaces only the
                // view argument.
                client.doUpdateVisitedHistory(webView, url, isReload);
            }

            @Override
            public void onFormResubmission(meco.webkit.WebView view, Message dontResend, Message resend) {
                // Both Message objects reach the client untouched, so whichever one the client
                // sends goes straight to the core view.
                client.onFormResubmission(webView, dontResend, resend);
            }

            @Override
            public void onLoadResource(meco.webkit.WebView view, String url) {
                client.onLoadResource(webView, url);
            }

            @Override
            public void onPageCommitVisible(meco.webkit.WebView view, String url) {
                client.onPageCommitVisible(webView, url);
            }

            @Override
            public void onPageFinished(meco.webkit.WebView view, String url) {
                client.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(meco.webkit.WebView view, String url, Bitmap favicon) {
                // The favicon bitmap is passed through as received from the core view.
                client.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onReceivedClientCertRequest(meco.webkit.WebView view, ClientCertRequest request) {
                // Client certificate requests are a platform type and pass through unwrapped.
                client.onReceivedClientCertRequest(webView, request);
            }

            @Override
            public void onReceivedError(meco.webkit.WebView view, int errorCode, String description, String failingUrl) {
                // The older error overload passes code, description and URL unchanged. The newer
                // overload below wraps its error object.
                client.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(meco.webkit.WebView view, WebResourceRequest request, final meco.webkit.WebResourceError error) {
                // Only description and error code are exposed, each read from the core error
                // object on every call.
                client.onReceivedError(webView, request, new garnolix.webkit.WebResourceError() {
                    @Override
                    public CharSequence getDescription() {
                        return error.getDescription();
                    }

                    @Override
                    public int getErrorCode() {
                        return error.getErrorCode();
                    }
                });
            }

            @Override
            public void onReceivedHttpAuthRequest(meco.webkit.WebView view, final meco.webkit.HttpAuthHandler handler, String host, String realm) {
                // Besides the cancel and proceed actions, the Handler-style methods
                // dispatchMessage, handleMessage, sendMessageAtTime and getMessageName are
                // forwarded, so message traffic on the garnolix handler reaches the core handler.
                client.onReceivedHttpAuthRequest(webView, new garnolix.webkit.HttpAuthHandler() {
                    @Override
                    public void cancel() {
                        handler.cancel();
                    }

                    @Override
                    public void dispatchMessage(Message msg) {
                        handler.dispatchMessage(msg);
                    }

                    @Override
                    public String getMessageName(Message message) {
                        return handler.getMessageName(message);
                    }

                    @Override
                    public void handleMessage(Message msg) {
                        handler.handleMessage(msg);
                    }

                    @Override
                    public void proceed(String username, String password) {
                        // The username and password go to the core handler unchanged, which lets
                        // the core view continue the authenticated load.
                        handler.proceed(username, password);
                    }

                    @Override
                    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                        return handler.sendMessageAtTime(msg, uptimeMillis);
                    }

                    @Override
                    public String toString() {
                        // toString delegates too, so logging the garnolix handler shows the core
                        // handler's text.
                        return handler.toString();
                    }

                    @Override
                    public boolean useHttpAuthUsernamePassword() {
                        // Whether stored credentials may be used comes from the core handler's
                        // answer.
                        return handler.useHttpAuthUsernamePassword();
                    }
                }, host, realm);
            }

            @Override
            public void onReceivedHttpError(meco.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Request and response are platform types and are passed as they are.
                client.onReceivedHttpError(webView, request, errorResponse);
            }

            @Override
            public void onReceivedLoginRequest(meco.webkit.WebView view, String realm, String account, String args) {
                client.onReceivedLoginRequest(webView, realm, account, args);
            }

            @Override
            public void onReceivedSslError(meco.webkit.WebView view, final meco.webkit.SslErrorHandler handler, SslError error) {
                // The SSL handler gets the same forwarding, limited to cancel and proceed plus the
                // Handler-style methods. The SslError itself is passed unchanged.
                client.onReceivedSslError(webView, new garnolix.webkit.SslErrorHandler() {
                    @Override
                    public void cancel() {
                        handler.cancel();
                    }

                    @Override
                    public void dispatchMessage(Message msg) {
                        handler.dispatchMessage(msg);
                    }

                    @Override
                    public String getMessageName(Message message) {
                        return handler.getMessageName(message);
                    }

                    @Override
                    public void handleMessage(Message msg) {
                        handler.handleMessage(msg);
                    }

                    @Override
                    public void proceed() {
                        // proceed goes straight to the core handler, so the client's choice
                        // applies to the core view's pending load.
                        handler.proceed();
                    }

                    @Override
                    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                        return handler.sendMessageAtTime(msg, uptimeMillis);
                    }

                    @Override
                    public String toString() {
                        return handler.toString();
                    }
                }, error);
            }

            @Override
            public boolean onRenderProcessGone(meco.webkit.WebView view, RenderProcessGoneDetail detail) {
                // The client's boolean goes back to the core view unchanged; the detail object is
                // a platform type.
                return client.onRenderProcessGone(webView, detail);
            }

            @Override
            public void onScaleChanged(meco.webkit.WebView view, float oldScale, float newScale) {
                // Both scale values are passed through with the outer webView as the view
                // argument.
                client.onScaleChanged(webView, oldScale, newScale);
            }

            @Override
            public void onTooManyRedirects(meco.webkit.WebView view, Message cancelMsg, Message continueMsg) {
                // As with onFormResubmission, the two Message objects are passed unchanged for the
                // client to send.
                client.onTooManyRedirects(webView, cancelMsg, continueMsg);
            }

            @Override
            public void onUnhandledKeyEvent(meco.webkit.WebView view, KeyEvent event) {
                client.onUnhandledKeyEvent(webView, event);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(meco.webkit.WebView view, WebResourceRequest request) {
                // Responses are the platform type on both sides, so the client's result, including
                // null, goes back to the core view as is.
                return client.shouldInterceptRequest(webView, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(meco.webkit.WebView view, String url) {
                return client.shouldInterceptRequest(webView, url);
            }

            @Override
            public boolean shouldOverrideKeyEvent(meco.webkit.WebView view, KeyEvent event) {
                // The key event is passed unchanged, and the client's boolean is returned
                // directly.
                return client.shouldOverrideKeyEvent(webView, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(meco.webkit.WebView view, WebResourceRequest request) {
                // Both overloads return the client's decision unchanged; only the view argument
                // differs from what the core view supplied.
                return client.shouldOverrideUrlLoading(webView, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(meco.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(webView, url);
            }
        };
        // A null client clears the core view's client instead of installing an adapter whose calls
        // would reach a null client.
        internalWebView.setWebViewClient(client == null ? null : mecoWebViewClient);
    }

    @Override
    public boolean showFindDialog(String text, boolean showIme) {
        // The find dialog is shown by the core view, and its boolean is returned unchanged.
        return internalWebView.showFindDialog(text, showIme);
    }

    @Override
    public void stopLoading() {
        internalWebView.stopLoading();
    }

    @Override
    public void super_computeScroll() {
        // The super_ methods call the core view's callSuper helpers, not the ordinary overrides
        // used above. For example, super_computeScroll calls callSuperComputeScroll, while
        // computeScroll calls the core view's computeScroll.
        internalWebView.callSuperComputeScroll();
    }

    @Override
    public boolean super_dispatchTouchEvent(MotionEvent ev) {
        // Reaches the core view's callSuper dispatch helper, not the dispatchTouchEvent forward
        // above.
        return internalWebView.callSuperDispatchTouchEvent(ev);
    }

    @Override
    public boolean super_onInterceptTouchEvent(MotionEvent ev) {
        return internalWebView.callSuperOnInterceptTouchEvent(ev);
    }

    @Override
    public void super_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        internalWebView.callSuperOnOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void super_onScrollChanged(int l, int t, int oldl, int oldt) {
        internalWebView.callSuperOnScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean super_onTouchEvent(MotionEvent ev) {
        return internalWebView.callSuperOnTouchEvent(ev);
    }

    @Override
    public boolean super_overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Same nine arguments in the same order as overScrollBy above, but routed to
        // callSuperOverScrollBy.
        return internalWebView.callSuperOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void zoomBy(float zoomFactor) {
        // The factor is passed unchanged, with no clamping here.
        internalWebView.zoomBy(zoomFactor);
    }

    @Override
    public boolean zoomIn() {
        return internalWebView.zoomIn();
    }

    @Override
    public boolean zoomOut() {
        return internalWebView.zoomOut();
    }

    @Override
    public <T extends View> T getView() {
        // This is an unchecked cast to whatever T the caller expects. A T that the core view is
        // not an instance of throws ClassCastException at the call site. It returns the core view,
        // not the outer webView.
        return (T) internalWebView;
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        // The object is registered on the core view, the same one removeJavascriptInterface acts
        // on.
        internalWebView.addJavascriptInterface(object, name);
    }

    /**
     * Forwards each garnolix setting to one core settings object. Enum-typed settings are
     * converted by ordinal in both directions, and every other value passes through unchanged.
     */
    private static class SettingsWrapper extends WebSettings {
        /**
         * Supplied once by getSettings from internalWebView.getSettings() and never replaced.
         */
        private final meco.webkit.WebSettings delegate;

        public SettingsWrapper(meco.webkit.WebSettings delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean enableSmoothTransition() {
            return delegate.enableSmoothTransition();
        }

        @Override
        public boolean getAllowContentAccess() {
            return delegate.getAllowContentAccess();
        }

        @Override
        public boolean getAllowFileAccess() {
            return delegate.getAllowFileAccess();
        }

        @Override
        public boolean getAllowFileAccessFromFileURLs() {
            return delegate.getAllowFileAccessFromFileURLs();
        }

        @Override
        public boolean getAllowUniversalAccessFromFileURLs() {
            return delegate.getAllowUniversalAccessFromFileURLs();
        }

        @Override
        public boolean getBlockNetworkImage() {
            return delegate.getBlockNetworkImage();
        }

        @Override
        public boolean getBlockNetworkLoads() {
            return delegate.getBlockNetworkLoads();
        }

        @Override
        public boolean getBuiltInZoomControls() {
            return delegate.getBuiltInZoomControls();
        }

        @Override
        public int getCacheMode() {
            // The cache mode stays a plain int, so its values are the core's own and are not
            // translated.
            return delegate.getCacheMode();
        }

        @Override
        public String getCursiveFontFamily() {
            return delegate.getCursiveFontFamily();
        }

        @Override
        public boolean getDatabaseEnabled() {
            return delegate.getDatabaseEnabled();
        }

        @Override
        public String getDatabasePath() {
            return delegate.getDatabasePath();
        }

        @Override
        public int getDefaultFixedFontSize() {
            return delegate.getDefaultFixedFontSize();
        }

        @Override
        public int getDefaultFontSize() {
            return delegate.getDefaultFontSize();
        }

        @Override
        public String getDefaultTextEncodingName() {
            return delegate.getDefaultTextEncodingName();
        }

        @Override
        public ZoomDensity getDefaultZoom() {
            // The core constant at index k becomes the garnolix constant at index k. Names are not
            // compared, so the mapping is only correct while both enums list their constants in
            // the same order.
            return ZoomDensity.values()[delegate.getDefaultZoom().ordinal()];
        }

        @Override
        public int getDisabledActionModeMenuItems() {
            return delegate.getDisabledActionModeMenuItems();
        }

        @Override
        public boolean getDisplayZoomControls() {
            return delegate.getDisplayZoomControls();
        }

        @Override
        public boolean getDomStorageEnabled() {
            return delegate.getDomStorageEnabled();
        }

        @Override
        public String getFantasyFontFamily() {
            return delegate.getFantasyFontFamily();
        }

        @Override
        public String getFixedFontFamily() {
            return delegate.getFixedFontFamily();
        }

        @Override
        public boolean getJavaScriptCanOpenWindowsAutomatically() {
            return delegate.getJavaScriptCanOpenWindowsAutomatically();
        }

        @Override
        public boolean getJavaScriptEnabled() {
            return delegate.getJavaScriptEnabled();
        }

        @Override
        public LayoutAlgorithm getLayoutAlgorithm() {
            // The same ordinal mapping is used for the layout algorithm; core index k gives
            // garnolix index k.
            return LayoutAlgorithm.values()[delegate.getLayoutAlgorithm().ordinal()];
        }

        @Override
        public boolean getLightTouchEnabled() {
            return delegate.getLightTouchEnabled();
        }

        @Override
        public boolean getLoadWithOverviewMode() {
            return delegate.getLoadWithOverviewMode();
        }

        @Override
        public boolean getLoadsImagesAutomatically() {
            return delegate.getLoadsImagesAutomatically();
        }

        @Override
        public boolean getMediaPlaybackRequiresUserGesture() {
            return delegate.getMediaPlaybackRequiresUserGesture();
        }

        @Override
        public int getMinimumFontSize() {
            return delegate.getMinimumFontSize();
        }

        @Override
        public int getMinimumLogicalFontSize() {
            return delegate.getMinimumLogicalFontSize();
        }

        /**
         * The mixed content mode stays a plain int, passed back from the core settings unchanged.
         */
        @Override
        public int getMixedContentMode() {
            return delegate.getMixedContentMode();
        }

        @Override
        public boolean getOffscreenPreRaster() {
            return delegate.getOffscreenPreRaster();
        }

        @Override
        public PluginState getPluginState() {
            // Plugin state is mapped by ordinal in the same way.
            return PluginState.values()[delegate.getPluginState().ordinal()];
        }

        @Override
        public boolean getSafeBrowsingEnabled() {
            return delegate.getSafeBrowsingEnabled();
        }

        @Override
        public String getSansSerifFontFamily() {
            return delegate.getSansSerifFontFamily();
        }

        @Override
        public boolean getSaveFormData() {
            return delegate.getSaveFormData();
        }

        @Override
        public boolean getSavePassword() {
            return delegate.getSavePassword();
        }

        @Override
        public String getSerifFontFamily() {
            return delegate.getSerifFontFamily();
        }

        @Override
        public String getStandardFontFamily() {
            return delegate.getStandardFontFamily();
        }

        @Override
        public int getTextZoom() {
            return delegate.getTextZoom();
        }

        @Override
        public boolean getUseWideViewPort() {
            return delegate.getUseWideViewPort();
        }

        @Override
        public String getUserAgentString() {
            // The user agent string is read live from the core settings each time, so changes made
            // by setUserAgentString show up here.
            return delegate.getUserAgentString();
        }

        @Override
        public void setAllowContentAccess(boolean allow) {
            delegate.setAllowContentAccess(allow);
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            delegate.setAllowFileAccess(allow);
        }

        @Override
        public void setAllowFileAccessFromFileURLs(boolean flag) {
            delegate.setAllowFileAccessFromFileURLs(flag);
        }

        @Override
        public void setAllowUniversalAccessFromFileURLs(boolean flag) {
            delegate.setAllowUniversalAccessFromFileURLs(flag);
        }

        @Override
        public void setAppCacheEnabled(boolean flag) {
            // The three app cache setters forward their values without any conversion.
            delegate.setAppCacheEnabled(flag);
        }

        @Override
        public void setAppCacheMaxSize(long appCacheMaxSize) {
            delegate.setAppCacheMaxSize(appCacheMaxSize);
        }

        @Override
        public void setAppCachePath(String appCachePath) {
            delegate.setAppCachePath(appCachePath);
        }

        @Override
        public void setBlockNetworkImage(boolean flag) {
            delegate.setBlockNetworkImage(flag);
        }

        @Override
        public void setBlockNetworkLoads(boolean flag) {
            delegate.setBlockNetworkLoads(flag);
        }

        @Override
        public void setBuiltInZoomControls(boolean enabled) {
            delegate.setBuiltInZoomControls(enabled);
        }

        @Override
        public void setCacheMode(int mode) {
            // The int goes to the core settings unchanged, with no check on the value.
            delegate.setCacheMode(mode);
        }

        @Override
        public void setCursiveFontFamily(String font) {
            delegate.setCursiveFontFamily(font);
        }

        @Override
        public void setDatabaseEnabled(boolean flag) {
            delegate.setDatabaseEnabled(flag);
        }

        @Override
        public void setDatabasePath(String databasePath) {
            delegate.setDatabasePath(databasePath);
        }

        @Override
        public void setDefaultFixedFontSize(int size) {
            delegate.setDefaultFixedFontSize(size);
        }

        @Override
        public void setDefaultFontSize(int size) {
            delegate.setDefaultFontSize(size);
        }

        @Override
        public void setDefaultTextEncodingName(String encoding) {
            delegate.setDefaultTextEncodingName(encoding);
        }

        @Override
        public void setDefaultZoom(ZoomDensity zoom) {
            // Reverse mapping by ordinal: the garnolix constant at index 1 becomes the core constant
            // at index 1. A constant that exists only on the garnolix side, beyond the core's range,
            // throws here.
            delegate.setDefaultZoom(meco.webkit.WebSettings.ZoomDensity.values()[zoom.ordinal()]);
        }

        @Override
        public void setDisabledActionModeMenuItems(int menuItems) {
            delegate.setDisabledActionModeMenuItems(menuItems);
        }

        @Override
        public void setDisplayZoomControls(boolean enabled) {
            delegate.setDisplayZoomControls(enabled);
        }

        @Override
        public void setDomStorageEnabled(boolean flag) {
            delegate.setDomStorageEnabled(flag);
        }

        @Override
        public void setEnableSmoothTransition(boolean enable) {
            delegate.setEnableSmoothTransition(enable);
        }

        @Override
        public void setFantasyFontFamily(String font) {
            delegate.setFantasyFontFamily(font);
        }

        @Override
        public void setFixedFontFamily(String font) {
            delegate.setFixedFontFamily(font);
        }

        @Override
        public void setGeolocationDatabasePath(String databasePath) {
            delegate.setGeolocationDatabasePath(databasePath);
        }

        @Override
        public void setGeolocationEnabled(boolean flag) {
            delegate.setGeolocationEnabled(flag);
        }

        @Override
        public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
            delegate.setJavaScriptCanOpenWindowsAutomatically(flag);
        }

        @Override
        public void setJavaScriptEnabled(boolean flag) {
            delegate.setJavaScriptEnabled(flag);
        }

        @Override
        public void setLayoutAlgorithm(LayoutAlgorithm l) {
            // The reverse ordinal mapping: the garnolix constant at index k becomes the core
            // constant at index k. A garnolix ordinal beyond the core's range throws
            // ArrayIndexOutOfBoundsException.
            delegate.setLayoutAlgorithm(meco.webkit.WebSettings.LayoutAlgorithm.values()[l.ordinal()]);
        }

        @Override
        public void setLightTouchEnabled(boolean enabled) {
            delegate.setLightTouchEnabled(enabled);
        }

        @Override
        public void setLoadWithOverviewMode(boolean overview) {
            delegate.setLoadWithOverviewMode(overview);
        }

        @Override
        public void setLoadsImagesAutomatically(boolean flag) {
            delegate.setLoadsImagesAutomatically(flag);
        }

        @Override
        public void setMediaPlaybackRequiresUserGesture(boolean require) {
            delegate.setMediaPlaybackRequiresUserGesture(require);
        }

        @Override
        public void setMinimumFontSize(int size) {
            delegate.setMinimumFontSize(size);
        }

        @Override
        public void setMinimumLogicalFontSize(int size) {
            delegate.setMinimumLogicalFontSize(size);
        }

        @Override
        public void setMixedContentMode(int mode) {
            // The mode int is forwarded unchanged, matching getMixedContentMode.
            delegate.setMixedContentMode(mode);
        }

        @Override
        public void setNeedInitialFocus(boolean flag) {
            delegate.setNeedInitialFocus(flag);
        }

        @Override
        public void setOffscreenPreRaster(boolean enabled) {
            delegate.setOffscreenPreRaster(enabled);
        }

        @Override
        public void setPluginState(PluginState state) {
            // Plugin state uses the same garnolix-to-core ordinal mapping as setLayoutAlgorithm.
            delegate.setPluginState(meco.webkit.WebSettings.PluginState.values()[state.ordinal()]);
        }

        @Override
        public void setRenderPriority(RenderPriority priority) {
            // Render priority has only this setter in the wrapper, and it also converts by
            // ordinal.
            delegate.setRenderPriority(meco.webkit.WebSettings.RenderPriority.values()[priority.ordinal()]);
        }

        @Override
        public void setSafeBrowsingEnabled(boolean enabled) {
            delegate.setSafeBrowsingEnabled(enabled);
        }

        @Override
        public void setSansSerifFontFamily(String font) {
            delegate.setSansSerifFontFamily(font);
        }

        @Override
        public void setSaveFormData(boolean save) {
            delegate.setSaveFormData(save);
        }

        @Override
        public void setSavePassword(boolean save) {
            delegate.setSavePassword(save);
        }

        @Override
        public void setSerifFontFamily(String font) {
            delegate.setSerifFontFamily(font);
        }

        @Override
        public void setStandardFontFamily(String font) {
            delegate.setStandardFontFamily(font);
        }

        @Override
        public void setSupportMultipleWindows(boolean support) {
            delegate.setSupportMultipleWindows(support);
        }

        @Override
        public void setSupportZoom(boolean support) {
            delegate.setSupportZoom(support);
        }

        @Override
        public void setTextZoom(int textZoom) {
            // The text zoom percentage is passed as is, with no range check here.
            delegate.setTextZoom(textZoom);
        }

        @Override
        public void setUseWideViewPort(boolean use) {
            delegate.setUseWideViewPort(use);
        }

        @Override
        public void setUserAgentString(String ua) {
            // The value is forwarded unchanged, including null.
            delegate.setUserAgentString(ua);
        }

        @Override
        public boolean supportMultipleWindows() {
            // The multiple-window and zoom support flags are read back from the core settings that
            // the matching setters write.
            return delegate.supportMultipleWindows();
        }

        @Override
        public boolean supportZoom() {
            return delegate.supportZoom();
        }
    }
}
