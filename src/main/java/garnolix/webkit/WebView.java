/*
 * A FrameLayout that hosts a web view built by WebViewWrapperProvider and hands almost every call
 * to the WebViewProvider2 delegate taken from that same provider. Each constructor runs initView,
 * which creates the provider, stores its delegate and adds the provider's view as a full-size
 * child. Most public methods are one-line forwards. Only the loadUrl, loadData and
 * loadDataWithBaseURL paths record to WebLoadLog before forwarding. The static debugging switch
 * picks the meco engine or the system WebView depending on RuntimeDispatcher, and the nested types
 * carry hit-test data, listener and callback shapes, and the force-dark constants.
 */
package garnolix.webkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.widget.FrameLayout;

import com.android.meco.common.WebViewType;
import com.android.config.ConfigMarker;
import com.android.config.Flag;

import java.util.Map;

import meco.logger.MLog;
import meco.webkit.WebMessage;
import meco.webkit.WebMessagePort;

import garnolix.monitor.WebLoadLog;
import garnolix.provider.CacheImageCallback;
import garnolix.provider.WebViewProvider2;
import garnolix.provider.impl.system.WebViewWrapper;
import garnolix.runtime.RuntimeDispatcher;
import garnolix.runtime.WebViewWrapperProvider;

/**
 * Several FrameLayout and View methods are overridden here, including touch dispatch, scrolling,
 * setBackgroundColor, setOnTouchListener and setOnLongClickListener. None of them calls super, so
 * the behaviour comes from the delegate and not from this container.
 */
public class WebView extends FrameLayout implements WebViewProvider2 {
    /**
     * Log tag used by the warning in setWebContentsDebuggingEnabled.
     */
    private static final String TAG = "Meco.XWebView";
    private static final boolean DEBUG = false;


    /**
     * Null until initView assigns it inside the constructor. Every forwarding method dereferences
     * it without a check, so it must be set before any of them runs.
     */
    private WebViewProvider2 delegate;
    /**
     * Owns the child view added in initView and is the source of delegate. It is exposed through
     * getWebViewWrapperProvider and read again by getRealView.
     */
    private WebViewWrapperProvider webViewWrapperProvider;

    /**
     * All three constructors pass their arguments to FrameLayout and then run initView, so each
     * way of building the view gets the same child and delegate.
     */
    public WebView(Context context) {
        super(context);
        initView();
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The order matters. The provider is built around this container first, then delegate is read
     * from it, and only then is its view added. The MATCH_PARENT params in both directions make
     * the child fill the container.
     */
    private void initView(){
        webViewWrapperProvider = new WebViewWrapperProvider(this);
        delegate = webViewWrapperProvider.getWebViewProvider();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webViewWrapperProvider.getWebView(), params);
    }

    private void setupDebugState(){
    }

    public void setDebug(boolean enable) {
    }


    /**
     * Static, so it changes debugging for the engine, not for this instance. When
     * RuntimeDispatcher reports running, the call goes to the meco WebView. Otherwise it goes to
     * the system android.webkit.WebView, which offers this method only from KITKAT (API 19). Below
     * that level it only logs a warning with the SDK number, and debugging stays as it was.
     */
    public static void setWebContentsDebuggingEnabled(boolean enable) {
        if (RuntimeDispatcher.isRunning()) {
            meco.webkit.WebView.setWebContentsDebuggingEnabled(enable);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                android.webkit.WebView.setWebContentsDebuggingEnabled(enable);
            } else {
                MLog.w(TAG, "setWebContentsDebuggingEnabled: open system webview debug not supported at this api level %d", Build.VERSION.SDK_INT);
            }
        }
    }

    /**
     * Forwards the teardown to the delegate. The child view stays attached to this container, and
     * later forwards still reach the same delegate object.
     */
    public void destroy() {
        delegate.destroy();
    }

    public WebViewType getWebViewType() {
        return delegate.getWebViewType();
    }

    public void setWebViewClient(WebViewClient client) {
        delegate.setWebViewClient(client);
    }

    @Override
    public WebViewClient getWebViewClient() {
        return delegate.getWebViewClient();
    }

    public int getProgress() {
        return delegate.getProgress();
    }

    public void setWebChromeClient(WebChromeClient client) {
        delegate.setWebChromeClient(client);
    }

    public WebChromeClient getWebChromeClient() {
        return delegate.getWebChromeClient();
    }

    public void setFindListener(FindListener listener) {
        delegate.setFindListener(listener);
    }

    public void findNext(boolean forward) {
        delegate.findNext(forward);
    }

    public int findAll(String find) {
        return delegate.findAll(find);
    }

    public void findAllAsync(String find) {
        delegate.findAllAsync(find);
    }

    @Override
    public void clearMatches() {
        delegate.clearMatches();
    }

    public boolean showFindDialog(String text, boolean showIme) {
        return delegate.showFindDialog(text, showIme);
    }

    public Picture capturePicture() {
        return delegate.capturePicture();
    }

    public Picture captureViewportPicture() {
        return delegate.captureViewportPicture();
    }

    public float getScale() {
        return delegate.getScale();
    }

    public void setInitialScale(int scaleInPercent) {
        delegate.setInitialScale(scaleInPercent);
    }

    public void invokeZoomPicker() {
        delegate.invokeZoomPicker();
    }

    public HitTestResult getHitTestResult() {
        // Returns this package's HitTestResult holder, not the android.webkit one.
        return delegate.getHitTestResult();
    }

    public void requestFocusNodeHref(Message hrefMsg) {
        delegate.requestFocusNodeHref(hrefMsg);
    }

    public void requestImageRef(Message msg) {
        delegate.requestImageRef(msg);
    }

    public String getUrl() {
        return delegate.getUrl();
    }

    public String getOriginalUrl() {
        return delegate.getOriginalUrl();
    }

    public String getTitle() {
        return delegate.getTitle();
    }

    public Bitmap getFavicon() {
        return delegate.getFavicon();
    }

    public int getContentHeight() {
        return delegate.getContentHeight();
    }

    public int getContentWidth() {
        return delegate.getContentWidth();
    }

    public void pauseTimers() {
        delegate.pauseTimers();
    }

    public void resumeTimers() {
        delegate.resumeTimers();
    }

    public void onPause() {
        delegate.onPause();
    }

    public void onResume() {
        delegate.onResume();
    }

    public boolean isPrivateBrowsingEnabled() {
        return delegate.isPrivateBrowsingEnabled();
    }

    public WebSettings getSettings() {
        return delegate.getSettings();
    }

    public void reload() {
        delegate.reload();
    }

    public boolean canGoBack() {
        return delegate.canGoBack();
    }

    public void goBack() {
        delegate.goBack();
    }

    public boolean canGoForward() {
        return delegate.canGoForward();
    }

    public void goForward() {
        delegate.goForward();
    }

    public boolean canGoBackOrForward(int steps) {
        return delegate.canGoBackOrForward(steps);
    }

    public void goBackOrForward(int steps) {
        delegate.goBackOrForward(steps);
    }

    /**
     * saveState and restoreState exchange the android.webkit WebBackForwardList and fill or read
     * the given Bundle through the delegate.
     */
    public WebBackForwardList saveState(Bundle outState) {
        return delegate.saveState(outState);
    }

    public WebBackForwardList restoreState(Bundle inState) {
        return delegate.restoreState(inState);
    }

    /**
     * The URL is logged before the load is handed on, so the log entry exists even when the
     * delegate's load fails or throws. The headers map is passed through unchanged.
     */
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        WebLoadLog.logLoadUrl(url);
        delegate.loadUrl(url, additionalHttpHeaders);
    }

    public void loadUrl(String url) {
        WebLoadLog.logLoadUrl(url);
        delegate.loadUrl(url);
    }

    /**
     * Unlike loadUrl, loadData and loadDataWithBaseURL, this path records nothing in WebLoadLog.
     */
    public void postUrl(String url, byte[] postData) {
        delegate.postUrl(url, postData);
    }

    public void loadData(String data, String mimeType, String encoding) {
        // The log call takes no arguments, so the page content, MIME type and encoding are not
        // recorded.
        WebLoadLog.logLoadData();
        delegate.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Only the base URL is recorded; data, MIME type, encoding and history URL go straight to
        // the delegate.
        WebLoadLog.logLoadDataWithBaseUrl(baseUrl);
        delegate.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        delegate.evaluateJavascript(script, resultCallback);
    }

    public void saveWebArchive(String filename) {
        delegate.saveWebArchive(filename);
    }

    public void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        delegate.saveWebArchive(basename, autoname, callback);
    }

    public void stopLoading() {
        delegate.stopLoading();
    }

    public void setNetworkAvailable(boolean networkUp) {
        delegate.setNetworkAvailable(networkUp);
    }

    public WebBackForwardList copyBackForwardList() {
        return delegate.copyBackForwardList();
    }

    public void setPictureListener(PictureListener listener) {
        delegate.setPictureListener(listener);
    }

    /**
     * The object and name go to the delegate as given, so it is the delegate that exposes them to
     * page scripts.
     */
    public void addJavascriptInterface(Object object, String name) {
        delegate.addJavascriptInterface(object, name);
    }

    public void removeJavascriptInterface(String name) {
        delegate.removeJavascriptInterface(name);
    }

    public PrintDocumentAdapter createPrintDocumentAdapter() {
        return delegate.createPrintDocumentAdapter();
    }

    public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return delegate.createPrintDocumentAdapter(documentName);
    }

    public void setDownloadListener(DownloadListener listener) {
        delegate.setDownloadListener(listener);
    }

    public void clearCache(boolean includeDiskFiles) {
        delegate.clearCache(includeDiskFiles);
    }

    public void clearFormData() {
        delegate.clearFormData();
    }

    public void clearHistory() {
        delegate.clearHistory();
    }

    public void documentHasImages(Message response) {
        delegate.documentHasImages(response);
    }

    public void savePassword(String host, String username, String password) {
        delegate.savePassword(host, username, password);
    }

    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        delegate.setHttpAuthUsernamePassword(host, realm, username, password);
    }

    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        return delegate.getHttpAuthUsernamePassword(host, realm);
    }

    /**
     * These hierarchy and focus callbacks are forwarded as well, so any reaction to child or focus
     * changes is the delegate's.
     */
    public void onChildViewAdded(View parent, View child) {
        delegate.onChildViewAdded(parent, child);
    }

    public void onChildViewRemoved(View parent, View child) {
        delegate.onChildViewRemoved(parent, child);
    }

    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        delegate.onGlobalFocusChanged(oldFocus, newFocus);
    }

    public void setOnScrollChangeListener(garnolix.webkit.extension.OnScrollChangeListener listener) {
        delegate.setOnScrollChangeListener(listener);
    }

    /**
     * Overrides View.setOnTouchListener without calling super. The listener is handed to the
     * delegate and is not registered on this container.
     */
    public void setOnTouchListener(OnTouchListener listener) {
        delegate.setOnTouchListener(listener);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        delegate.setOnLongClickListener(listener);
    }

    public void setHorizontalScrollbarOverlay(boolean overlay) {
        delegate.setHorizontalScrollbarOverlay(overlay);
    }

    public void setVerticalScrollbarOverlay(boolean overlay) {
        delegate.setVerticalScrollbarOverlay(overlay);
    }

    public boolean overlayHorizontalScrollbar() {
        return delegate.overlayHorizontalScrollbar();
    }

    public boolean overlayVerticalScrollbar() {
        return delegate.overlayVerticalScrollbar();
    }

    public void freeMemory() {
        delegate.freeMemory();
    }

    public void clearView() {
        delegate.clearView();
    }

    /**
     * Returns the delegate's answer instead of running FrameLayout's own dispatch. Whether and how
     * the event reaches the child view is decided by the delegate.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        return delegate.dispatchTouchEvent(event);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return delegate.onInterceptTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return delegate.onTouchEvent(event);
    }

    /**
     * Forwards the over-scroll result, including the clamped flags, to the delegate.
     */
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        delegate.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        delegate.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Returns the delegate's result, so this container's own over-scroll handling is not used.
     */
    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return delegate.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * scrollBy and scrollTo do not call super, so the container's own getScrollX and getScrollY
     * are left unchanged. Use getWebScrollX and getWebScrollY for the web content's position.
     */
    @Override
    public void scrollBy(int x, int y) {
        delegate.scrollBy(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        delegate.scrollTo(x, y);
    }

    /**
     * This and the following compute methods report the delegate's scroll extent, range and offset
     * in place of the FrameLayout values.
     */
    @Override
    public int computeHorizontalScrollExtent() {
        return delegate.computeHorizontalScrollExtent();
    }

    public int computeHorizontalScrollRange() {
        return delegate.computeHorizontalScrollRange();
    }

    public int computeVerticalScrollRange() {
        return delegate.computeVerticalScrollRange();
    }

    public int computeHorizontalScrollOffset() {
        return delegate.computeHorizontalScrollOffset();
    }

    public int computeVerticalScrollOffset() {
        return delegate.computeVerticalScrollOffset();
    }

    public int computeVerticalScrollExtent() {
        return delegate.computeVerticalScrollExtent();
    }

    public void computeScroll() {
        delegate.computeScroll();
    }

    public void flingScroll(int vx, int vy) {
        delegate.flingScroll(vx, vy);
    }

    public boolean canZoomIn() {
        return delegate.canZoomIn();
    }

    public boolean canZoomOut() {
        return delegate.canZoomOut();
    }

    public void zoomBy(float zoomFactor) {
        delegate.zoomBy(zoomFactor);
    }

    public boolean zoomIn() {
        return delegate.zoomIn();
    }

    public boolean zoomOut() {
        return delegate.zoomOut();
    }

    @Override
    public SslCertificate getCertificate() {
        return delegate.getCertificate();
    }

    public boolean pageDown(boolean bottom) {
        return delegate.pageDown(bottom);
    }

    public boolean pageUp(boolean top) {
        return delegate.pageUp(top);
    }

    @Override
    public boolean getRendererPriorityWaivedWhenNotVisible() {
        return delegate.getRendererPriorityWaivedWhenNotVisible();
    }

    @Override
    public int getRendererRequestedPriority() {
        return delegate.getRendererRequestedPriority();
    }

    @Override
    public void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible) {
        delegate.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible);
    }

    /**
     * Gives callers the provider built in initView, for access beyond the WebViewProvider2
     * methods.
     */
    public WebViewWrapperProvider getWebViewWrapperProvider() {
        return webViewWrapperProvider;
    }

    /**
     * Returns whatever the provider's getWebView gives, which is the same call initView used to
     * add the child.
     */
    public View getRealView(){
        return getWebViewWrapperProvider().getWebView();
    }

    /**
     * These super_ methods are forwarded to the delegate's matching super_ entry points. They are
     * separate from the plain onScrollChanged, overScrollBy, computeScroll and touch forwards
     * above.
     */
    public void super_onScrollChanged(int l, int t, int oldl, int oldt) {
        delegate.super_onScrollChanged(l, t, oldl, oldt);
    }

    public boolean super_overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return delegate.super_overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * The touch-event delegate is stored by the delegate, not by this container.
     */
    public void setTouchEventDelegate(TouchEventDelegate touchEventDelegate) {
        delegate.setTouchEventDelegate(touchEventDelegate);
    }

    public void super_computeScroll() {
        delegate.super_computeScroll();
    }

    public boolean super_onTouchEvent(MotionEvent ev) {
        return delegate.super_onTouchEvent(ev);
    }

    public boolean super_dispatchTouchEvent(MotionEvent ev) {
        return delegate.super_dispatchTouchEvent(ev);
    }

    public boolean super_onInterceptTouchEvent(MotionEvent ev) {
        return delegate.super_onInterceptTouchEvent(ev);
    }

    @Override
    public void super_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        delegate.super_onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Scroll positions come from the delegate. Because scrollTo here never moves the container,
     * its getScrollY can differ from this value.
     */
    public int getWebScrollY(){
       return delegate.getWebScrollY();
    }

    public int getWebScrollX() {
        return delegate.getWebScrollX();
    }

    public Looper getWebViewLooper(){
        return delegate.getWebViewLooper();
    }

    /**
     * The requestId given here is the value passed back to VisualStateCallback.onComplete.
     */
    @Override
    public void postVisualStateCallback(long requestId, VisualStateCallback callback) {
        delegate.postVisualStateCallback(requestId,callback);
    }

    @Override
    public void setCertificate(SslCertificate certificate) {
        delegate.setCertificate(certificate);
    }

    @Override
    public void setForceDark(int forceDark) {
        delegate.setForceDark(forceDark);
    }

    @Override
    public int getForceDark() {
        return delegate.getForceDark();
    }

    @Override
    public void setForceDarkStrategy(int darkStrategy) {
        delegate.setForceDarkStrategy(darkStrategy);
    }

    @Override
    public int getForceDarkStrategy() {
        return delegate.getForceDarkStrategy();
    }

    @Override
    public void setMapTrackballToArrowKeys(boolean setMap) {
        delegate.setMapTrackballToArrowKeys(setMap);
    }

    /**
     * Overrides View.setBackgroundColor without calling super, so the container's own background
     * is not changed.
     */
    @Override
    public void setBackgroundColor(int color) {
        delegate.setBackgroundColor(color);
    }

    @Override
    public WebMessagePort[] createWebMessageChannel() {
        return delegate.createWebMessageChannel();
    }

    @Override
    public void postWebMessage(WebMessage message, Uri targetOrigin) {
        delegate.postWebMessage(message,targetOrigin);
    }

    /**
     * Returns the delegate's Flag object.
     */
    @Override
    public Flag getMecoSettings() {
        return delegate.getMecoSettings();
    }

    @Override
    public void clearSslPreferences() {
        delegate.clearSslPreferences();
    }

    @Override
    public void captureWholePicture(CapturePictureCallback callback) {
        delegate.captureWholePicture(callback);
    }

    /**
     * Both the int result and any callback come from the delegate. The id is passed through as
     * given.
     */
    @Override
    public int getCacheImage(String id, CacheImageCallback callback) {
        return delegate.getCacheImage(id,callback);
    }

    /**
     * A plain mutable holder. The type constants use the same numbers as
     * android.webkit.WebView.HitTestResult, so values from either side line up.
     */
    public static class HitTestResult{
        @Deprecated
        public static final int ANCHOR_TYPE = 1;
        public static final int EDIT_TEXT_TYPE = 9;
        public static final int EMAIL_TYPE = 4;
        public static final int GEO_TYPE = 3;
        @Deprecated
        public static final int IMAGE_ANCHOR_TYPE = 6;
        public static final int IMAGE_TYPE = 5;
        public static final int PHONE_TYPE = 2;
        public static final int SRC_ANCHOR_TYPE = 7;
        public static final int SRC_IMAGE_ANCHOR_TYPE = 8;
        public static final int UNKNOWN_TYPE = 0;
        /**
         * Stays null until setExtra is called.
         */
        private String mExtra;
        /**
         * Starts at 0, which equals UNKNOWN_TYPE, so a result that was never filled in reads as
         * unknown.
         */
        private int mType = 0;

        public String getExtra() {
            return this.mExtra;
        }

        public int getType() {
            return this.mType;
        }

        public void setExtra(String extra) {
            this.mExtra = extra;
        }

        public void setType(int type) {
            this.mType = type;
        }
    }

    /**
     * Receives find results for the findAll and findAllAsync forwards, through the delegate set by
     * setFindListener.
     */
    public interface FindListener {
        void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
    }

    @Deprecated
    public interface PictureListener {
        @Deprecated
        void onNewPicture(WebView view, Picture picture);
    }

    /**
     * The two-step callback used by captureWholePicture. beginCapture receives a View and
     * endCapture receives the resulting Picture, both supplied by the delegate.
     */
    public interface CapturePictureCallback{
        void beginCapture(View pictureView);
        void endCapture(Picture picture);
    }

    /**
     * Abstract class with one method, used by postVisualStateCallback. onComplete receives the
     * requestId that was posted.
     */
    public static abstract class VisualStateCallback{
        public abstract void onComplete(long requestId);
    }

    /**
     * Two groups share the values 0 to 2. The first three match setForceDark and getForceDark by
     * name; the last three match setForceDarkStrategy and getForceDarkStrategy. FORCE_DARK_OFF and
     * FORCE_DARK_ONLY are both 0, so a bare int cannot tell which group it came from.
     */
    public static final int FORCE_DARK_ON = 2;
    public static final int FORCE_DARK_OFF = 0;
    public static final int FORCE_DARK_AUTO = 1;
    public static final int FORCE_DARK_ONLY = 0;
    public static final int MEDIA_QUERY_ONLY = 1;
    public static final int PREFER_MEDIA_QUERY_OVER_FORCE_DARK = 2;

    /**
     * Only a delegate that is a WebViewWrapper can supply the extension. For any other delegate
     * type this returns null, so callers must check the result before using it.
     */
    public ConfigMarker getMecoExtension() {
        if (delegate instanceof WebViewWrapper) {
            return ((WebViewWrapper)delegate).getMecoExtension();
        }
        return null;
    }
}
