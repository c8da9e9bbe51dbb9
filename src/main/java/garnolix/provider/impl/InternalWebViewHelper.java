package garnolix.provider.impl;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.WebResourceRequest;

import meco.logger.MLog;
import meco.webkit.SslErrorHandler;

import garnolix.provider.impl.system.WebViewWrapper;
import garnolix.webkit.WebViewClient;

/**
 * Static glue between the meco engine view and the garnolix client API; every lookup goes through the
 * view's wrapper, so the wrapper must be set before these are called.
 */
public class InternalWebViewHelper {
    private static final String TAG = "Garnolix.InternalWebViewHelper";

    /**
     * Process-wide flag shared by every InternalWebViewImpl, not per view; scrollTo reads it on
     * each call.
     */
    private static boolean asyncDraw = false;

    public static boolean getAsyncDraw() {
        return asyncDraw;
    }

    /**
     * Forwards an engine SSL error to the garnolix client, adapting the meco handler to the garnolix
     * handler type. With no client set, the error is only logged and the handler is left
     * unanswered.
     */
    public static void onReceivedSslErrorMeco(final InternalWebViewImpl webView, final SslErrorHandler handler, final SslError error, final String url) {
        WebViewWrapper wrapper = webView.getWrapper();
        WebViewClient webViewClient = wrapper.getWebViewClient();
        if (webViewClient == null) {
            MLog.w(TAG, "no WebViewClient set");
            return;
        }

        // Each adapter method delegates straight to the captured meco handler, so proceed or
        // cancel from the client acts on the engine's pending request.
        webViewClient.onReceivedSslErrorMeco(wrapper.getWebView(), new garnolix.webkit.SslErrorHandler() {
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
        }, error, url);
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    public static void setAsyncDraw(Boolean enabled) {
        asyncDraw = enabled;
    }

    /**
     * Unboxes both coordinates into the view's int setter, so a null x or y throws
     * NullPointerException.
     */
    public static void setWebScroll(InternalWebViewImpl webView, Integer x, Integer y) {
        webView.setWebScroll(x, y);
    }

    /**
     * Returns null when no client is set, the same value a client may return, so callers cannot
     * tell the two cases apart.
     */
    public static WebResourceRequest shouldOverrideRequest(InternalWebViewImpl webView, WebResourceRequest request) {
        WebViewWrapper wrapper = webView.getWrapper();
        WebViewClient webViewClient = wrapper.getWebViewClient();
        if (webViewClient == null) {
            MLog.w(TAG, "no WebViewClient set");
            return null;
        }

        return webViewClient.shouldOverrideRequest(wrapper.getWebView(), request);
    }
}
