/*
 * Turns each call on the garnolix provider interface into a call on one platform view made per
 * wrapper, and turns platform callbacks back into garnolix ones. wrap builds the wrapper, which
 * serves as both ProviderHolder and WebViewProvider2, around a SysWebViewImpl created from the
 * garnolix view's context. Client and listener setters keep the garnolix object for their getters
 * and install a fresh platform adapter, which hands the garnolix view to each callback that
 * carries a web view. Touch and scroll entry points consult an optional TouchEventDelegate first,
 * while the super_ methods bypass it. Features the system view lacks, such as web messages,
 * whole-page capture and cached images, answer with empty or fixed results.
 */
package garnolix.provider.impl.system;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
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
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;

import com.android.meco.common.WebViewType;
import com.android.config.Flag;
import com.android.common.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import meco.logger.MLog;
import meco.webkit.WebMessage;
import meco.webkit.WebMessagePort;

import garnolix.provider.CacheImageCallback;
import garnolix.provider.ProviderHolder;
import garnolix.provider.WebViewProvider2;
import garnolix.provider.impl.SysWebViewImpl;
import garnolix.runtime.check.ConstantFalseCheck;
import garnolix.webkit.JsResult;
import garnolix.webkit.TouchEventDelegate;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebResourceError;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;
import garnolix.webkit.extension.OnScrollChangeListener;

/**
 * Backs a garnolix WebView with the platform android.webkit.WebView through SysWebViewImpl. Calls are
 * forwarded, platform callback types are adapted to garnolix ones, and APIs missing on the running
 * SDK level fall back to logged no-ops or fixed default values.
 */
public class SysWebViewWrapper implements WebViewProvider2, ProviderHolder {

  /**
   * Log tag shared by every SDK-level fallback warning and every reflection failure in this class,
   * including those raised inside the anonymous adapters.
   */
  private static final String TAG = "Meco.SysWebViewWrapper";

  /**
   * The garnolix view given to wrap. It is used only for its context in the constructor and as the
   * view argument handed to client and listener callbacks, in place of the platform view the
   * platform itself passes.
   */
  private final WebView webView;
  /**
   * The platform view that does the actual work. It is created once per wrapper, returned by
   * getView, and nearly every method forwards to it, so its lifetime ends with destroy.
   */
  private final SysWebViewImpl sysWebView;
  /**
   * The garnolix clients as last set, returned by the getters. The view itself holds platform
   * adapters around them.
   */
  private WebViewClient webViewClient;
  private WebChromeClient webChromeClient;
  /**
   * When non-null, this takes over computeScroll, dispatchTouchEvent, onInterceptTouchEvent,
   * onTouchEvent, onOverScrolled, overScrollBy and, if no scroll listener is set, onScrollChanged.
   * Each of those hands it sysWebView as the view to act on. It is changed only by
   * setTouchEventDelegate.
   */
  private TouchEventDelegate touchEventDelegate;
  /**
   * Consulted before touchEventDelegate in onScrollChanged, so a set listener decides which branch
   * runs there. It is changed only by setOnScrollChangeListener.
   */
  private OnScrollChangeListener scrollChangeListener;

  /**
   * Private, so instances come only from wrap. The platform view is built here from the garnolix
   * view's context, so it exists as soon as the wrapper does and no later setup call is needed
   * before forwarding.
   */
  private SysWebViewWrapper(WebView webView) {
    this.webView = webView;
    this.sysWebView = new SysWebViewImpl(webView.getContext());
  }

  /**
   * Returned as a ProviderHolder, but getWebViewProvider hands back this same instance, so holder
   * and provider are one object. Each call creates another platform view, so wrapping one garnolix
   * view twice gives two independent platform views.
   */
  public static ProviderHolder wrap(WebView webView) {
    return new SysWebViewWrapper(webView);
  }

  /**
   * Adapts the platform error to the garnolix type. Below API 23 the platform accessors are not
   * called, and the error reports an empty description and error code 0.
   */
  private WebResourceError wrapResourceError(android.webkit.WebResourceError webResourceError) {
    // The adapter keeps a reference to the platform error and reads from it on every call rather
    // than copying values when it is built.
    return new WebResourceError() {
      @Override
      public CharSequence getDescription() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          return webResourceError.getDescription();
        }
        MLog.w(TAG, "getDescription: do not support under M");
        return "";
      }

      @Override
      public int getErrorCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          return webResourceError.getErrorCode();
        }
        MLog.w(TAG, "getErrorCode: do not support under M");
        return 0;
      }
    };
  }

  /**
   * Adapts a platform JsResult to the garnolix type. The base is constructed with null, and cancel
   * and confirm forward straight to the platform result, so the dialog completes through it.
   * getResult reads the platform value reflectively and reports false if that fails.
   */
  private JsResult wrapJsResult(android.webkit.JsResult result) {
    return new JsResult(null) {
      @Override
      public void cancel() {
        result.cancel();
      }

      @Override
      public void confirm() {
        result.confirm();
      }

      @Override
      public boolean getResult() {
        // The platform value is read by reflection; false is reported if that fails.
        try {
          return ReflectionUtil.invokeBoolean(result, JsPromptResult.class, "getResult", null, null);
        } catch (NoSuchMethodException e) {
          MLog.e(TAG, "getResult: ", e);
        } catch (InvocationTargetException e) {
          MLog.e(TAG, "getResult: ", e);
        } catch (IllegalAccessException e) {
          MLog.e(TAG, "getResult: ", e);
        }
        return false;
      }
    };
  }

  /**
   * Adapts a platform JsPromptResult to the garnolix type. cancel and both confirm variants forward
   * directly. getResult and the string result are read reflectively.
   */
  private garnolix.webkit.JsPromptResult wrapJsPromptResult(JsPromptResult result) {
    return new garnolix.webkit.JsPromptResult(null) {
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
        // Passes the text the user entered on to the platform prompt; the plain confirm above
        // completes the prompt without a value.
        result.confirm(value);
      }

      @Override
      public boolean getResult() {
        // The platform value is read by reflection; false is reported if that fails.
        try {
          return ReflectionUtil.invokeBoolean(result, JsPromptResult.class, "getResult", null, null);
        } catch (NoSuchMethodException e) {
          MLog.e(TAG, "getResult: ", e);
        } catch (InvocationTargetException e) {
          MLog.e(TAG, "getResult: ", e);
        } catch (IllegalAccessException e) {
          MLog.e(TAG, "getResult: ", e);
        }
        return false;
      }

      // Null comes back both when reflection fails and when the platform value is itself null, so
      // a null result cannot tell the two apart.
      @Override
      public String getStringResult() {
        try {
          return (String) ReflectionUtil.invokeForResult(
              result, JsPromptResult.class, "getStringResult", null, null);
        } catch (NoSuchMethodException e) {
          MLog.e(TAG, "getStringResult: ", e);
        } catch (InvocationTargetException e) {
          MLog.e(TAG, "getStringResult: ", e);
        } catch (IllegalAccessException e) {
          MLog.e(TAG, "getStringResult: ", e);
        }
        return null;
      }

    };
  }

  /**
   * The unchecked cast is only checked at the caller's assignment: T must be a type SysWebViewImpl
   * is assignable to, such as View, or the caller gets a ClassCastException there.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends View> T getView() {
    return (T) sysWebView;
  }

  @Override
  public void addJavascriptInterface(Object object, String name) {
    sysWebView.addJavascriptInterface(object, name);
  }

  /**
   * Holder and provider are the same object, so this returns itself and no separate provider is
   * ever built.
   */
  @Override
  public WebViewProvider2 getWebViewProvider() {
    return this;
  }

  @Override
  public boolean canGoBack() {
    return sysWebView.canGoBack();
  }

  @Override
  public boolean canGoBackOrForward(int steps) {
    return sysWebView.canGoBackOrForward(steps);
  }

  @Override
  public boolean canGoForward() {
    return sysWebView.canGoForward();
  }

  @Override
  public boolean canZoomIn() {
    return sysWebView.canZoomIn();
  }

  @Override
  public boolean canZoomOut() {
    return sysWebView.canZoomOut();
  }

  @Override
  public Picture capturePicture() {
    return sysWebView.capturePicture();
  }

  /**
   * The system view offers no separate viewport capture, so this returns exactly what
   * capturePicture returns.
   */
  @Override
  public Picture captureViewportPicture() {
    return capturePicture();
  }

  /**
   * The callback is answered at once, on the calling thread, with a null picture, so callers must
   * handle a null result. With a null callback nothing happens at all.
   */
  @Override
  public void captureWholePicture(WebView.CapturePictureCallback callback) {
    // Whole-page capture is not available on the system kernel.
    if (callback != null) {
      callback.endCapture(null);
    }
  }

  @Override
  public void clearCache(boolean includeDiskFiles) {
    sysWebView.clearCache(includeDiskFiles);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void clearFormData() {
    sysWebView.clearFormData();
  }

  @Override
  public void clearHistory() {
    sysWebView.clearHistory();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void clearMatches() {
    sysWebView.clearMatches();
  }

  @Override
  public void clearSslPreferences() {
    sysWebView.clearSslPreferences();
  }

  @Override
  public void clearView() {
    sysWebView.clearView();
  }

  @Override
  public int computeHorizontalScrollExtent() {
    return sysWebView.computeHorizontalScrollExtent();
  }

  @Override
  public int computeHorizontalScrollOffset() {
    return sysWebView.computeHorizontalScrollOffset();
  }

  @Override
  public int computeHorizontalScrollRange() {
    return sysWebView.computeHorizontalScrollRange();
  }

  /**
   * With a delegate set, the platform computeScroll is not called from here; the delegate receives
   * sysWebView and decides what scrolling work runs.
   */
  @Override
  public void computeScroll() {
    if (touchEventDelegate != null) {
      touchEventDelegate.computeScroll(sysWebView);
    } else {
      sysWebView.computeScroll();
    }
  }

  @Override
  public int computeVerticalScrollExtent() {
    return sysWebView.computeVerticalScrollExtent();
  }

  @Override
  public int computeVerticalScrollOffset() {
    return sysWebView.computeVerticalScrollOffset();
  }

  @Override
  public int computeVerticalScrollRange() {
    return sysWebView.computeVerticalScrollRange();
  }

  @Override
  public WebBackForwardList copyBackForwardList() {
    return sysWebView.copyBackForwardList();
  }

  /**
   * Below KITKAT this returns null, so callers must check before printing. The named overload
   * below needs LOLLIPOP, so on KITKAT only this overload yields an adapter.
   */
  @Override
  public PrintDocumentAdapter createPrintDocumentAdapter() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return sysWebView.createPrintDocumentAdapter();
    }
    MLog.w(TAG, "createPrintDocumentAdapter: do not support under KITKAT");
    return null;
  }

  @Override
  public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return sysWebView.createPrintDocumentAdapter(documentName);
    }
    MLog.w(TAG, "createPrintDocumentAdapter: do not support under LOLLIPOP");
    return null;
  }

  /**
   * Web message channels are not offered here. An empty array, never null, is returned, so
   * iterating over the result simply does nothing.
   */
  @Override
  public WebMessagePort[] createWebMessageChannel() {
    MLog.w(TAG, "createWebMessageChannel: do not support system kernel");
    return new WebMessagePort[0];
  }

  @Override
  public void destroy() {
    sysWebView.destroy();
  }

  /**
   * The delegate's return value is reported unchanged and the platform dispatch is then skipped,
   * so a delegate wanting default handling must trigger it itself, for instance through
   * super_dispatchTouchEvent, which never consults the delegate.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (touchEventDelegate != null) {
      return touchEventDelegate.dispatchTouchEvent(event, sysWebView);
    } else {
      return sysWebView.dispatchTouchEvent(event);
    }
  }

  @Override
  public void documentHasImages(Message response) {
    sysWebView.documentHasImages(response);
  }

  /**
   * Below KITKAT the script is not run and resultCallback is never invoked, so a caller waiting on
   * that callback gets no answer at all.
   */
  @Override
  public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      sysWebView.evaluateJavascript(script, resultCallback);
    } else {
      MLog.w(TAG, "evaluateJavascript: do not support under KITKAT");
    }
  }

  @Override
  public int findAll(String find) {
    return sysWebView.findAll(find);
  }

  /**
   * Below JELLY_BEAN no search runs, so a listener set through setFindListener receives no
   * results; the synchronous findAll above is forwarded without any SDK check.
   */
  @Override
  public void findAllAsync(String find) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      sysWebView.findAllAsync(find);
    } else {
      MLog.w(TAG, "findAllAsync: do not support under JELLY_BEAN");
    }
  }

  @Override
  public void findNext(boolean forward) {
    sysWebView.findNext(forward);
  }

  @Override
  public void flingScroll(int vx, int vy) {
    sysWebView.flingScroll(vx, vy);
  }

  @Override
  public void freeMemory() {
    sysWebView.freeMemory();
  }

  /**
   * No cached image comes from the system view. The callback is invoked synchronously with -1,
   * false, the given src and a null image, and -1 is also returned. The callback must not be null,
   * since it is invoked without a check.
   */
  @Override
  public int getCacheImage(String src, CacheImageCallback callback) {
    callback.onCacheImageLoaded(-1, false, src, null);
    return -1;
  }

  @Override
  public SslCertificate getCertificate() {
    return sysWebView.getCertificate();
  }

  @Override
  public int getContentHeight() {
    return sysWebView.getContentHeight();
  }

  /**
   * getContentWidth is looked up by reflection on android.webkit.WebView and invoked on
   * sysWebView. Any exception, or a result that is not an Integer, gives 0, so a 0 here can mean
   * either an empty page or a failed lookup.
   */
  @Override
  public int getContentWidth() {
    try {
      Class<?> clazz = Class.forName("android.webkit.WebView");
      Object result = ReflectionUtil.invokeMethod(sysWebView, clazz, "getContentWidth", null, null);
      if (result instanceof Integer) {
        return (Integer) result;
      }
    } catch (Exception e) {
      MLog.e(TAG, "getContentWidth", e);
    }
    return 0;
  }

  @Override
  public Bitmap getFavicon() {
    return sysWebView.getFavicon();
  }

  /**
   * Reads the platform settings directly rather than through this wrapper's getSettings. Below Q
   * it returns 0 without logging, unlike most fallbacks in this class.
   */
  @Override
  public int getForceDark() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return sysWebView.getSettings().getForceDark();
    }
    return 0;
  }

  /**
   * Type and extra are copied into a new garnolix object on every call; the copy does not follow
   * later changes on the platform side.
   */
  @Override
  public WebView.HitTestResult getHitTestResult() {
    android.webkit.WebView.HitTestResult sysResult = sysWebView.getHitTestResult();
    WebView.HitTestResult result = new WebView.HitTestResult();
    result.setExtra(sysResult.getExtra());
    result.setType(sysResult.getType());
    return result;
  }

  @Override
  public String[] getHttpAuthUsernamePassword(String host, String realm) {
    return sysWebView.getHttpAuthUsernamePassword(host, realm);
  }

  /**
   * A new ConstantFalseCheck is built on every call, so two results are never the same instance
   * and should not be compared by identity.
   */
  @Override
  public Flag getMecoSettings() {
    return new ConstantFalseCheck();
  }

  @Override
  public String getOriginalUrl() {
    return sysWebView.getOriginalUrl();
  }

  @Override
  public int getProgress() {
    return sysWebView.getProgress();
  }

  /**
   * Below O this logs and reports false, the same answer as a view that has not waived priority.
   */
  @Override
  public boolean getRendererPriorityWaivedWhenNotVisible() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return sysWebView.getRendererPriorityWaivedWhenNotVisible();
    }
    MLog.w(TAG, "getRendererPriorityWaivedWhenNotVisible: do not support under O");
    return false;
  }

  /**
   * Below O this logs and reports -1, a value the caller must treat as no priority information.
   */
  @Override
  public int getRendererRequestedPriority() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return sysWebView.getRendererRequestedPriority();
    }
    MLog.w(TAG, "getRendererPriorityPolicy: do not support under O");
    return -1;
  }

  @Override
  public float getScale() {
    return sysWebView.getScale();
  }

  /**
   * Each call builds a new adapter around the platform settings read at that moment. The adapter
   * holds no state of its own: every getter and setter goes straight to the platform object, so
   * adapters from repeated calls see each other's changes.
   */
  @Override
  public WebSettings getSettings() {
    final android.webkit.WebSettings settings = sysWebView.getSettings();
    return new WebSettings() {
      @Override
      public boolean enableSmoothTransition() {
        return settings.enableSmoothTransition();
      }

      @Override
      public boolean getAllowContentAccess() {
        return settings.getAllowContentAccess();
      }

      @Override
      public boolean getAllowFileAccess() {
        return settings.getAllowFileAccess();
      }

      // From here on, getters for settings the running SDK lacks log and return a fixed value such
      // as false or 0, and the matching setters log and drop the value. Nothing is stored to be
      // applied later.
      @Override
      public boolean getAllowFileAccessFromFileURLs() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          MLog.w(TAG, "getAllowFileAccessFromFileURLs: do not support under JELLY_BEAN");
          return false;
        }
        return settings.getAllowFileAccessFromFileURLs();
      }

      @Override
      public boolean getAllowUniversalAccessFromFileURLs() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          MLog.w(TAG, "getAllowUniversalAccessFromFileURLs: do not support under JELLY_BEAN");
          return false;
        }
        return settings.getAllowUniversalAccessFromFileURLs();
      }

      @Override
      public boolean getBlockNetworkImage() {
        return settings.getBlockNetworkImage();
      }

      @Override
      public boolean getBlockNetworkLoads() {
        return settings.getBlockNetworkLoads();
      }

      @Override
      public boolean getBuiltInZoomControls() {
        return settings.getBuiltInZoomControls();
      }

      @Override
      public int getCacheMode() {
        return settings.getCacheMode();
      }

      @Override
      public String getCursiveFontFamily() {
        return settings.getCursiveFontFamily();
      }

      @Override
      public boolean getDatabaseEnabled() {
        return settings.getDatabaseEnabled();
      }

      @Override
      public String getDatabasePath() {
        return settings.getDatabasePath();
      }

      @Override
      public int getDefaultFixedFontSize() {
        return settings.getDefaultFixedFontSize();
      }

      @Override
      public int getDefaultFontSize() {
        return settings.getDefaultFontSize();
      }

      @Override
      public String getDefaultTextEncodingName() {
        return settings.getDefaultTextEncodingName();
      }

      @Override
      public ZoomDensity getDefaultZoom() {
        // Enum values are mapped by ordinal, so the garnolix and platform enums must declare their
        // constants in the same order. An extra platform constant throws
        // ArrayIndexOutOfBoundsException here, and a reordering silently maps to the wrong value.
        return ZoomDensity.values()[settings.getDefaultZoom().ordinal()];
      }

      // Below N this reports 0 whatever a caller passed to setDisabledActionModeMenuItems, since
      // that setter drops its value on those levels.
      @Override
      public int getDisabledActionModeMenuItems() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
          MLog.w(TAG, "getDisabledActionModeMenuItems: do not support under N");
          return 0;
        }
        return settings.getDisabledActionModeMenuItems();
      }

      @Override
      public boolean getDisplayZoomControls() {
        return settings.getDisplayZoomControls();
      }

      @Override
      public boolean getDomStorageEnabled() {
        return settings.getDomStorageEnabled();
      }

      @Override
      public String getFantasyFontFamily() {
        return settings.getFantasyFontFamily();
      }

      @Override
      public String getFixedFontFamily() {
        return settings.getFixedFontFamily();
      }

      @Override
      public boolean getJavaScriptCanOpenWindowsAutomatically() {
        return settings.getJavaScriptCanOpenWindowsAutomatically();
      }

      @Override
      public boolean getJavaScriptEnabled() {
        return settings.getJavaScriptEnabled();
      }

      // Same ordinal mapping as for zoom density: a platform value whose ordinal is 2 comes back
      // as the third constant declared in the garnolix LayoutAlgorithm enum.
      @Override
      public LayoutAlgorithm getLayoutAlgorithm() {
        return LayoutAlgorithm.values()[settings.getLayoutAlgorithm().ordinal()];
      }

      @Override
      public boolean getLightTouchEnabled() {
        return settings.getLightTouchEnabled();
      }

      @Override
      public boolean getLoadWithOverviewMode() {
        return settings.getLoadWithOverviewMode();
      }

      @Override
      public boolean getLoadsImagesAutomatically() {
        return settings.getLoadsImagesAutomatically();
      }

      @Override
      public boolean getMediaPlaybackRequiresUserGesture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
          MLog.w(TAG, "getMediaPlaybackRequiresUserGesture: do not support under JELLY_BEAN_MR1");
          return false;
        }
        return settings.getMediaPlaybackRequiresUserGesture();
      }

      @Override
      public int getMinimumFontSize() {
        return settings.getMinimumFontSize();
      }

      @Override
      public int getMinimumLogicalFontSize() {
        return settings.getMinimumLogicalFontSize();
      }

      // Below LOLLIPOP this reports 0 whatever mode was requested, since setMixedContentMode drops
      // its value on those levels.
      @Override
      public int getMixedContentMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          MLog.w(TAG, "getMixedContentMode: do not support under LOLLIPOP");
          return 0;
        }
        return settings.getMixedContentMode();
      }

      // Below M this reports false, matching setOffscreenPreRaster, which drops its value on those
      // levels.
      @Override
      public boolean getOffscreenPreRaster() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          MLog.w(TAG, "getOffscreenPreRaster: do not support under M");
          return false;
        }
        return settings.getOffscreenPreRaster();
      }

      // Platform PluginState is mapped by ordinal as well; for example platform ordinal 1 becomes
      // the second garnolix constant.
      @Override
      public PluginState getPluginState() {
        return PluginState.values()[settings.getPluginState().ordinal()];
      }

      // Below O this reports false, consistent with setSafeBrowsingEnabled dropping its value on
      // those levels.
      @Override
      public boolean getSafeBrowsingEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          MLog.w(TAG, "getSafeBrowsingEnabled: do not support under O");
          return false;
        }
        return settings.getSafeBrowsingEnabled();
      }

      @Override
      public String getSansSerifFontFamily() {
        return settings.getSansSerifFontFamily();
      }

      @Override
      public boolean getSaveFormData() {
        return settings.getSaveFormData();
      }

      @SuppressWarnings("deprecation")
      @Override
      public boolean getSavePassword() {
        return settings.getSavePassword();
      }

      @Override
      public String getSerifFontFamily() {
        return settings.getSerifFontFamily();
      }

      @Override
      public String getStandardFontFamily() {
        return settings.getStandardFontFamily();
      }

      @Override
      public int getTextZoom() {
        return settings.getTextZoom();
      }

      @Override
      public boolean getUseWideViewPort() {
        return settings.getUseWideViewPort();
      }

      @Override
      public String getUserAgentString() {
        return settings.getUserAgentString();
      }

      @Override
      public void setAllowContentAccess(boolean allow) {
        settings.setAllowContentAccess(allow);
      }

      @Override
      public void setAllowFileAccess(boolean allow) {
        settings.setAllowFileAccess(allow);
      }

      @Override
      public void setAllowFileAccessFromFileURLs(boolean flag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          MLog.w(TAG, "setAllowFileAccessFromFileURLs: do not support under JELLY_BEAN");
          return;
        }
        settings.setAllowFileAccessFromFileURLs(flag);
      }

      @Override
      public void setAllowUniversalAccessFromFileURLs(boolean flag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          MLog.w(TAG, "setAllowUniversalAccessFromFileURLs: do not support under JELLY_BEAN");
          return;
        }
        settings.setAllowUniversalAccessFromFileURLs(flag);
      }

      // This guard runs the other way from the rest: the call is skipped on TIRAMISU and newer,
      // without logging, and forwarded only below it. setAppCacheMaxSize and setAppCachePath below
      // follow the same rule.
      @SuppressWarnings("deprecation")
      @Override
      public void setAppCacheEnabled(boolean flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          return;
        }
        settings.setAppCacheEnabled(flag);
      }

      @SuppressWarnings("deprecation")
      @Override
      public void setAppCacheMaxSize(long appCacheMaxSize) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          return;
        }
        settings.setAppCacheMaxSize(appCacheMaxSize);
      }

      @SuppressWarnings("deprecation")
      @Override
      public void setAppCachePath(String appCachePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          return;
        }
        settings.setAppCachePath(appCachePath);
      }

      @Override
      public void setBlockNetworkImage(boolean flag) {
        settings.setBlockNetworkImage(flag);
      }

      @Override
      public void setBlockNetworkLoads(boolean flag) {
        settings.setBlockNetworkLoads(flag);
      }

      @Override
      public void setBuiltInZoomControls(boolean enabled) {
        settings.setBuiltInZoomControls(enabled);
      }

      @Override
      public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
      }

      @Override
      public void setCursiveFontFamily(String font) {
        settings.setCursiveFontFamily(font);
      }

      @Override
      public void setDatabaseEnabled(boolean flag) {
        settings.setDatabaseEnabled(flag);
      }

      @Override
      public void setDatabasePath(String databasePath) {
        settings.setDatabasePath(databasePath);
      }

      @Override
      public void setDefaultFixedFontSize(int size) {
        settings.setDefaultFixedFontSize(size);
      }

      @Override
      public void setDefaultFontSize(int size) {
        settings.setDefaultFontSize(size);
      }

      @Override
      public void setDefaultTextEncodingName(String encoding) {
        settings.setDefaultTextEncodingName(encoding);
      }

      @SuppressWarnings("deprecation")
      @Override
      public void setDefaultZoom(ZoomDensity zoom) {
        // Ordinal mapping in the other direction. The platform enum must contain at least as many
        // constants as the garnolix one.
        settings.setDefaultZoom(android.webkit.WebSettings.ZoomDensity.values()[zoom.ordinal()]);
      }

      @Override
      public void setDisabledActionModeMenuItems(int menuItems) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
          MLog.w(TAG, "setDisabledActionModeMenuItems: do not support under N");
          return;
        }
        settings.setDisabledActionModeMenuItems(menuItems);
      }

      @Override
      public void setDisplayZoomControls(boolean enabled) {
        settings.setDisplayZoomControls(enabled);
      }

      @Override
      public void setDomStorageEnabled(boolean flag) {
        settings.setDomStorageEnabled(flag);
      }

      @Override
      public void setEnableSmoothTransition(boolean enable) {
        settings.setEnableSmoothTransition(enable);
      }

      @Override
      public void setFantasyFontFamily(String font) {
        settings.setFantasyFontFamily(font);
      }

      @Override
      public void setFixedFontFamily(String font) {
        settings.setFixedFontFamily(font);
      }

      @Override
      public void setGeolocationDatabasePath(String databasePath) {
        settings.setGeolocationDatabasePath(databasePath);
      }

      @Override
      public void setGeolocationEnabled(boolean enabled) {
        settings.setGeolocationEnabled(enabled);
      }

      @Override
      public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
        settings.setJavaScriptCanOpenWindowsAutomatically(flag);
      }

      @Override
      public void setJavaScriptEnabled(boolean flag) {
        settings.setJavaScriptEnabled(flag);
      }

      // Garnolix to platform by ordinal: the garnolix constant declared first selects the
      // platform's first constant. A null argument throws NullPointerException at the ordinal
      // call.
      @Override
      public void setLayoutAlgorithm(LayoutAlgorithm l) {
        settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.values()[l.ordinal()]);
      }

      @Override
      public void setLightTouchEnabled(boolean enabled) {
        settings.setLightTouchEnabled(enabled);
      }

      @Override
      public void setLoadWithOverviewMode(boolean overview) {
        settings.setLoadWithOverviewMode(overview);
      }

      @Override
      public void setLoadsImagesAutomatically(boolean flag) {
        settings.setLoadsImagesAutomatically(flag);
      }

      @Override
      public void setMediaPlaybackRequiresUserGesture(boolean require) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
          MLog.w(TAG, "setMediaPlaybackRequiresUserGesture: do not support under JELLY_BEAN_MR1");
          return;
        }
        settings.setMediaPlaybackRequiresUserGesture(require);
      }

      @Override
      public void setMinimumFontSize(int size) {
        settings.setMinimumFontSize(size);
      }

      @Override
      public void setMinimumLogicalFontSize(int size) {
        settings.setMinimumLogicalFontSize(size);
      }

      @Override
      public void setMixedContentMode(int mode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          MLog.w(TAG, "setMixedContentMode: do not support under LOLLIPOP");
          return;
        }
        settings.setMixedContentMode(mode);
      }

      @Override
      public void setNeedInitialFocus(boolean flag) {
        settings.setNeedInitialFocus(flag);
      }

      @Override
      public void setOffscreenPreRaster(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          MLog.w(TAG, "setOffscreenPreRaster: do not support under M");
          return;
        }
        settings.setOffscreenPreRaster(enabled);
      }

      // Indexes the platform PluginState constants by the garnolix ordinal; a null state throws
      // NullPointerException before anything reaches the platform.
      @Override
      public void setPluginState(PluginState state) {
        settings.setPluginState(android.webkit.WebSettings.PluginState.values()[state.ordinal()]);
      }

      // Same ordinal indexing for RenderPriority; a garnolix constant whose ordinal has no
      // platform counterpart throws ArrayIndexOutOfBoundsException here.
      @Override
      public void setRenderPriority(RenderPriority priority) {
        settings.setRenderPriority(android.webkit.WebSettings.RenderPriority.values()[priority.ordinal()]);
      }

      @Override
      public void setSafeBrowsingEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          MLog.w(TAG, "setSafeBrowsingEnabled: do not support under O");
          return;
        }
        settings.setSafeBrowsingEnabled(enabled);
      }

      @Override
      public void setSansSerifFontFamily(String font) {
        settings.setSansSerifFontFamily(font);
      }

      @Override
      public void setSaveFormData(boolean save) {
        settings.setSaveFormData(save);
      }

      @SuppressWarnings("deprecation")
      @Override
      public void setSavePassword(boolean save) {
        settings.setSavePassword(save);
      }

      @Override
      public void setSerifFontFamily(String font) {
        settings.setSerifFontFamily(font);
      }

      @Override
      public void setStandardFontFamily(String font) {
        settings.setStandardFontFamily(font);
      }

      @Override
      public void setSupportMultipleWindows(boolean support) {
        settings.setSupportMultipleWindows(support);
      }

      @Override
      public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
      }

      @Override
      public void setTextZoom(int textZoom) {
        settings.setTextZoom(textZoom);
      }

      @Override
      public void setUseWideViewPort(boolean use) {
        settings.setUseWideViewPort(use);
      }

      @Override
      public void setUserAgentString(String ua) {
        settings.setUserAgentString(ua);
      }

      @Override
      public boolean supportMultipleWindows() {
        return settings.supportMultipleWindows();
      }

      @Override
      public boolean supportZoom() {
        return settings.supportZoom();
      }

    };
  }

  @Override
  public String getTitle() {
    return sysWebView.getTitle();
  }

  @Override
  public String getUrl() {
    return sysWebView.getUrl();
  }

  /**
   * Returns the garnolix client as last passed to setWebChromeClient, not the installed platform
   * adapter, and null after a null client was set.
   */
  @Override
  public WebChromeClient getWebChromeClient() {
    return webChromeClient;
  }

  /**
   * The plain View scroll offset of the platform view; getWebScrollY below reads the vertical
   * offset the same way.
   */
  @Override
  public int getWebScrollX() {
    return sysWebView.getScrollX();
  }

  @Override
  public int getWebScrollY() {
    return sysWebView.getScrollY();
  }

  @Override
  public WebViewClient getWebViewClient() {
    return webViewClient;
  }

  /**
   * Below P this logs and returns null, so callers cannot rely on a looper and must null-check the
   * result.
   */
  @Override
  public Looper getWebViewLooper() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return sysWebView.getWebViewLooper();
    }
    MLog.w(TAG, "getWebViewLooper: do not support under P");
    return null;
  }

  /**
   * Always SYSTEM for this wrapper, whatever view or SDK level is in use.
   */
  @Override
  public WebViewType getWebViewType() {
    return WebViewType.SYSTEM;
  }

  @Override
  public void goBack() {
    sysWebView.goBack();
  }

  @Override
  public void goBackOrForward(int steps) {
    sysWebView.goBackOrForward(steps);
  }

  @Override
  public void goForward() {
    sysWebView.goForward();
  }

  @Override
  public void invokeZoomPicker() {
    sysWebView.invokeZoomPicker();
  }

  @Override
  public boolean isPrivateBrowsingEnabled() {
    return sysWebView.isPrivateBrowsingEnabled();
  }

  @Override
  public void loadData(String data, String mimeType, String encoding) {
    sysWebView.loadData(data, mimeType, encoding);
  }

  @Override
  public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    sysWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  @Override
  public void loadUrl(String url) {
    sysWebView.loadUrl(url);
  }

  @Override
  public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    sysWebView.loadUrl(url, additionalHttpHeaders);
  }

  @Override
  public void onChildViewAdded(View parent, View child) {
    sysWebView.onChildViewAdded(parent, child);
  }

  @Override
  public void onChildViewRemoved(View p, View child) {
    sysWebView.onChildViewRemoved(p, child);
  }

  @Override
  public void onGlobalFocusChanged(View oldFocus, View newFocus) {
    sysWebView.onGlobalFocusChanged(oldFocus, newFocus);
  }

  /**
   * With a delegate, its decision alone says whether the gesture is intercepted; the platform's
   * own interception is not consulted here.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (touchEventDelegate != null) {
      return touchEventDelegate.onInterceptTouchEvent(event, sysWebView);
    }
    return sysWebView.onInterceptTouchEvent(event);
  }

  @Override
  public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    if (touchEventDelegate != null) {
      touchEventDelegate.onOverScrolled(scrollX, scrollY, clampedX, clampedY, sysWebView);
    } else {
      sysWebView.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
  }

  @Override
  public void onPause() {
    sysWebView.onPause();
  }

  @Override
  public void onResume() {
    sysWebView.onResume();
  }

  /**
   * Three cases. With a scroll listener, the listener runs and then the platform handler also
   * runs. With only a delegate, the delegate runs and the platform handler is skipped. With
   * neither, only the platform handler runs. When both are set, the delegate is not called here.
   */
  @Override
  public void onScrollChanged(int l, int t, int oldl, int oldt) {
    if (scrollChangeListener != null) {
      scrollChangeListener.onScrollChange(sysWebView, l, t, oldl, oldt);
    } else if (touchEventDelegate != null) {
      touchEventDelegate.onScrollChanged(l, t, oldl, oldt, sysWebView);
      return;
    }
    sysWebView.onScrollChanged(l, t, oldl, oldt);
  }

  /**
   * As in dispatchTouchEvent, the delegate's boolean is returned unchanged and the platform
   * handler is skipped whenever a delegate is set.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (touchEventDelegate != null) {
      return touchEventDelegate.onTouchEvent(event, sysWebView);
    }
    return sysWebView.onTouchEvent(event);
  }

  /**
   * The delegate gets the nine arguments unchanged plus sysWebView, and its boolean is reported as
   * is; only without a delegate does the platform compute the over-scroll.
   */
  @Override
  public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                              int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                              int maxOverScrollY, boolean isTouchEvent) {
    if (touchEventDelegate != null) {
      return touchEventDelegate.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
          maxOverScrollX, maxOverScrollY, isTouchEvent, sysWebView);
    }
    return sysWebView.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
        maxOverScrollX, maxOverScrollY, isTouchEvent);
  }

  @Override
  public boolean overlayHorizontalScrollbar() {
    return sysWebView.overlayHorizontalScrollbar();
  }

  @Override
  public boolean overlayVerticalScrollbar() {
    return sysWebView.overlayVerticalScrollbar();
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean pageDown(boolean bottom) {
    return sysWebView.pageDown(bottom);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean pageUp(boolean top) {
    return sysWebView.pageUp(top);
  }

  @Override
  public void pauseTimers() {
    sysWebView.pauseTimers();
  }

  @Override
  public void postUrl(String url, byte[] postData) {
    sysWebView.postUrl(url, postData);
  }

  /**
   * The adapter checks callback for null at completion, so a null callback is accepted and
   * completion is ignored. Below M nothing is posted and the callback never fires. The platform's
   * requestId is passed back unchanged.
   */
  @Override
  public void postVisualStateCallback(final long requestId, final WebView.VisualStateCallback callback) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      sysWebView.postVisualStateCallback(requestId, new android.webkit.WebView.VisualStateCallback() {
        @Override
        public void onComplete(long requestId) {
          if (callback != null) {
            callback.onComplete(requestId);
          }
        }
      });
    } else {
      MLog.w(TAG, "postVisualStateCallback: do not support under M");
    }
  }

  /**
   * The message and target origin are dropped after logging; no port or page receives them.
   */
  @Override
  public void postWebMessage(WebMessage message, Uri targetOrigin) {
    MLog.w(TAG, "postWebMessage: do not support system kernel");
  }

  @Override
  public void reload() {
    sysWebView.reload();
  }

  @Override
  public void removeJavascriptInterface(String name) {
    sysWebView.removeJavascriptInterface(name);
  }

  @Override
  public void requestFocusNodeHref(Message hrefMsg) {
    sysWebView.requestFocusNodeHref(hrefMsg);
  }

  @Override
  public void requestImageRef(Message msg) {
    sysWebView.requestImageRef(msg);
  }

  @Override
  public WebBackForwardList restoreState(Bundle inState) {
    return sysWebView.restoreState(inState);
  }

  @Override
  public void resumeTimers() {
    sysWebView.resumeTimers();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void savePassword(String host, String username, String password) {
    sysWebView.savePassword(host, username, password);
  }

  @Override
  public WebBackForwardList saveState(Bundle outState) {
    return sysWebView.saveState(outState);
  }

  @Override
  public void saveWebArchive(String filename) {
    sysWebView.saveWebArchive(filename);
  }

  @Override
  public void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
    sysWebView.saveWebArchive(basename, autoname, callback);
  }

  @Override
  public void scrollBy(int x, int y) {
    sysWebView.scrollBy(x, y);
  }

  @Override
  public void scrollTo(int x, int y) {
    sysWebView.scrollTo(x, y);
  }

  @Override
  public void setBackgroundColor(int color) {
    sysWebView.setBackgroundColor(color);
  }

  @Override
  public void setCertificate(SslCertificate certificate) {
    sysWebView.setCertificate(certificate);
  }

  /**
   * Download, long-click and touch listeners are installed on the platform view directly, with no
   * garnolix adapter in between, so they receive platform types and the platform view.
   */
  @Override
  public void setDownloadListener(DownloadListener listener) {
    sysWebView.setDownloadListener(listener);
  }

  /**
   * Unlike setPictureListener, a null listener still installs an adapter, whose null check makes
   * it ignore results, rather than clearing the platform listener. Below JELLY_BEAN the call is a
   * logged no-op and any earlier listener stays in place.
   */
  @Override
  public void setFindListener(final WebView.FindListener listener) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      android.webkit.WebView.FindListener findListener =
          new android.webkit.WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
                                             boolean isDoneCounting) {
              if (listener != null) {
                listener.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
              }
            }
          };
      sysWebView.setFindListener(findListener);
    } else {
      MLog.w(TAG, "setFindListener: do not support under JELLY_BEAN");
    }
  }

  /**
   * Below Q the value is dropped without logging, so getForceDark then reports 0 whatever was set.
   */
  @Override
  public void setForceDark(int forceDark) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      sysWebView.getSettings().setForceDark(forceDark);
    }
  }

  @Override
  public void setHorizontalScrollbarOverlay(boolean overlay) {
    sysWebView.setHorizontalScrollbarOverlay(overlay);
  }

  @Override
  public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
    sysWebView.setHttpAuthUsernamePassword(host, realm, username, password);
  }

  @Override
  public void setInitialScale(int scaleInPercent) {
    sysWebView.setInitialScale(scaleInPercent);
  }

  @Override
  public void setMapTrackballToArrowKeys(boolean setMap) {
    sysWebView.setMapTrackballToArrowKeys(setMap);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setNetworkAvailable(boolean networkUp) {
    sysWebView.setNetworkAvailable(networkUp);
  }

  @Override
  public void setOnLongClickListener(View.OnLongClickListener l) {
    sysWebView.setOnLongClickListener(l);
  }

  /**
   * The listener is kept here, where onScrollChanged checks it first, and also handed to
   * sysWebView. Passing null clears the field, so onScrollChanged falls back to the delegate or
   * platform path.
   */
  @Override
  public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
    this.scrollChangeListener = onScrollChangeListener;
    sysWebView.setOnScrollChangeListener(onScrollChangeListener);
  }

  @Override
  public void setOnTouchListener(View.OnTouchListener l) {
    sysWebView.setOnTouchListener(l);
  }

  /**
   * The adapter reports the garnolix WebView instead of the platform view. A null listener clears
   * the view's listener. Each call replaces the previous adapter.
   */
  @Override
  public void setPictureListener(final WebView.PictureListener listener) {
    final android.webkit.WebView.PictureListener pictureListener =
        new android.webkit.WebView.PictureListener() {
          @SuppressWarnings("deprecation")
          @Override
          public void onNewPicture(android.webkit.WebView view, Picture picture) {
            // Only reachable when a non-null listener was given, because a null listener leaves no
            // adapter installed on the platform view.
            listener.onNewPicture(webView, picture);
          }
        };
    sysWebView.setPictureListener(listener == null ? null : pictureListener);
  }

  /**
   * Below O both values are dropped after logging, so the getters above report their fixed
   * defaults of -1 and false.
   */
  @Override
  public void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      sysWebView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible);
    } else {
      MLog.w(TAG, "setRendererPriorityPolicy: do not support under O");
    }
  }

  /**
   * Kept here for the touch and scroll methods and also passed to sysWebView. A null delegate
   * sends those methods back to the platform paths in this class.
   */
  @Override
  public void setTouchEventDelegate(TouchEventDelegate touchEventDelegate) {
    this.touchEventDelegate = touchEventDelegate;
    sysWebView.setTouchEventDelegate(touchEventDelegate);
  }

  @Override
  public void setVerticalScrollbarOverlay(boolean overlay) {
    sysWebView.setVerticalScrollbarOverlay(overlay);
  }

  /**
   * The garnolix client is stored for getWebChromeClient, and an android.webkit adapter that forwards
   * to it is installed on the view, or the view's client is cleared when it is null. Each call
   * replaces the previous adapter.
   */
  @Override
  public void setWebChromeClient(WebChromeClient client) {
    this.webChromeClient = client;
    // Adapter methods call client without a null check; that holds only because a null client is
    // never installed on the view. The adapter captures this call's client, so a later
    // setWebChromeClient builds a new adapter rather than changing this one.
    final android.webkit.WebChromeClient wrapClient = new android.webkit.WebChromeClient() {
      @Override
      public Bitmap getDefaultVideoPoster() {
        return client.getDefaultVideoPoster();
      }

      @Override
      public View getVideoLoadingProgressView() {
        return client.getVideoLoadingProgressView();
      }

      // The platform callback is handed over unwrapped, so the client answers the platform
      // directly with the visited URLs.
      @Override
      public void getVisitedHistory(ValueCallback<String[]> callback) {
        client.getVisitedHistory(callback);
      }

      @Override
      public void onCloseWindow(android.webkit.WebView window) {
        // Callbacks hand the client the garnolix WebView passed to wrap, not the platform view
        // argument, so client code receives the same WebView it wrapped.
        client.onCloseWindow(webView);
      }

      // Both console overloads forward unchanged; which of them runs is up to the platform, so a
      // client may need to handle both.
      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        client.onConsoleMessage(message, lineNumber, sourceID);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return client.onConsoleMessage(consoleMessage);
      }

      // The Message is passed through unchanged, and the client's boolean goes back to the
      // platform as its answer about creating the window.
      @Override
      public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog,
                                    boolean isUserGesture, Message resultMsg) {
        return client.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
      }

      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                          long estimatedDatabaseSize, long totalQuota,
                                          WebStorage.QuotaUpdater quotaUpdater) {
        client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize,
            totalQuota, quotaUpdater);
      }

      @Override
      public void onGeolocationPermissionsHidePrompt() {
        client.onGeolocationPermissionsHidePrompt();
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin,
                                                     GeolocationPermissions.Callback callback) {
        client.onGeolocationPermissionsShowPrompt(origin, callback);
      }

      @Override
      public void onHideCustomView() {
        client.onHideCustomView();
      }

      @Override
      public boolean onJsAlert(android.webkit.WebView view, String url, String message,
                               android.webkit.JsResult result) {
        // A fresh JsResult adapter is made for each dialog, and the client's boolean goes back to
        // the platform unchanged. The same wrapping serves the confirm and before-unload dialogs
        // below.
        return client.onJsAlert(webView, url, message, wrapJsResult(result));
      }

      @Override
      public boolean onJsBeforeUnload(android.webkit.WebView view, String url, String message,
                                      android.webkit.JsResult result) {
        return client.onJsBeforeUnload(webView, url, message, wrapJsResult(result));
      }

      @Override
      public boolean onJsConfirm(android.webkit.WebView view, String url, String message,
                                 android.webkit.JsResult result) {
        return client.onJsConfirm(webView, url, message, wrapJsResult(result));
      }

      @Override
      public boolean onJsPrompt(android.webkit.WebView view, String url, String message,
                                String defaultValue, JsPromptResult result) {
        // The prompt result is wrapped with wrapJsPromptResult, so the client's confirm(String)
        // delivers the entered text to the platform prompt.
        return client.onJsPrompt(webView, url, message, defaultValue, wrapJsPromptResult(result));
      }

      @Override
      public boolean onJsTimeout() {
        return client.onJsTimeout();
      }

      // The platform PermissionRequest is passed unwrapped, so grant and deny calls by the client
      // act on it directly.
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        client.onPermissionRequest(request);
      }

      @Override
      public void onPermissionRequestCanceled(PermissionRequest request) {
        client.onPermissionRequestCanceled(request);
      }

      @Override
      public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        client.onProgressChanged(webView, newProgress);
      }

      @Override
      public void onReceivedIcon(android.webkit.WebView view, Bitmap icon) {
        client.onReceivedIcon(webView, icon);
      }

      @Override
      public void onReceivedTitle(android.webkit.WebView view, String title) {
        client.onReceivedTitle(webView, title);
      }

      @Override
      public void onReceivedTouchIconUrl(android.webkit.WebView view, String url,
                                         boolean precomposed) {
        client.onReceivedTouchIconUrl(webView, url, precomposed);
      }

      @Override
      public void onRequestFocus(android.webkit.WebView view) {
        client.onRequestFocus(webView);
      }

      // Only the callback is wrapped: calling onCustomViewHidden on the garnolix callback calls
      // the platform one. The custom View is passed unchanged. The two-argument overload below
      // wraps the callback the same way.
      @Override
      public void onShowCustomView(View view, int requestedOrientation,
                                   final android.webkit.WebChromeClient.CustomViewCallback callback) {
        client.onShowCustomView(view, requestedOrientation, new WebChromeClient.CustomViewCallback() {
          @Override
          public void onCustomViewHidden() {
            callback.onCustomViewHidden();
          }
        });
      }

      @Override
      public void onShowCustomView(View view, final android.webkit.WebChromeClient.CustomViewCallback callback) {
        client.onShowCustomView(view, new WebChromeClient.CustomViewCallback() {
          @Override
          public void onCustomViewHidden() {
            callback.onCustomViewHidden();
          }
        });
      }

      @Override
      public boolean onShowFileChooser(android.webkit.WebView webView,
                                       ValueCallback<Uri[]> filePathCallback,
                                       final android.webkit.WebChromeClient.FileChooserParams params) {
        // The parameter named webView shadows the field, so the outer instance is named
        // explicitly. This hands the client the garnolix WebView, not the platform view.
        return client.onShowFileChooser(SysWebViewWrapper.this.webView, filePathCallback, new WebChromeClient.FileChooserParams() {
          // Below LOLLIPOP each accessor logs and returns a fixed default: a null intent, an empty
          // accept-type array, an empty hint and title, mode -1 and capture off.
          @Override
          public Intent createIntent() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              return params.createIntent();
            }
            MLog.w(TAG, "createIntent: do not support under LOLLIPOP");
            return null;
          }

          @Override
          public String[] getAcceptTypes() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              return params.getAcceptTypes();
            }
            MLog.w(TAG, "getAcceptTypes: do not support under LOLLIPOP");
            return new String[0];
          }

          @Override
          public String getFilenameHint() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              return params.getFilenameHint();
            }
            MLog.w(TAG, "getFilenameHint: do not support under LOLLIPOP");
            return "";
          }

          @Override
          public int getMode() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              return params.getMode();
            }
            MLog.w(TAG, "getMode: do not support under LOLLIPOP");
            return -1;
          }

          @Override
          public CharSequence getTitle() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              return params.getTitle();
            }
            MLog.w(TAG, "getTitle: do not support under LOLLIPOP");
            return "";
          }

          @Override
          public boolean isCaptureEnabled() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              return params.isCaptureEnabled();
            }
            MLog.w(TAG, "isCaptureEnabled: do not support under LOLLIPOP");
            return false;
          }
        });
      }
    };
    // The adapter is built even for a null client but installed only for a non-null one; a null
    // client clears the platform client, which keeps the adapter's unchecked client calls from
    // ever running.
    this.sysWebView.setWebChromeClient(client == null ? null : wrapClient);
  }

  /**
   * The same scheme as setWebChromeClient: the garnolix client is stored for the getter and wrapped
   * in a platform adapter installed on the view (none for a null client). Each call replaces the
   * earlier adapter.
   */
  @Override
  public void setWebViewClient(WebViewClient client) {
    this.webViewClient = client;
    // Each adapter captures the client of this call, and every callback that carries a web view
    // passes the garnolix webView field instead of the platform view argument.
    android.webkit.WebViewClient wrapClient = new android.webkit.WebViewClient() {
      @Override
      public void doUpdateVisitedHistory(android.webkit.WebView view, String url,
                                         boolean isReload) {
        client.doUpdateVisitedHistory(webView, url, isReload);
      }

      @Override
      public void onFormResubmission(android.webkit.WebView view, Message dontResend,
                                     Message resend) {
        client.onFormResubmission(webView, dontResend, resend);
      }

      @Override
      public void onLoadResource(android.webkit.WebView view, String url) {
        client.onLoadResource(webView, url);
      }

      @Override
      public void onPageCommitVisible(android.webkit.WebView view, String url) {
        client.onPageCommitVisible(webView, url);
      }

      @Override
      public void onPageFinished(android.webkit.WebView view, String url) {
        client.onPageFinished(webView, url);
      }

      @Override
      public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        client.onPageStarted(webView, url, favicon);
      }

      @Override
      public void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request) {
        client.onReceivedClientCertRequest(webView, request);
      }

      // The older overload forwards the raw error code and strings with no wrapping.
      @Override
      public void onReceivedError(android.webkit.WebView view, int errorCode,
                                  String description, String failingUrl) {
        client.onReceivedError(webView, errorCode, description, failingUrl);
      }

      // The newer overload wraps the platform error through wrapResourceError, building a fresh
      // adapter per error; the request is passed unchanged.
      @Override
      public void onReceivedError(android.webkit.WebView view, WebResourceRequest request,
                                  android.webkit.WebResourceError error) {
        client.onReceivedError(webView, request, wrapResourceError(error));
      }

      @Override
      public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler,
                                            String host, String realm) {
        // Every handler method, including toString, forwards to the platform handler, so the garnolix
        // client can proceed or cancel the original request.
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
          public void handleMessage(Message message) {
            handler.handleMessage(message);
          }

          @Override
          public void proceed(String username, String password) {
            handler.proceed(username, password);
          }

          @Override
          public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            return handler.sendMessageAtTime(msg, uptimeMillis);
          }

          @Override
          public String toString() {
            return handler.toString();
          }

          @Override
          public boolean useHttpAuthUsernamePassword() {
            return handler.useHttpAuthUsernamePassword();
          }
        }, host, realm);
      }

      @Override
      public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request,
                                      WebResourceResponse errorResponse) {
        client.onReceivedHttpError(webView, request, errorResponse);
      }

      @Override
      public void onReceivedLoginRequest(android.webkit.WebView view, String realm, String account,
                                         String args) {
        client.onReceivedLoginRequest(webView, realm, account, args);
      }

      @Override
      public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler,
                                     SslError error) {
        // The SSL handler is wrapped like the HTTP auth handler above, so the client's proceed or
        // cancel settles the platform request. The SslError itself is passed unwrapped.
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
          public void handleMessage(Message message) {
            handler.handleMessage(message);
          }

          @Override
          public void proceed() {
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

      // The client's boolean is returned to the platform unchanged, so the client alone decides
      // how a lost renderer is handled.
      @Override
      public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
        return client.onRenderProcessGone(webView, detail);
      }

      // The SafeBrowsingResponse is passed unwrapped, so the client answers the platform directly.
      @Override
      public void onSafeBrowsingHit(android.webkit.WebView view, WebResourceRequest request, int threatType,
                                    SafeBrowsingResponse callback) {
        client.onSafeBrowsingHit(webView, request, threatType, callback);
      }

      @Override
      public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
        client.onScaleChanged(webView, oldScale, newScale);
      }

      @Override
      public void onTooManyRedirects(android.webkit.WebView view, Message cancelMsg, Message continueMsg) {
        client.onTooManyRedirects(webView, cancelMsg, continueMsg);
      }

      @Override
      public void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event) {
        client.onUnhandledKeyEvent(webView, event);
      }

      // A null from the client lets the platform load the resource itself, while a non-null
      // response is served in its place. Both overloads forward, and the platform chooses which
      // one to call.
      @Override
      public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        return client.shouldInterceptRequest(webView, request);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
        return client.shouldInterceptRequest(webView, url);
      }

      @Override
      public boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event) {
        return client.shouldOverrideKeyEvent(webView, event);
      }

      // A true from the client stops the platform from loading the URL; false lets the load
      // continue. Both the request and the string overload forward the same way.
      @Override
      public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        return client.shouldOverrideUrlLoading(webView, request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return client.shouldOverrideUrlLoading(webView, url);
      }

    };
    // As with the chrome client, a null client clears the platform client instead of installing
    // the adapter.
    this.sysWebView.setWebViewClient(client == null ? null : wrapClient);
  }

  @Override
  public boolean showFindDialog(String text, boolean showIme) {
    return sysWebView.showFindDialog(text, showIme);
  }

  @Override
  public void stopLoading() {
    sysWebView.stopLoading();
  }

  /**
   * Unlike computeScroll and the touch methods above, these super_ methods never consult
   * touchEventDelegate. They call the SysWebViewImpl callSuper methods, so a delegate can use them
   * to reach that handling without its own branch being taken again.
   */
  @Override
  public void super_computeScroll() {
    sysWebView.callSuperComputeScroll();
  }

  @Override
  public boolean super_dispatchTouchEvent(MotionEvent event) {
    return sysWebView.callSuperDispatchTouchEvent(event);
  }

  @Override
  public boolean super_onInterceptTouchEvent(MotionEvent event) {
    return sysWebView.callSuperOnInterceptTouchEvent(event);
  }

  @Override
  public void super_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    sysWebView.callSuperOnOverScrolled(scrollX, scrollY, clampedX, clampedY);
  }

  @Override
  public void super_onScrollChanged(int l, int t, int oldl, int oldt) {
    sysWebView.callSuperOnScrollChanged(l, t, oldl, oldt);
  }

  @Override
  public boolean super_onTouchEvent(MotionEvent event) {
    return sysWebView.callSuperOnTouchEvent(event);
  }

  @Override
  public boolean super_overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                    int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                    int maxOverScrollY, boolean isTouchEvent) {
    return sysWebView.callSuperOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
        scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
  }

  /**
   * Below LOLLIPOP the factor is dropped after logging, while zoomIn and zoomOut below are
   * forwarded with no SDK check.
   */
  @Override
  public void zoomBy(float zoomFactor) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      sysWebView.zoomBy(zoomFactor);
    } else {
      MLog.w(TAG, "zoomBy: do not support under LOLLIPOP");
    }
  }

  @Override
  public boolean zoomIn() {
    return sysWebView.zoomIn();
  }

  @Override
  public boolean zoomOut() {
    return sysWebView.zoomOut();
  }

}
