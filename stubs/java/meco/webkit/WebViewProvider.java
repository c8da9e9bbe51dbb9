package meco.webkit;

import android.net.Uri;

/**
 * Stand-in for the meco kernel's per-view provider (the kernel can't be had here): the kernel
 * side of one meco WebView, reached by the wrapper for message channels.
 */
public interface WebViewProvider {
    WebMessagePort[] createWebMessageChannel();

    void postMessageToMainFrame(WebMessage message, Uri targetUri);
}
