package com.valdanor.station.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.android.meco.common.WebViewType;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.web.init.MecoInitializer;
import com.valdanor.station.web.utils.CookieUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

import garnolix.runtime.RuntimeDispatcher;
import garnolix.runtime.WebViewWrapperProvider;
import garnolix.webkit.CookieManager;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * The web kernel as the program's start and its pages use it: MecoInitTask at start, the kernel
 * wrapper's init when cookies are first synced, the session cookies pages are opened with, and a
 * page opened in the wrapper's WebView with the JS bridge object registered.
 */
@RunWith(RobolectricTestRunner.class)
public class WebKernelJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = StationServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A signed-in station's token and uid reach every web host as cookies; clearing (on logout)
     * removes them. Without a downloaded meco core the wrapper settles on the system kernel.
     */
    @Test
    public void sessionCookiesReachPagesAndAreCleared() {
        AppSession.getInstance().getUserInfo().updateAccount("token-w1", "9001");

        CookieUtils.syncCookies(RuntimeEnvironment.getApplication(), null);

        assertTrue(MecoInitializer.isMecoReady());
        assertEquals(WebViewType.SYSTEM, WebViewWrapperProvider.getWebViewType());
        assertFalse(RuntimeDispatcher.isRunning());
        String cookie = CookieManager.getInstance().getCookie("api.parcel.example");
        assertNotNull(cookie);
        assertTrue(cookie, cookie.contains("SUB_PASS_ID=token-w1"));
        assertTrue(cookie, cookie.contains("userId=9001"));

        CookieUtils.clearAllCookies();

        String after = CookieManager.getInstance().getCookie("api.parcel.example");
        assertTrue(String.valueOf(after), after == null || !after.contains("SUB_PASS_ID"));
    }

    /**
     * A page opened in the wrapper's WebView loads in the engine with the bridge object registered
     * under its page name, and the engine's page-finished reaches the page's client with the
     * wrapper's own view.
     */
    @Test
    public void pageOpensInTheWrapperWithTheBridge() {
        MecoInitializer.ensureInit(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] finished = new String[1];
        final WebView[] finishedView = new WebView[1];
        Object bridge = new Object();
        String url = server.baseUrl() + "/station/web/index.html";

        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                finishedView[0] = view;
                finished[0] = pageUrl;
            }
        });
        webView.addJavascriptInterface(bridge, "deliver");
        webView.loadUrl(url);

        View engineView = webView.getRealView();
        assertTrue(engineView instanceof android.webkit.WebView);
        ShadowWebView engine = shadowOf((android.webkit.WebView) engineView);
        assertEquals(url, engine.getLastLoadedUrl());
        assertSame(bridge, engine.getJavascriptInterface("deliver"));
        engine.getWebViewClient().onPageFinished((android.webkit.WebView) engineView, url);
        assertSame(webView, finishedView[0]);
        assertEquals(url, finished[0]);
    }
}
