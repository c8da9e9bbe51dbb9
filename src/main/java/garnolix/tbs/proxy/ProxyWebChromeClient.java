/*
 * Adapts X5 chrome-client callbacks to the matching calls on a garnolix.webkit.WebChromeClient, so
 * code written against the garnolix API receives X5 events. Return values from client go back to
 * X5 unchanged. X5 result and callback objects (JS dialog results, custom view, geolocation, quota
 * updater and file chooser parameters) are wrapped in garnolix or android.webkit types whose
 * methods call into the X5 object. Wrapper methods with no X5 counterpart throw
 * UnsupportedOperationException. Both fields are set once in the constructor and read by every
 * callback.
 */
package garnolix.tbs.proxy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebStorage;

import garnolix.webkit.WebView;

/**
 * Adapts X5 chrome callbacks to a garnolix.webkit.WebChromeClient. The X5 WebView argument is always
 * replaced by xWebView, so the client only ever sees the garnolix view.
 */
public class ProxyWebChromeClient extends WebChromeClient {
  private static final String TAG = "Meco.X5.ProxyWebChromeClient";
  /**
   * Receives every forwarded callback and is never null-checked here, so it must be non-null
   * before any callback arrives.
   */
  private final garnolix.webkit.WebChromeClient client;
  private final WebView xWebView;

  public ProxyWebChromeClient(garnolix.webkit.WebChromeClient client, WebView xWebView) {
    this.client = client;
    this.xWebView = xWebView;
  }

  @Override
  public void onProgressChanged(com.tencent.smtt.sdk.WebView webView, int newProgress) {
    client.onProgressChanged(xWebView, newProgress);
  }

  @Override
  public void onReceivedTitle(com.tencent.smtt.sdk.WebView webView, String title) {
    client.onReceivedTitle(xWebView, title);
  }

  @Override
  public void onReceivedIcon(com.tencent.smtt.sdk.WebView webView, Bitmap icon) {
    client.onReceivedIcon(xWebView, icon);
  }

  @Override
  public void onReceivedTouchIconUrl(com.tencent.smtt.sdk.WebView webView, String url, boolean precomposed) {
    client.onReceivedTouchIconUrl(xWebView, url, precomposed);
  }

  @Override
  public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
    // The X5 callback is wrapped so that the client's onCustomViewHidden reaches X5; the view
    // itself is passed unchanged.
    client.onShowCustomView(view, new garnolix.webkit.WebChromeClient.CustomViewCallback() {
      @Override
      public void onCustomViewHidden() {
        callback.onCustomViewHidden();
      }
    });
  }

  @Override
  public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) {
    // Same wrapping as above, with requestedOrientation passed through as given.
    client.onShowCustomView(view, requestedOrientation, new garnolix.webkit.WebChromeClient.CustomViewCallback() {
      @Override
      public void onCustomViewHidden() {
        callback.onCustomViewHidden();
      }
    });
  }

  @Override
  public void onHideCustomView() {
    client.onHideCustomView();
  }

  @Override
  public boolean onCreateWindow(com.tencent.smtt.sdk.WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    // resultMsg goes to the client unchanged, and the client's boolean tells X5 whether the client
    // handles the new window.
    return client.onCreateWindow(xWebView, isDialog, isUserGesture, resultMsg);
  }

  @Override
  public void onRequestFocus(com.tencent.smtt.sdk.WebView webView) {
    client.onRequestFocus(xWebView);
  }

  @Override
  public void onCloseWindow(com.tencent.smtt.sdk.WebView webView) {
    client.onCloseWindow(xWebView);
  }

  @Override
  public boolean onJsAlert(com.tencent.smtt.sdk.WebView webView, String url, String message, JsResult result) {
    // A fresh wrapper is made for each dialog, so cancel or confirm on it settles only this
    // dialog's X5 result.
    return client.onJsAlert(xWebView, url, message, convertJsResultFromX5(result));
  }

  @Override
  public boolean onJsConfirm(com.tencent.smtt.sdk.WebView webView, String url, String message, JsResult result) {
    return client.onJsConfirm(xWebView, url, message, convertJsResultFromX5(result));
  }

  @Override
  public boolean onJsPrompt(com.tencent.smtt.sdk.WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
    return client.onJsPrompt(xWebView, url, message, defaultValue, convertJsPromptResultFromX5(result));
  }

  /**
   * cancel and confirm go to the X5 result. getResult, confirm(String) and getStringResult throw
   * UnsupportedOperationException, so the client can accept or dismiss the prompt but cannot
   * return the typed text through this wrapper.
   */
  private garnolix.webkit.JsPromptResult convertJsPromptResultFromX5(JsPromptResult result) {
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
      public boolean getResult() {
        throw new UnsupportedOperationException("X5 do not support JsPromitResult.getResult");
      }

      @Override
      public void confirm(String value) {
        throw new UnsupportedOperationException("X5 do not support JsPromitResult.confirm");
      }

      @Override
      public String getStringResult() {
        throw new UnsupportedOperationException("X5 do not support JsPromitResult.getStringResult");
      }
    };
  }


  @Override
  public boolean onJsBeforeUnload(com.tencent.smtt.sdk.WebView webView, String url, String message, JsResult result) {
    return client.onJsBeforeUnload(xWebView, url, message, convertJsResultFromX5(result));
  }

  @Override
  public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
    client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, convertQuotaUpdaterFromX5(quotaUpdater));
  }

  @Override
  public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
    client.onReachedMaxAppCacheSize(requiredStorage, quota, convertQuotaUpdaterFromX5(quotaUpdater));
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
    // The client answers through an android GeolocationPermissions.Callback that forwards to X5.
    // When X5 passed a null callback, the answer is dropped instead of throwing.
    client.onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback() {
      @Override
      public void invoke(String origin, boolean allow, boolean remember) {
        if (callback != null) {
          callback.invoke(origin, allow, remember);
        }
      }
    });
  }

  @Override
  public void onGeolocationPermissionsHidePrompt() {
    client.onGeolocationPermissionsHidePrompt();
  }

  /**
   * cancel and confirm reach result, while getResult throws, so the client cannot read back which
   * choice was made.
   */
  private garnolix.webkit.JsResult convertJsResultFromX5(JsResult result) {
    return new garnolix.webkit.JsResult(null) {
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
        throw new UnsupportedOperationException("X5 do not support JsResult.getResult().");
      }
    };
  }

  /**
   * Returns a new android.webkit updater on each call. With a null X5 updater, updateQuota does
   * nothing, so the client can call it without checking.
   */
  private android.webkit.WebStorage.QuotaUpdater convertQuotaUpdaterFromX5(WebStorage.QuotaUpdater quotaUpdater) {
    return new android.webkit.WebStorage.QuotaUpdater() {
      @Override
      public void updateQuota(long newQuota) {
        if (quotaUpdater != null) {
          quotaUpdater.updateQuota(newQuota);
        }
      }
    };
  }

  @Override
  public boolean onJsTimeout() {
    return client.onJsTimeout();
  }

  public void onConsoleMessage(String message, int lineNumber, String sourceId) {
    client.onConsoleMessage(message, lineNumber, sourceId);
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    // Rebuilds the message as an android.webkit.ConsoleMessage and picks the level by position:
    // the X5 level's ordinal indexes MessageLevel.values(), so ordinal 2 selects the third android
    // constant.
    return client.onConsoleMessage(new android.webkit.ConsoleMessage(consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber(), android.webkit.ConsoleMessage.MessageLevel.values()[consoleMessage.messageLevel().ordinal()]));
  }

  @Override
  public Bitmap getDefaultVideoPoster() {
    return client.getDefaultVideoPoster();
  }

  @Override
  public View getVideoLoadingProgressView() {
    return client.getVideoLoadingProgressView();
  }

  @Override
  public void getVisitedHistory(ValueCallback<String[]> callback) {
    // The X5 ValueCallback is handed over as is, since the garnolix client accepts the X5 type
    // here.
    client.getVisitedHistory(callback);
  }

  @Override
  public boolean onShowFileChooser(com.tencent.smtt.sdk.WebView webView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
    // Each FileChooserParams getter and createIntent reads from fileChooserParams when called.
    // callback passes through unchanged, so the chosen Uri array goes straight to X5.
    return client.onShowFileChooser(xWebView, callback, new garnolix.webkit.WebChromeClient.FileChooserParams() {
      @Override
      public int getMode() {
        return fileChooserParams.getMode();
      }

      @Override
      public String[] getAcceptTypes() {
        return fileChooserParams.getAcceptTypes();
      }

      @Override
      public boolean isCaptureEnabled() {
        return fileChooserParams.isCaptureEnabled();
      }

      @Override
      public CharSequence getTitle() {
        return fileChooserParams.getTitle();
      }

      @Override
      public String getFilenameHint() {
        return fileChooserParams.getFilenameHint();
      }

      @Override
      public Intent createIntent() {
        return fileChooserParams.createIntent();
      }
    });
  }
}
