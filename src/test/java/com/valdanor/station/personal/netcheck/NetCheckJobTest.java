package com.valdanor.station.personal.netcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.ConfigValues;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * Net check, opened from settings' route: it downloads the test image from the configured
 * address, uploads it, times a round trip to the API host and reads the Wi-Fi signal, then shows
 * the results.
 */
@RunWith(RobolectricTestRunner.class)
public class NetCheckJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        // the upload library reaches its hosts over https: the API host setting names the TLS listener
        ServiceEnv.startupSwitch.putString("api_base_url", "https://" + server.startTls());
        ApiBackend.stationAccount(server, "7701", "13800000701", "s3cret", "Net Station", "ST701");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.files().put("speed.png", png.toByteArray());
        ConfigValues.publish("station_base.download_speed_img", server.baseUrl() + "/files/speed.png");
        // the device is on Wi-Fi at -52 dBm
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setRssi(-52);
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void checksDownloadUploadPingAndSignal() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000701");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);

        RouteNavigator.getInstance().navigateByPath(RuntimeEnvironment.getApplication(), "net_check_activity", null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NetCheckActivity.class.getName(), intent.getComponent().getClassName());
        NetCheckActivity page = Robolectric.buildActivity(NetCheckActivity.class, intent).setup().visible().get();
        page.findViewById(R.id.tv_begin_check).performClick();

        TextView title = page.findViewById(R.id.tv_net_title);
        ApiBackend.await(() -> "检测完成".contentEquals(title.getText()) || page.findViewById(R.id.ll_fail).isShown(), 30000);
        assertEquals(server.requests().toString(), "检测完成", title.getText().toString());
        assertEquals("-52", ((TextView) page.findViewById(R.id.tv_info_4)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.tv_info_1)).getText().length() > 0);
        assertTrue(((TextView) page.findViewById(R.id.tv_info_2)).getText().length() > 0);
        assertTrue(server.requests().contains("POST /api/orion/basic/aio/empty"));
        assertEquals("the test image and its uploaded copy", 2, server.files().size());
    }

    @Test
    public void onMobileDataWithAnUnknownGsmSignalTheCheckStillCompletes() throws InterruptedException {
        // the device is on LTE mobile data, where the GSM strength reads as unknown (99)
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000701");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 60000);

        RouteNavigator.getInstance().navigateByPath(app, "net_check_activity", null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NetCheckActivity page = Robolectric.buildActivity(NetCheckActivity.class, intent).setup().visible().get();
        page.findViewById(R.id.tv_begin_check).performClick();
        // the ping is shown, and the signal is then asked of the phone
        TextView ping = page.findViewById(R.id.tv_info_3);
        ApiBackend.await(() -> ping.getText().length() > 0 || page.findViewById(R.id.ll_fail).isShown(), 60000);
        assertTrue(server.requests().toString(), ping.getText().length() > 0);
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build());

        TextView title = page.findViewById(R.id.tv_net_title);
        ApiBackend.await(() -> "检测完成".contentEquals(title.getText()) || page.findViewById(R.id.ll_fail).isShown(), 60000);
        assertEquals("检测完成", title.getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.tv_info_1)).getText().length() > 0);
    }
}
