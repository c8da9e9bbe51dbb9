package com.valdanor.station.pop_repo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The photo hand-out page (route capture_pop_repo, as the scan page opens it once a parcel's photo
 * is taken from a send-home card): confirming hands the parcel out.
 */
@RunWith(RobolectricTestRunner.class)
public class PopRepoCaptureJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
        StationHome.scanIn("YT8200001", "13800005678", "B2", "B2-0001");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void confirmedPhotoHandsTheParcelOut() throws Exception {
        JsonObject parcel = server.table("packages").values().iterator().next();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopRepoCaptureActivity.class);
        intent.putExtra("pop_mode", 0);
        intent.putExtra("packageId", parcel.get("package_id").getAsString());
        intent.putExtra("pageFrom", 0);
        PopRepoCaptureActivity page = Robolectric.buildActivity(PopRepoCaptureActivity.class, intent).setup().get();

        page.findViewById(R.id.confirm_receive_btn).performClick();
        ApiBackend.await(() -> "out".equals(parcel.get("status").getAsString()), 10000);
        assertEquals("out", parcel.get("status").getAsString());
        assertEquals("pop_" + parcel.get("package_id").getAsString(), parcel.get("image_name").getAsString());
    }
}
