/*
 * Removes every cookie from the WebView cookie store and syncs the change, creating the sync
 * manager with the application context first.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.PddActivityThread;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.valdanor.core.log.Logger;

public class CookieCleaner {
    public static void clearAllCookies() {
        Logger.i("CookieUtils", "CookieUtils clearAllCookies");
        CookieSyncManager.createInstance(PddActivityThread.getApplication());
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
}
