package com.valdanor.station.rural_scan_component.pop;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The sign scan (route rural_pop_sign): two waybills read by the camera are listed, a read of one
 * already listed is not added again, and sliding the bar signs both to the station's signer.
 */
@RunWith(RobolectricTestRunner.class)
public class PopSignJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT7001");
        RuralStation.order(server, "SO2", "IN_CABINET", "YT7002");
        RuralStation.order(server, "SO3", "IN_CABINET", "YT7003");
        JsonObject signer = new JsonObject();
        signer.addProperty("signer", "Neighbour Li");
        server.table("rural_signers").put("Neighbour Li", signer);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private String column(String sn) {
        return server.table("rural_orders").get(sn).get("column_name").getAsString();
    }

    @Test
    public void twoReadParcelsAreSignedToTheSigner() throws Exception {
        MainActivity home = RuralStation.openHome();
        // the slider loops its arrow animation: frames run only when the clock moves on
        ShadowChoreographer.setPaused(true);
        Router.build("rural_pop_sign").go(home);
        PopSignActivity page = RuralStation.next(home, PopSignActivity.class);
        TextView signerName = page.findViewById(R.id.tv_signer_name);
        RuralStation.advanceUntil(() -> "Neighbour Li".contentEquals(signerName.getText()));
        PopSignBottomSheetAdapter list = (PopSignBottomSheetAdapter) ((RecyclerView) page.findViewById(R.id.rv_package_result)).getAdapter();

        page.getResult(read("YT7001"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 1);
        page.getResult(read("YT7002"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 2);
        page.getResult(read("YT7001"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, list.getItems().size());

        SeekBar slider = page.findViewById(R.id.sb_seek);
        slider.setProgress(slider.getMax());
        RuralStation.advanceUntil(() -> "OUT_CABINET".equals(column("SO1")) && "OUT_CABINET".equals(column("SO2"))
                && server.table("rural_orders").get("SO2").has("signer_name"));
        assertEquals("OUT_CABINET", column("SO1"));
        assertEquals("OUT_CABINET", column("SO2"));
        assertEquals("Neighbour Li", server.table("rural_orders").get("SO2").get("signer_name").getAsString());
        assertEquals("IN_CABINET", column("SO3"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 0);
        assertEquals(0, list.getItems().size());
    }
}
