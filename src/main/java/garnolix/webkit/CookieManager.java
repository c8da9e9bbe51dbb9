package garnolix.webkit;

import android.webkit.ValueCallback;

import garnolix.runtime.WebViewWrapperProvider;

/**
 * Cookies of the kernel that runs now: getInstance asks WebViewWrapperProvider, which wraps the
 * meco or the system cookie manager (null before the kernel type is set).
 */
public abstract class CookieManager {

    public static CookieManager getInstance() {
        return WebViewWrapperProvider.getCookieManager2();
    }

    public static boolean allowFileSchemeCookies() {
        return getInstance().allowFileSchemeCookiesImpl();
    }

    public static void setAcceptFileSchemeCookies(boolean accept) {
        getInstance().setAcceptFileSchemeCookiesImpl(accept);
    }

    protected abstract boolean allowFileSchemeCookiesImpl();

    protected abstract void setAcceptFileSchemeCookiesImpl(boolean accept);

    public abstract boolean acceptCookie();

    public abstract boolean acceptThirdPartyCookies(WebView webView);

    public abstract void flush();

    public abstract String getCookie(String url);

    public abstract String getCookie(String url, boolean privateBrowsing);

    public abstract boolean hasCookies();

    public abstract boolean hasCookies(boolean privateBrowsing);

    public abstract void removeAllCookie();

    public abstract void removeAllCookies(ValueCallback<Boolean> callback);

    public abstract void removeExpiredCookie();

    public abstract void removeSessionCookie();

    public abstract void removeSessionCookies(ValueCallback<Boolean> callback);

    public abstract void setAcceptCookie(boolean accept);

    public abstract void setAcceptThirdPartyCookies(WebView webView, boolean accept);

    public abstract void setCookie(String url, String value);

    public abstract void setCookie(String url, String value, ValueCallback<Boolean> callback);
}
