package garnolix.webkit;

import android.content.Context;

import garnolix.runtime.WebViewWrapperProvider;

/**
 * Saved form and auth data of the kernel that runs now, wrapped by WebViewWrapperProvider (null
 * before the kernel type is set).
 */
public abstract class WebViewDatabase {

    public static WebViewDatabase getInstance(Context context) {
        return WebViewWrapperProvider.getWebViewDatabase2(context);
    }

    public abstract boolean hasFormData();

    public abstract boolean hasHttpAuthUsernamePassword();

    public abstract boolean hasUsernamePassword();

    public abstract void clearFormData();

    public abstract void clearHttpAuthUsernamePassword();

    public abstract void clearUsernamePassword();

    public abstract String[] getHttpAuthUsernamePassword(String host, String realm);

    public abstract void setHttpAuthUsernamePassword(String host, String realm, String username, String password);
}
