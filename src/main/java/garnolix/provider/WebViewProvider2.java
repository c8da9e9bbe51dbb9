/*
 * Declares the surface a WebView implementation backs for its host view: loading and navigation,
 * scrolling and touch hooks, zoom, find-in-page, saved state, JavaScript bridging, picture
 * capture, HTTP auth credentials, renderer priority, and accessors for settings, clients and the
 * WebViewType. Listener and client types come from garnolix.webkit, history, download and value
 * callbacks use android.webkit types, and web messages use meco.webkit. All but six methods are
 * abstract; the six defaults cover web messaging and dark mode, so implementations without them
 * still compile.
 */
package garnolix.provider;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;

import java.util.Map;

import com.android.meco.common.WebViewType;
import com.android.config.Flag;

import meco.webkit.WebMessage;
import meco.webkit.WebMessagePort;

import garnolix.webkit.TouchEventDelegate;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;
import garnolix.webkit.extension.OnScrollChangeListener;

public interface WebViewProvider2 {

  /**
   * Each super_-prefixed method has an unprefixed twin below with the same parameters and return
   * type, so an implementation provides two entry points for each of these seven view hooks.
   */
  public void super_computeScroll();

  public boolean super_dispatchTouchEvent(MotionEvent ev);

  public boolean super_onInterceptTouchEvent(MotionEvent ev);
  
  public boolean super_onTouchEvent(MotionEvent ev);
  
  public void super_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);

  public boolean super_overScrollBy(int deltaX, int deltaY,
          int scrollX, int scrollY,
          int scrollRangeX, int scrollRangeY,
          int maxOverScrollX, int maxOverScrollY,
          boolean isTouchEvent);

  public void super_onScrollChanged(int l, int t, int oldl, int oldt);

  public void setOnTouchListener(View.OnTouchListener l);

  /**
   * FindListener here is the nested type of garnolix.webkit.WebView, not the platform one.
   */
  public void setFindListener(WebView.FindListener listener);

  public void onGlobalFocusChanged(View oldFocus, View newFocus);

  boolean onTouchEvent(MotionEvent event);

  boolean dispatchTouchEvent(MotionEvent event);

  boolean onInterceptTouchEvent(MotionEvent event);

  void onScrollChanged(int l, int t, int oldl, int oldt);

  void onChildViewAdded(View parent, View child);

  void onChildViewRemoved(View p, View child);

  void destroy();

  boolean overlayHorizontalScrollbar();

  boolean overlayVerticalScrollbar();

  public Looper getWebViewLooper();

  public void invokeZoomPicker();

  public void requestFocusNodeHref(Message hrefMsg);

  public void requestImageRef(Message msg);
  
  public String getUrl();
  
  public String getOriginalUrl();
  
  public String getTitle();
  
  public Bitmap getFavicon();

  public int getProgress();

  public int getContentHeight();

  public int getContentWidth();

  public void pauseTimers();

  public void resumeTimers();

  public void onPause();

  public void onResume();

  public void stopLoading();

  public void reload();

  public boolean canGoBack();

  public void goBack();

  public boolean canGoForward();

  public void goForward();

  /**
   * canGoBackOrForward answers for the same step count that goBackOrForward acts on.
   */
  public boolean canGoBackOrForward(int steps);

  public void goBackOrForward(int steps);

  public boolean isPrivateBrowsingEnabled();

  public boolean pageUp(boolean top);

  public boolean pageDown(boolean bottom);

  /**
   * The POST body is passed as raw bytes, with no content type parameter.
   */
  public void postUrl(String url, byte[] postData);    

  public void loadUrl(String url);

  /**
   * Overload that also sends the given extra HTTP headers with the request.
   */
  public void loadUrl(String url, Map<String, String> additionalHttpHeaders);

  public void loadData(String data, String mimeType, String encoding);

  public void loadDataWithBaseURL(String baseUrl, String data,
          String mimeType, String encoding, String historyUrl);

  public void saveWebArchive(String filename);

  /**
   * This form delivers a String result through the ValueCallback instead of returning it.
   */
  public void saveWebArchive(String filename, boolean autoname, ValueCallback<String> callback);

  /**
   * saveState writes into the given Bundle and restoreState reads from one; both return a
   * WebBackForwardList.
   */
  public WebBackForwardList saveState(Bundle outState);

  public boolean canZoomIn();

  public boolean canZoomOut();

  public boolean zoomIn();

  public boolean zoomOut();

  public void zoomBy(float zoomFactor);

  public void documentHasImages(Message response);

  public void setWebViewClient(WebViewClient client);  

  public void setWebChromeClient(WebChromeClient client);

  public void setHorizontalScrollbarOverlay(boolean overlay);

  public void setVerticalScrollbarOverlay(boolean overlay);

  public void computeScroll();

  public void flingScroll(int vx, int vy);

  public void scrollTo(int x, int y);

  public void scrollBy(int x, int y);

  public int computeHorizontalScrollRange();

  public int computeHorizontalScrollOffset();

  public int computeHorizontalScrollExtent();

  public int computeVerticalScrollRange();

  public int computeVerticalScrollOffset();

  public int computeVerticalScrollExtent();

  /**
   * A bridge object is registered and later removed by the same name string.
   */
  public void addJavascriptInterface(Object object, String name);

  public void removeJavascriptInterface(String name);

  public void onOverScrolled(int scrollX, int scrollY,
      boolean clampedX, boolean clampedY);

  public boolean overScrollBy(int deltaX, int deltaY,
          int scrollX, int scrollY,
          int scrollRangeX, int scrollRangeY,
          int maxOverScrollX, int maxOverScrollY,
          boolean isTouchEvent);

  public void setOnScrollChangeListener(OnScrollChangeListener listener);

  /**
   * The default returns a zero-length array, not null, so callers can loop over the result without
   * a null check.
   */
  default public WebMessagePort[] createWebMessageChannel() {
    return new WebMessagePort[0];
  }

  /**
   * The default does nothing, so the message is dropped unless an implementation overrides it.
   */
  default public void postWebMessage(WebMessage message, Uri targetOrigin) {}

  public void setPictureListener(WebView.PictureListener listener);

  public void freeMemory();

  public float getScale();

  public void setInitialScale(int scaleInPercent);

  public void clearFormData();

  public void setMapTrackballToArrowKeys(boolean flag);

  public WebSettings getSettings();

  public void clearHistory();

  public void clearCache(boolean includeDiskFiles);

  public void clearView();

  public Picture capturePicture();

  public PrintDocumentAdapter createPrintDocumentAdapter();

  public PrintDocumentAdapter createPrintDocumentAdapter(String documentName);

  public void setDownloadListener(DownloadListener listener);

  public void setTouchEventDelegate(TouchEventDelegate touchEventDelegate);

  /**
   * The default ignores the value; with the default getForceDark it still reads back 1, so both
   * must be overridden for a setting to stick.
   */
  default public void setForceDark(int forceDark) {}

  default public int getForceDark() {
    return 1;
  }

  /**
   * Same pattern as force dark: the value is ignored and getForceDarkStrategy keeps returning 2
   * unless both are overridden.
   */
  default public void setForceDarkStrategy(int darkStrategy) {}

  default public int getForceDarkStrategy() {
    return 2;
  }

  public void setBackgroundColor(int color);

  /**
   * Sets both renderer priority values in one call; each is read back through its own getter
   * below.
   */
  public void setRendererPriorityPolicy(
      int rendererRequestedPriority, boolean waivedWhenNotVisible);

  public int getRendererRequestedPriority();

  public boolean getRendererPriorityWaivedWhenNotVisible();

  /**
   * Returns an int at once and delivers the outcome through CacheImageCallback, which carries an
   * identifier, success flag, URL and bitmap.
   */
  public int getCacheImage(String url, CacheImageCallback callback);

  public Picture captureViewportPicture();

  public WebViewClient getWebViewClient();

  public WebChromeClient getWebChromeClient();

  public int getWebScrollX();

  public int getWebScrollY();

  public void clearSslPreferences();

  /**
   * The long requestId is chosen by the caller and passed along with the callback.
   */
  public void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback);

  public void captureWholePicture(WebView.CapturePictureCallback callback);

  public SslCertificate getCertificate();

  public void setCertificate(SslCertificate certificate);

  public void savePassword(String host, String username, String password);

  public void setHttpAuthUsernamePassword(String host, String realm,
          String username, String password);

  public String[] getHttpAuthUsernamePassword(String host, String realm);

  public void setNetworkAvailable(boolean networkUp);

  /**
   * findAll returns an int while findAllAsync returns nothing; findNext steps through matches in
   * the direction given by its flag.
   */
  public int findAll(String find);

  public void findAllAsync(String find);

  public void findNext(boolean forward);

  public boolean showFindDialog(String text, boolean showIme);

  public void clearMatches();

  public WebBackForwardList copyBackForwardList();

  public void evaluateJavascript(String script, ValueCallback<String> resultCallback);

  public WebView.HitTestResult getHitTestResult();

  public WebBackForwardList restoreState(Bundle inState);

  public void setOnLongClickListener(View.OnLongClickListener listener);

  /**
   * Returns a Flag, the interface ConstantFalseCheck and DelegatingCheck also implement.
   */
  public Flag getMecoSettings();

  public WebViewType getWebViewType();
}
