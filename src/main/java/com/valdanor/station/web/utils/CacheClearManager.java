/*
 * Clears the web engine's cache when H5CacheCleaner calls this listener. When the AB switch
 * ab_clear_h5_cache_3162 is on (its default is true), onClear creates a throwaway WebView on the
 * application context, calls clearCache(true) and destroys it.
 */
package com.valdanor.station.web.utils;

import android.app.PddActivityThread;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.biztools.utils.H5CacheCleaner;

import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;

public class CacheClearManager  implements H5CacheCleaner.CacheClearListener {

    @Override
    public void onClear() {
        if(!AbTest.isTrue("ab_clear_h5_cache_3162", true)){
            return;
        }
        try {
            WebView webView = new WebView(PddActivityThread.getApplication());
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // didCrash is read only on API 26 and later; with a null detail or an older
                    // API the log shows null.
                    PLog.i("CacheClearManager", "onRenderProcessGone, " + (detail == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? null : detail.didCrash()));
                    return true;
                }
            });
            webView.clearCache(true);
            webView.destroy();
        } catch (Throwable e) {
            // Throwable is caught, so any failure while creating or clearing the WebView is logged
            // instead of being thrown to the caller of onClear.
            PLog.e("CacheClearManager", "clear error, "+ NullSafeOps.safeThrowableMessage(e));
        }
    }
}
