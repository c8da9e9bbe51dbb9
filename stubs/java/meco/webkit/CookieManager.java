package meco.webkit;

import android.webkit.ValueCallback;

/**
 * Stand-in for the meco kernel's CookieManager (the kernel can't be had here): the platform
 * engine's cookie store under the meco name.
 */
@SuppressWarnings("deprecation")
public class CookieManager {
    private final android.webkit.CookieManager engine;

    CookieManager(android.webkit.CookieManager engine) {
        this.engine = engine;
    }

    public static boolean allowFileSchemeCookies() {
        return android.webkit.CookieManager.allowFileSchemeCookies();
    }

    public static void setAcceptFileSchemeCookies(boolean accept) {
        android.webkit.CookieManager.setAcceptFileSchemeCookies(accept);
    }

    public boolean acceptCookie() {
        return engine.acceptCookie();
    }

    public boolean acceptThirdPartyCookies(WebView webView) {
        return engine.acceptThirdPartyCookies(webView);
    }

    public void flush() {
        engine.flush();
    }

    public String getCookie(String url) {
        return engine.getCookie(url);
    }

    public String getCookie(String url, boolean privateBrowsing) {
        return engine.getCookie(url);
    }

    public boolean hasCookies() {
        return engine.hasCookies();
    }

    public boolean hasCookies(boolean privateBrowsing) {
        return engine.hasCookies();
    }

    public void removeAllCookie() {
        engine.removeAllCookie();
    }

    public void removeAllCookies(ValueCallback<Boolean> callback) {
        engine.removeAllCookies(callback);
    }

    public void removeExpiredCookie() {
        engine.removeExpiredCookie();
    }

    public void removeSessionCookie() {
        engine.removeSessionCookie();
    }

    public void removeSessionCookies(ValueCallback<Boolean> callback) {
        engine.removeSessionCookies(callback);
    }

    public void setAcceptCookie(boolean accept) {
        engine.setAcceptCookie(accept);
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        engine.setAcceptThirdPartyCookies(webView, accept);
    }

    public void setCookie(String url, String value) {
        engine.setCookie(url, value);
    }

    public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
        engine.setCookie(url, value, callback);
    }
}
