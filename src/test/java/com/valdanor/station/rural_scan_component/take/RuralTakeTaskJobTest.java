package com.valdanor.station.rural_scan_component.take;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.pop.dialog.SignerListDialog;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The take tasks (route rural_take_task): an addressee's parcels asked to be taken out are listed
 * together; in batch mode all are selected and signed to a signer picked from the station's list.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralTakeTaskJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        for (String sn : new String[]{"SO1", "SO2"}) {
            JsonObject order = RuralStation.order(server, sn, "IN_CABINET", "YT6" + sn);
            order.addProperty("take_task", true);
            order.addProperty("receiver_mobile", "13900000001");
        }
        RuralStation.order(server, "SO3", "IN_CABINET", "YT6SO3");
        JsonObject signer = new JsonObject();
        signer.addProperty("signer", "Neighbour Wang");
        server.table("rural_signers").put("Neighbour Wang", signer);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private String column(String sn) {
        return server.table("rural_orders").get(sn).get("column_name").getAsString();
    }

    @Test
    public void tasksAreSignedToAListedSigner() throws Exception {
        MainActivity home = RuralStation.openHome();
        Router.build("rural_take_task").go(home);
        RuralTakeTaskActivity page = RuralStation.next(home, RuralTakeTaskActivity.class);
        RecyclerView tasks = page.findViewById(R.id.rl_list);
        ApiBackend.await(() -> tasks.getChildCount() > 0, 10000);
        assertEquals(1, tasks.getAdapter().getItemCount() - 1); // one addressee's task, and the footer

        RuralStation.tap(page.findViewById(R.id.tv_right_msg));
        RuralStation.tap(page.findViewById(R.id.tv_select_all));
        RuralStation.tap(page.findViewById(R.id.tv_sign_btn));
        SignerListDialog[] dialog = new SignerListDialog[1];
        ApiBackend.await(() -> {
            dialog[0] = (SignerListDialog) page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof SignerListDialog).findFirst().orElse(null);
            return dialog[0] != null && dialog[0].getView() != null;
        }, 10000);
        RuralStation.tap(((ViewGroup) dialog[0].getView().findViewById(R.id.ll_signer_list)).getChildAt(0));

        ApiBackend.await(() -> "OUT_CABINET".equals(column("SO1")) && "OUT_CABINET".equals(column("SO2"))
                && server.table("rural_orders").get("SO2").has("signer_name"), 10000);
        assertEquals("OUT_CABINET", column("SO1"));
        assertEquals("OUT_CABINET", column("SO2"));
        assertEquals("Neighbour Wang", server.table("rural_orders").get("SO2").get("signer_name").getAsString());
        assertEquals("IN_CABINET", column("SO3"));
    }
}
