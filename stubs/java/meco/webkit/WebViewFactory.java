package meco.webkit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import meco.core.pkg.MecoPackage;

/**
 * Stand-in for the meco kernel's WebViewFactory (the meco kernel, a downloaded Chromium build,
 * can't be had here). The kernel package the core hands over is kept, but no kernel is loaded from
 * it: the provider hands everything on to the platform engine (its cookies, database, file-chooser
 * result, and the version of the platform WebView package), and classes are looked up in the app's
 * own class loader.
 */
public final class WebViewFactory {
    private static volatile MecoPackage mecoPackage;
    private static final Provider PROVIDER = new Provider();

    private WebViewFactory() {
    }

    public static void setMecoPackage(MecoPackage mecoPackage) {
        WebViewFactory.mecoPackage = mecoPackage;
    }

    public static Provider getProvider() {
        return PROVIDER;
    }

    public static ClassLoader getProviderClassLoader() {
        return WebViewFactory.class.getClassLoader();
    }

    public static final class Provider {
        private final Statics statics = new Statics();

        public String getChromiumVersion() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo info = android.webkit.WebView.getCurrentWebViewPackage();
                if (info != null && info.versionName != null) {
                    return info.versionName;
                }
            }
            return "";
        }

        public CookieManager getCookieManager() {
            return new CookieManager(android.webkit.CookieManager.getInstance());
        }

        public WebViewDatabase getWebViewDatabase(Context context) {
            return new WebViewDatabase(android.webkit.WebViewDatabase.getInstance(context));
        }

        public Statics getStatics() {
            return statics;
        }
    }

    public static final class Statics {
        public String getDefaultUserAgent(Context context) {
            return android.webkit.WebSettings.getDefaultUserAgent(context);
        }

        public Uri[] parseFileChooserResult(int resultCode, Intent intent) {
            return android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
        }
    }
}
