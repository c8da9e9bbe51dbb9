/*
 * Picks the browser kernel for each wrapped WebView from a process-wide type, and adapts
 * kernel-specific cookie, database and file-chooser APIs to the shared garnolix types.
 * setWebViewType must run before any WebView is built, because the constructor reads the static
 * type once and throws while it is still NONE; until then the static lookups return null. Under
 * MECO, creation can still yield a system view when config vetoes Meco, or when the AB flag is
 * false and the Meco wrapper throws. For that reason the Meco cookie wrapper checks each WebView's
 * actual view. Each creation with a known type is timed and reported, and only the first is
 * flagged as a cold start.
 */
package garnolix.runtime;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.android.meco.common.WebViewType;
import com.android.meco.common.util.FaceRecorder;
import com.android.common.util.ReflectionUtil;
import com.android.common.util.Stopwatch;

import java.lang.reflect.InvocationTargetException;

import meco.core.InternalMeco;
import meco.logger.MLog;
import meco.statistic.kv.info.MecoWebViewInitInfo;
import meco.statistic.kv.info.time.MecoWebViewInitTimecostInfo;
import meco.webkit.WebViewFactory;

import garnolix.config.MecoConfigCenter;
import garnolix.provider.ProviderHolder;
import garnolix.provider.WebViewProvider2;
import garnolix.provider.impl.system.SysWebViewWrapper;
import garnolix.provider.impl.system.WebViewWrapper;
import garnolix.webkit.CookieManager;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewDatabase;

/**
 * 给WebView提供对应内核的实现实例，相当于WebViewProviderFactory的作用
 */
public class WebViewWrapperProvider {

    /**
     * Shared by all instances and all static lookups; it starts as NONE until setWebViewType is
     * called.
     */
    private static volatile WebViewType webViewType = WebViewType.NONE;
    private final ProviderHolder provider;

    /**
     * Stays true until the first creation whose type maps to a report code; unknown types and
     * creations that throw leave it unchanged.
     */
    private static volatile boolean coldStart = true;

    /**
     * Cached AB result, where null means not read yet. It is read at most once per process, on the
     * first Meco creation that passes the config check, and a failed read caches true.
     */
    private static Boolean mecoGenDisabled = null;

    /**
     * The kernel is fixed from the static type at construction, so a later setWebViewType call
     * does not change this instance's provider.
     */
    public WebViewWrapperProvider(WebView webView) {
        provider = createWebViewByType(webView, webViewType);
    }

    public static WebViewType getWebViewType() {
        return webViewType;
    }

    /**
     * 设置WebView实现类型
     */
    public static boolean setWebViewType(WebViewType webViewType) {
        // Rejecting null here means the switch statements below, which would throw on a null enum,
        // never see one.
        if (webViewType == null) {
            throw new IllegalArgumentException("Can not set null type");
        }
        // Only the MECO to SYSTEM transition resets the thread delegate; SYSTEM to MECO or setting
        // the same type leaves it alone.
        if (WebViewWrapperProvider.webViewType == WebViewType.MECO && webViewType == WebViewType.SYSTEM) {
            // 重置线程代理
            InternalMeco.getInstance().getDelegate().getThreadDelegate().reset();
        }
        MLog.i("Meco.WebViewWrapperProvider", "setWebViewType: old %s, new %s", WebViewWrapperProvider.webViewType, webViewType);
        WebViewWrapperProvider.webViewType = webViewType;
        // The result is always true; the only failure path is the exception for null.
        return true;
    }

    /**
     * 获取当前内核对应的WebViewDatabase，内核未确定时返回null
     */
    public static WebViewDatabase getWebViewDatabase2(Context context) {
        MLog.i("Meco.WebViewWrapperProvider", "getWebViewDatabase, type %s", webViewType);
        // Each call builds a new wrapper around the current kernel's database. NONE falls to the
        // default branch, so callers must handle null before init.
        switch (webViewType) {
            case MECO: {
                meco.webkit.WebViewDatabase meco = WebViewFactory.getProvider().getWebViewDatabase(context);
                return wrapMecoWebViewDatabase(meco);
            }
            case SYSTEM: {
                android.webkit.WebViewDatabase system = android.webkit.WebViewDatabase.getInstance(context);
                return wrapSystemWebViewDatabase(system);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * 获取当前内核对应的CookieManager，内核未确定时返回null
     */
    public static CookieManager getCookieManager2() {
        MLog.i("Meco.WebViewWrapperProvider", "getCookieManager, type %s", webViewType);
        // Each call wraps the current kernel's cookie manager afresh; NONE returns null, the same
        // as getWebViewDatabase2.
        switch (webViewType) {
            case MECO: {
                meco.webkit.CookieManager meco = WebViewFactory.getProvider().getCookieManager();
                return wrapMecoCookieManager(meco);
            }
            case SYSTEM: {
                android.webkit.CookieManager system = android.webkit.CookieManager.getInstance();
                return wrapSystemCookieManager(system);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Delegates to the file-chooser result parser of whichever kernel is currently selected, and
     * returns null when none applies.
     */
    public static Uri[] parseFileChooserResult2(final int resultCode, final Intent intent) {
        MLog.i("Meco.WebViewWrapperProvider", "parseResult, type %s", webViewType);
        switch (webViewType) {
            case MECO: {
                return WebViewFactory.getProvider().getStatics().parseFileChooserResult(resultCode, intent);
            }
            case SYSTEM: {
                // FileChooserParams.parseResult needs API 21. On older devices the SYSTEM case
                // breaks out and the method returns null, as it does for NONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                }
            }
                break;
            default: {
            }
        }
        return null;
    }

    private ProviderHolder createWebViewByType(WebView webView, WebViewType webViewType) {
        MLog.i("Meco.WebViewWrapperProvider", "createWebViewByType, webviewType: %s", webViewType);
        // Started before the switch, so the reported time covers building the wrapper for the
        // chosen kernel.
        Stopwatch stopwatch = Stopwatch.createStarted();
        ProviderHolder provider = null;
        switch (webViewType) {
            case MECO: {
                // Even with type MECO, the config center can veto the Meco kernel and the system
                // wrapper is used. The type passed to the report below is still MECO, so it
                // reports "1".
                if (MecoConfigCenter.getInstance().shouldUseMeco()) {
                    provider = tryCreateInternalWebViewWrapper(webView);
                } else {
                    provider = SysWebViewWrapper.wrap(webView);
                }
                break;
            }
            case SYSTEM: {
                provider = SysWebViewWrapper.wrap(webView);
                break;
            }
            case NONE: {
                // Throwing here happens before the report, so no init info is sent and coldStart
                // stays true.
                throw new RuntimeException("Unknown kernel type!! Must call Meco.init first!");
            }
        }
        reportWebViewInitTimecost(stopwatch, webViewType);
        return provider;
    }

    // AB配置读取失败时视为禁用；未禁用时若创建异常，则回退到系统WebView
    private ProviderHolder tryCreateInternalWebViewWrapper(WebView webView) {
        // The AB flag is read lazily and kept in the static field, so later creations skip the
        // config read.
        if (mecoGenDisabled == null) {
            try {
                mecoGenDisabled = InternalMeco.getInstance().getConfigDelegate().getExpBoolean("ab_disable_meco_gen_web_ins_6150", false);
            } catch (Throwable e) {
                MLog.e("Meco.WebViewWrapperProvider", "tryCreateInternalWebViewWrapper, get AB:", e);
                // Any Throwable from the config read, not just a missing key, caches true for the
                // rest of the process.
                mecoGenDisabled = true;
            }
        }

        // When the flag is true, the Meco wrapper is created without the catch below, so an
        // exception from wrap reaches the WebView constructor.
        if (mecoGenDisabled) {
            return WebViewWrapper.wrap(webView);
        }

        // When the flag is false, any Throwable from the Meco wrapper is logged and replaced by a
        // system wrapper. That is why an instance under MECO may hold a system view.
        try {
            return WebViewWrapper.wrap(webView);
        } catch (Throwable e) {
            MLog.e("Meco.WebViewWrapperProvider", "tryCreateInternalWebViewWrapper", e);
            return SysWebViewWrapper.wrap(webView);
        }
    }


    /**
     * 上报WebView初始化耗时
     */
    private void reportWebViewInitTimecost(Stopwatch stopwatch, WebViewType webViewType) {
        // Both arguments are described through FaceRecorder in the message, so a failure shows
        // which one was null.
        if (stopwatch == null || webViewType == null) {
            throw new IllegalArgumentException(String.format("args can not be null, record %s, webViewType %s",
                    FaceRecorder.describe(stopwatch), FaceRecorder.describe(webViewType)));
        }
        // An empty string marks an unreported type. MECO maps to "1" and SYSTEM to "3"; any other
        // value only logs a warning and keeps this empty.
        String webviewTypeResult = "";
        switch (webViewType) {
            case MECO:
                webviewTypeResult = "1";
                break;
            case SYSTEM:
                webviewTypeResult = "3";
                break;
            default:
                MLog.w("Meco.WebViewWrapperProvider", "reportWebViewInitTimecost: unknown webview type %s", webViewType.name());
        }
        // For an empty result both reports are skipped, and coldStart keeps its value.
        if (!TextUtils.isEmpty(webviewTypeResult)) {
            // Cold start is sent as "1" only on the first reported creation. For example, the
            // first WebView after process start reports "1" and the second reports "2".
            MecoWebViewInitInfo.MecoWebViewInitInfoBuilder.aMecoWebViewInitInfo()
                    .withColdStart(coldStart ? "1" : "2")
                    .withWebviewType(webviewTypeResult)
                    .build()
                    .asyncReport();
            // Elapsed milliseconds come from the stopwatch started in createWebViewByType, just
            // before the kernel switch.
            MecoWebViewInitTimecostInfo.MecoWebViewInitTimecostInfoBuilder.aMecoWebViewInitTimecostInfo()
                    .withTimecost(stopwatch.getElapsedMillis())
                    .build()
                    .asyncReport();
            // Cleared only after both reports are queued, so creations that threw or had an
            // unknown type do not use up the cold-start flag.
            coldStart = false;
        }
    }

    /**
     * Forwards each call to the given Meco instance. The file-scheme switches, however, are static
     * on Meco's CookieManager class, and the third-party methods route by the actual view.
     */
    private static CookieManager wrapMecoCookieManager(final meco.webkit.CookieManager mecoCookieManager) {
        return new CookieManager() {
            @Override
            protected boolean allowFileSchemeCookiesImpl() {
                return meco.webkit.CookieManager.allowFileSchemeCookies();
            }

            @Override
            protected void setAcceptFileSchemeCookiesImpl(boolean accept) {
                meco.webkit.CookieManager.setAcceptFileSchemeCookies(accept);
            }

            @Override
            public boolean acceptCookie() {
                return mecoCookieManager.acceptCookie();
            }

            @Override
            public boolean acceptThirdPartyCookies(WebView webView) {
                // Reads the view that was actually created for this WebView, because the global
                // type can be MECO while this instance got a system view through the veto or
                // fallback in createWebViewByType.
                WebViewWrapperProvider provider = webView.getWebViewWrapperProvider();
                View view = provider.getWebView();
                // A view that fell back to the system kernel is answered by the system cookie
                // manager.
                if (!(view instanceof meco.webkit.WebView)) {
                    return wrapSystemCookieManager(android.webkit.CookieManager.getInstance()).acceptThirdPartyCookies(webView);
                }
                meco.webkit.WebView mecoWebView = (meco.webkit.WebView) view;
                return mecoCookieManager.acceptThirdPartyCookies(mecoWebView);
            }

            @Override
            public void flush() {
                mecoCookieManager.flush();
            }

            @Override
            public String getCookie(String url) {
                return mecoCookieManager.getCookie(url);
            }

            @Override
            public String getCookie(String url, boolean privateBrowsing) {
                return mecoCookieManager.getCookie(url, privateBrowsing);
            }

            @Override
            public boolean hasCookies() {
                return mecoCookieManager.hasCookies();
            }

            @Override
            public boolean hasCookies(boolean privateBrowsing) {
                return mecoCookieManager.hasCookies(privateBrowsing);
            }

            @Override
            public void removeAllCookie() {
                mecoCookieManager.removeAllCookie();
            }

            @Override
            public void removeAllCookies(final ValueCallback<Boolean> callback) {
                mecoCookieManager.removeAllCookies(callback);
            }

            @Override
            public void removeExpiredCookie() {
                mecoCookieManager.removeExpiredCookie();
            }

            @Override
            public void removeSessionCookie() {
                mecoCookieManager.removeSessionCookie();
            }

            @Override
            public void removeSessionCookies(final ValueCallback<Boolean> callback) {
                mecoCookieManager.removeSessionCookies(callback);
            }

            @Override
            public void setAcceptCookie(boolean accept) {
                mecoCookieManager.setAcceptCookie(accept);
            }

            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                WebViewWrapperProvider provider = webView.getWebViewWrapperProvider();
                View view = provider.getWebView();
                // Uses the same routing as acceptThirdPartyCookies: an instance holding a system
                // view is sent to a new system wrapper instead of being cast to a Meco view.
                if (!(view instanceof meco.webkit.WebView)) {
                    wrapSystemCookieManager(android.webkit.CookieManager.getInstance()).setAcceptThirdPartyCookies(webView, accept);
                    return;
                }
                meco.webkit.WebView mecoWebView = (meco.webkit.WebView) view;
                mecoCookieManager.setAcceptThirdPartyCookies(mecoWebView, accept);
            }

            @Override
            public void setCookie(String url, String value) {
                mecoCookieManager.setCookie(url, value);
            }

            @Override
            public void setCookie(String url, String value, final ValueCallback<Boolean> callback) {
                mecoCookieManager.setCookie(url, value, callback);
            }
        };
    }

    /**
     * Adapts the platform manager to the API level. Below Lollipop, the third-party checks do
     * nothing or return false, flush syncs through CookieSyncManager, and each callback variant
     * runs the synchronous call and then reports true.
     */
    private static CookieManager wrapSystemCookieManager(final android.webkit.CookieManager systemCookieManager) {
        return new CookieManager() {
            @Override
            protected boolean allowFileSchemeCookiesImpl() {
                return android.webkit.CookieManager.allowFileSchemeCookies();
            }

            @Override
            protected void setAcceptFileSchemeCookiesImpl(boolean accept) {
                android.webkit.CookieManager.setAcceptFileSchemeCookies(accept);
            }

            @Override
            public boolean acceptCookie() {
                return systemCookieManager.acceptCookie();
            }

            @Override
            public boolean acceptThirdPartyCookies(WebView webView) {
                // Third-party cookie control needs API 21; on older devices the getter returns
                // false and the setter further down does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return systemCookieManager.acceptThirdPartyCookies((android.webkit.WebView) webView.getWebViewWrapperProvider().getWebView());
                }
                return false;
            }

            @Override
            public void flush() {
                // flush exists only from API 21. Below that, a CookieSyncManager is created with
                // the Meco context and synced instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    systemCookieManager.flush();
                } else {
                    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(InternalMeco.getInstance().getContext());
                    cookieSyncManager.sync();
                }
            }

            @Override
            public String getCookie(String url) {
                return systemCookieManager.getCookie(url);
            }

            @Override
            public String getCookie(String url, boolean privateBrowsing) {
                try {
                    // The two-argument overload is invoked by reflection on the runtime class of
                    // the manager. Each of the three reflective failures is logged and falls
                    // through to the null return.
                    return (String) ReflectionUtil.invokeMethod(systemCookieManager, systemCookieManager.getClass(), "getCookie", new Class[]{
                            String.class, boolean.class
                    }, new Object[]{
                            url, privateBrowsing
                    });
                } catch (NoSuchMethodException e) {
                    MLog.e("Meco.WebViewWrapperProvider", "getCookie: ", e);
                } catch (InvocationTargetException e) {
                    MLog.e("Meco.WebViewWrapperProvider", "getCookie: ", e);
                } catch (IllegalAccessException e) {
                    MLog.e("Meco.WebViewWrapperProvider", "getCookie: ", e);
                }
                return null;
            }

            @Override
            public boolean hasCookies() {
                return systemCookieManager.hasCookies();
            }

            @Override
            public boolean hasCookies(boolean privateBrowsing) {
                try {
                    // The one-argument overload is looked up by reflection in the same way as
                    // getCookie above, and any reflective failure ends in false.
                    return (Boolean) ReflectionUtil.invokeMethod(systemCookieManager, systemCookieManager.getClass(), "hasCookies", new Class[]{
                            boolean.class
                    }, new Object[]{
                            privateBrowsing
                    });
                } catch (NoSuchMethodException e) {
                    MLog.e("Meco.WebViewWrapperProvider", "hasCookies: ", e);
                } catch (InvocationTargetException e) {
                    MLog.e("Meco.WebViewWrapperProvider", "hasCookies: ", e);
                } catch (IllegalAccessException e) {
                    MLog.e("Meco.WebViewWrapperProvider", "hasCookies: ", e);
                }
                return false;
            }

            @Override
            public void removeAllCookie() {
                systemCookieManager.removeAllCookie();
            }

            @Override
            public void removeAllCookies(final ValueCallback<Boolean> callback) {
                // Below API 21 the removal runs synchronously and the callback then receives true
                // whatever was removed. A null callback is allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    systemCookieManager.removeAllCookies(callback);
                } else {
                    systemCookieManager.removeAllCookie();
                    if (callback != null) {
                        callback.onReceiveValue(true);
                    }
                }
            }

            @Override
            public void removeExpiredCookie() {
                systemCookieManager.removeExpiredCookie();
            }

            @Override
            public void removeSessionCookie() {
                systemCookieManager.removeSessionCookie();
            }

            @Override
            public void removeSessionCookies(final ValueCallback<Boolean> callback) {
                // Uses the same fallback as removeAllCookies: a synchronous session-cookie
                // removal, then true sent to a non-null callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    systemCookieManager.removeSessionCookies(callback);
                } else {
                    systemCookieManager.removeSessionCookie();
                    if (callback != null) {
                        callback.onReceiveValue(true);
                    }
                }
            }

            @Override
            public void setAcceptCookie(boolean accept) {
                systemCookieManager.setAcceptCookie(accept);
            }

            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    systemCookieManager.setAcceptThirdPartyCookies((android.webkit.WebView) webView.getWebViewWrapperProvider().getWebView(), accept);
                }
            }

            @Override
            public void setCookie(String url, String value) {
                systemCookieManager.setCookie(url, value);
            }

            @Override
            public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
                // The callback overload needs API 21. Below that, the cookie is set synchronously
                // and true is reported afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    systemCookieManager.setCookie(url, value, callback);
                } else {
                    // Calls this wrapper's own two-argument setCookie, which forwards to the
                    // platform manager.
                    setCookie(url, value);
                    if (callback != null) {
                        callback.onReceiveValue(true);
                    }
                }
            }
        };
    }

    /**
     * Forwards every call unchanged to the Meco database given here; unlike the system wrapper
     * below, it has no API-level checks.
     */
    private static WebViewDatabase wrapMecoWebViewDatabase(final meco.webkit.WebViewDatabase mecoDatabase) {
        return new WebViewDatabase() {
            @Override
            public boolean hasFormData() {
                return mecoDatabase.hasFormData();
            }

            @Override
            public boolean hasHttpAuthUsernamePassword() {
                return mecoDatabase.hasHttpAuthUsernamePassword();
            }

            @Override
            public boolean hasUsernamePassword() {
                return mecoDatabase.hasUsernamePassword();
            }

            @Override
            public void clearFormData() {
                mecoDatabase.clearFormData();
            }

            @Override
            public void clearHttpAuthUsernamePassword() {
                mecoDatabase.clearHttpAuthUsernamePassword();
            }

            @Override
            public void clearUsernamePassword() {
                mecoDatabase.clearUsernamePassword();
            }

            @Override
            public String[] getHttpAuthUsernamePassword(String host, String realm) {
                return mecoDatabase.getHttpAuthUsernamePassword(host, realm);
            }

            @Override
            public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
                mecoDatabase.setHttpAuthUsernamePassword(host, realm, username, password);
            }
        };
    }

    /**
     * Forwards to the platform database, except that the HTTP-auth credential methods need API 26.
     */
    private static WebViewDatabase wrapSystemWebViewDatabase(final android.webkit.WebViewDatabase systemDatabase) {
        return new WebViewDatabase() {
            @Override
            public boolean hasFormData() {
                return systemDatabase.hasFormData();
            }

            @Override
            public boolean hasHttpAuthUsernamePassword() {
                return systemDatabase.hasHttpAuthUsernamePassword();
            }

            @Override
            public boolean hasUsernamePassword() {
                return systemDatabase.hasUsernamePassword();
            }

            @Override
            public void clearFormData() {
                systemDatabase.clearFormData();
            }

            @Override
            public void clearHttpAuthUsernamePassword() {
                systemDatabase.clearHttpAuthUsernamePassword();
            }

            @Override
            public void clearUsernamePassword() {
                systemDatabase.clearUsernamePassword();
            }

            @Override
            public String[] getHttpAuthUsernamePassword(String host, String realm) {
                // Below API 26 an empty array is returned rather than null, so callers can
                // index-check without a null test.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return systemDatabase.getHttpAuthUsernamePassword(host, realm);
                }
                return new String[0];
            }

            @Override
            public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
                // Below API 26 the credentials are silently not stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    systemDatabase.setHttpAuthUsernamePassword(host, realm, username, password);
                }
            }
        };
    }

    /**
     * T is inferred at the call site and the returned view is not checked against it, so asking
     * for the wrong view type fails with a ClassCastException in the caller.
     */
    public <T extends View> T getWebView() {
        return provider.getView();
    }

    /**
     * Comes from the holder chosen at construction, so it matches the kernel of this instance's
     * view rather than the current global type.
     */
    public WebViewProvider2 getWebViewProvider() {
        return provider.getWebViewProvider();
    }
}
