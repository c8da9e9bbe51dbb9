/*
 * Exposes a WebViewProvider2 and a view whose type the caller picks generically.
 */
package garnolix.provider;

import android.view.View;

public interface ProviderHolder {
  WebViewProvider2 getWebViewProvider();
  <T extends View> T getView();
}
