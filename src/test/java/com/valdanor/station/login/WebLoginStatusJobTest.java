package com.valdanor.station.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.ConfigValues;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.web.StationJsBridge;
import com.valdanor.station.web.WebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import garnolix.webkit.WebView;

/**
 * A web page asks the bridge whether a station is signed in: the answer's data is the signed-in
 * token as JSON ({"token": ...}), as the page reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoginStatusJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7701", "13800000701", "s3cret", "Web Station", "ST701");
        ConfigValues.publish("station_web.web_page_load_url_verify",
                "{\"white_host_list\":[\"127.0.0.1\"],\"white_scheme_list\":[\"http\",\"https\"]}");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void pageGetsTheSignedInToken() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000701");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);

        Intent intent = new Intent().putExtra("url", server.baseUrl() + "/station/web/index.html");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowWebView engine = shadowOf((android.webkit.WebView) ((WebView) page.findViewById(R.id.wv)).getRealView());
        ((StationJsBridge) engine.getJavascriptInterface("deliver")).callNative("StationLoginStatus", "isLogin", "{}", 3);
        ShadowLooper.idleMainLooper();

        String statement = engine.getLastEvaluatedJavascript();
        JSONObject answer = new JSONObject(statement.substring("onXJsApiResponse(".length(), statement.length() - 1));
        JSONObject data = answer.getJSONObject("response").getJSONObject("data");
        assertEquals(AppSession.getInstance().getUserInfo().getAccessToken(), data.getString("token"));
    }
}
