package com.valdanor.station.station_packet;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.push_repo.StationHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

/** The parcels tab (包裹): it lists the station's parcels and finds one by its mobile's last four digits. */
@RunWith(RobolectricTestRunner.class)
public class ParcelsTabJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    /** A parcel in the station, as scan-in stores it. */
    private void parcelIn(String waybill, String mobile, String pickupCode, long inTime) {
        JsonObject p = new JsonObject();
        p.addProperty("package_id", waybill + "-id");
        p.addProperty("waybill_code", waybill);
        p.addProperty("mobile", mobile);
        p.addProperty("pickup_code", pickupCode);
        p.addProperty("shelf_number", "A1");
        p.addProperty("wp_code", "YT");
        p.addProperty("wp_name", "Express");
        p.addProperty("status", "in");
        p.addProperty("in_time", inTime);
        station.server.table("packages").put(waybill + "-id", p);
    }

    /** The parcel rows the tab's list shows. */
    private static List<SearchItemEntity> listed(PacketListFragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.station_packet_recycler_view);
        List<SearchItemEntity> rows = new ArrayList<>();
        for (Object row : ((MultiTypeAdapter) list.getAdapter()).getItems()) {
            if (row instanceof SearchItemEntity) {
                rows.add((SearchItemEntity) row);
            }
        }
        return rows;
    }

    @Test
    public void listsParcelsAndFindsOneByMobileTail() throws Exception {
        parcelIn("YT4000001", "13900001234", "A1-0001", 1000);
        parcelIn("YT4000002", "13700005678", "A1-0002", 2000);
        MainActivity main = station.home();
        main.findViewById(R.id.layout_package_tab).performClick();
        PacketListFragment[] tab = new PacketListFragment[1];
        advanceUntil(() -> (tab[0] = (PacketListFragment) main.getSupportFragmentManager().findFragmentByTag("PacketListFragment")) != null
                && tab[0].getView() != null && listed(tab[0]).size() == 2);
        assertEquals(2, listed(tab[0]).size());
        assertEquals("YT4000002", listed(tab[0]).get(0).getWaybillCode());

        EditText search = tab[0].getView().findViewById(R.id.et_search);
        search.setText("5678");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        advanceUntil(() -> listed(tab[0]).size() == 1);
        assertEquals(1, listed(tab[0]).size());
        assertEquals("YT4000002", listed(tab[0]).get(0).getWaybillCode());
    }
}
