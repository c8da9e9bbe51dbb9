/*
 * Wraps a WebSettings instance as a Flag, and reports readiness from its enabled field.
 */
package meco.core.webview;

import com.android.config.Flag;

import meco.webkit.WebSettings;

public class WebSettingsWrapper implements Flag {

    private WebSettings webSettings;
    private boolean enabled;

    public WebSettingsWrapper(WebSettings settings) {
        webSettings = settings;
    }

    @Override
    public boolean isReady() {
        return enabled;
    }
}
