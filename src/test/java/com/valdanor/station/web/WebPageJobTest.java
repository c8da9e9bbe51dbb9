package com.valdanor.station.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.ConfigValues;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.web.utils.UrlLoadVerifier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import garnolix.webkit.WebView;

/**
 * Web pages with the JS bridge. In WebActivity: the entry url is checked against the allowed hosts,
 * the page loads with the bridge registered as "deliver", a bridge call's answer goes back to the
 * page, and the title bar takes the url's title, then the page's own. In the home screens' web tab
 * (WebFragment): the page loads with the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        ConfigValues.publish("station_web.web_page_load_url_verify",
                "{\"white_host_list\":[\"127.0.0.1\"],\"white_scheme_list\":[\"http\",\"https\"]}");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private WebActivity open(String url) {
        Intent intent = new Intent().putExtra("url", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static ShadowWebView engine(WebActivity activity) {
        WebView webView = activity.findViewById(R.id.wv);
        return shadowOf((android.webkit.WebView) webView.getRealView());
    }

    @Test
    public void pageOpensWithTheBridgeAndAnswersACall() throws Exception {
        String url = server.baseUrl() + "/station/web/index.html?title=Parcels";
        WebActivity activity = open(url);
        ShadowWebView engine = engine(activity);
        TextView title = activity.findViewById(R.id.tv_title);

        assertEquals(url, engine.getLastLoadedUrl());
        assertEquals("Parcels", title.getText().toString());
        Object bridge = engine.getJavascriptInterface("deliver");
        assertTrue(String.valueOf(bridge), bridge instanceof StationJsBridge);

        ((StationJsBridge) bridge).callNative("StationLoginStatus", "isLogin", "{}", 7);
        ShadowLooper.idleMainLooper();
        String statement = engine.getLastEvaluatedJavascript();
        assertTrue(statement, statement.startsWith("onXJsApiResponse("));
        JSONObject answer = new JSONObject(statement.substring("onXJsApiResponse(".length(), statement.length() - 1));
        assertEquals(7, answer.getInt("identifier"));
        assertEquals("isLogin", answer.getString("name"));
        assertTrue(answer.getJSONObject("response").getBoolean("success"));

        ((StationJsBridge) bridge).callNative("NoSuchModule", "call", "{}", 8);
        ShadowLooper.idleMainLooper();
        answer = new JSONObject(engine.getLastEvaluatedJavascript().substring("onXJsApiResponse(".length()).replaceAll("\\)$", ""));
        assertEquals(60001, answer.getJSONObject("response").getInt("errorCode"));

        android.webkit.WebView view = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.wv)).getRealView();
        engine.getWebChromeClient().onReceivedTitle(view, "127.0.0.1");
        assertEquals("Parcels", title.getText().toString());
        engine.getWebChromeClient().onReceivedTitle(view, "Sign list");
        assertEquals("Sign list", title.getText().toString());
    }

    /** The bridge's face check answers the page with a failure when the check itself fails. */
    @Test
    public void aFaceCheckThatFailsIsAnsweredAsFailed() throws Exception {
        WebActivity activity = open(server.baseUrl() + "/station/web/index.html?title=Parcels");
        ShadowWebView engine = engine(activity);
        StationJsBridge bridge = (StationJsBridge) engine.getJavascriptInterface("deliver");

        bridge.callNative("Module_fasTicket", "fasTicket", "{\"ticket\":\"t-1\"}", 9);
        ShadowLooper.idleMainLooper();
        String statement = engine.getLastEvaluatedJavascript();
        assertTrue(statement, statement.startsWith("onXJsApiResponse("));
        JSONObject answer = new JSONObject(statement.substring("onXJsApiResponse(".length(), statement.length() - 1));
        assertEquals(9, answer.getInt("identifier"));
        assertFalse(answer.getJSONObject("response").getBoolean("success"));
    }

    /** A page asks for several photos; the user backs out of the picker and the page hears a failure. */
    @Test
    public void aCancelledMultiPhotoPickIsAnsweredAsFailed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        WebActivity activity = open(server.baseUrl() + "/station/web/index.html");
        ShadowWebView engine = engine(activity);
        StationJsBridge bridge = (StationJsBridge) engine.getJavascriptInterface("deliver");

        bridge.callNative("Module_getPhoto", "getPhoto", "{\"source\":\"0\",\"max_images_count\":\"3\"}", 11);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoChooseActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        String statement = engine.getLastEvaluatedJavascript();
        assertTrue(String.valueOf(statement), statement != null && statement.startsWith("onXJsApiResponse("));
        JSONObject answer = new JSONObject(statement.substring("onXJsApiResponse(".length(), statement.length() - 1));
        assertEquals(11, answer.getInt("identifier"));
        assertFalse(answer.getJSONObject("response").getBoolean("success"));
    }

    /** A link inside the page loads in the same view; an entry url on another host is not opened. */
    @Test
    public void linksLoadInPlaceAndForeignHostsAreRefused() {
        WebActivity activity = open(server.baseUrl() + "/station/web/index.html");
        ShadowWebView engine = engine(activity);
        String next = server.baseUrl() + "/station/web/detail.html";
        android.webkit.WebView view = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.wv)).getRealView();

        // The activity loads the link itself, so the view must not load it a second time.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(view, next));
        assertEquals(next, engine.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        WebActivity refused = open("http://elsewhere.example/index.html");
        assertTrue(refused.isFinishing());
    }

    /**
     * In the test environment a config without a host list makes the first check fail while it
     * loads the lists (no component-id provider here); a page on another host is still not let
     * through by the checks after it.
     */
    @Test
    public void aForeignHostIsNotLetThroughAfterTheListsFailedToLoad() throws Exception {
        ConfigValues.publish("station_web.web_page_load_url_verify", "{\"white_scheme_list\":[\"http\",\"https\"]}");
        Field instance = UrlLoadVerifier.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ServiceEnv.setEnv(2);
        try {
            for (int check = 0; check < 2; check++) {
                try {
                    assertFalse(UrlLoadVerifier.getInstance().verifyUrl("http://elsewhere.example/index.html", "load", true));
                } catch (NullPointerException listsNotLoaded) {
                    // the check failed, so the page is not opened
                }
            }
        } finally {
            ServiceEnv.setEnv(0);
            instance.set(null, null);
        }
    }

    /**
     * The home screens' web tab: the router's web fragment, made as the home tab makes it, loads its
     * page with the bridge and shows no back button.
     */
    @Test
    public void webTabLoadsItsPageWithTheBridge() {
        String url = server.baseUrl() + "/station/web/tab.html";
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("isHideBackBtn", true);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebFragment tab = (WebFragment) Router.build("station_web_fragment").with(bundle).getFragment(host);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        WebView webView = tab.getView().findViewById(R.id.web_view);
        ShadowWebView engine = shadowOf((android.webkit.WebView) webView.getRealView());
        assertEquals(url, engine.getLastLoadedUrl());
        assertTrue(engine.getJavascriptInterface("deliver") instanceof StationJsBridge);
        assertTrue(tab.shouldHideBackButton());
    }
}
