package com.valdanor.station.rural_scan_component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Photo sign (route rural_scan_capture, as a parcel card's 拍照签收 button opens it): confirming
 * before the camera has given a picture does nothing; once a picture is taken it is uploaded and
 * the parcel is signed with it, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralPicScanJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
        // the photo upload builds https URLs from the API host
        ServiceEnv.startupSwitch.putString("api_base_url", "https://" + server.startTls());
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT8000001");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void theTakenPictureSignsTheParcel() throws Exception {
        MainActivity home = RuralStation.openHome();
        Bundle bundle = new Bundle();
        bundle.putString("order_sn", "SO1");
        bundle.putBoolean("show_signer_list", false);
        bundle.putString("site_order_status", "IN_CABINET");
        Router.build("rural_scan_capture").with(bundle).go(home);
        RuralPicScanActivity page = RuralStation.next(home, RuralPicScanActivity.class);

        page.findViewById(R.id.iv_pic).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.endCapture).getVisibility());
        ApiBackend.await(() -> false, 1100); // past the confirm button's 1 s guard
        page.findViewById(R.id.tvOk).performClick();
        ApiBackend.await(() -> false, 1100);
        assertFalse(page.isFinishing());
        assertEquals("IN_CABINET", server.table("rural_orders").get("SO1").get("column_name").getAsString());

        ImageItem2 picture = new ImageItem2();
        picture.bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.width = 64;
        picture.height = 48;
        page.setFrame(picture);
        page.findViewById(R.id.tvOk).performClick();

        JsonObject order = server.table("rural_orders").get("SO1");
        ApiBackend.await(page::isFinishing, 30000);
        assertTrue("requests: " + server.requests(), page.isFinishing());
        assertEquals("OUT_CABINET", order.get("column_name").getAsString());
        String url = order.get("sign_img_url").getAsString();
        assertTrue(url, url.startsWith(server.baseUrl() + "/files/"));
    }
}
