package com.valdanor.station.rural.home;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.UiComponent.Detail.RuralPacketDetailActivity;
import com.valdanor.station.rural.home.search.RuralSearchActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * From the rural home's search entry (route rural_search_page), a waybill typed and searched finds
 * the station's order with that tracking number, and its card opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralSearchJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT3000001");
        RuralStation.order(server, "SO2", "IN_CABINET", "YT3000002").addProperty("pick_code", "2-1-7");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void waybillIsFoundAndItsDetailOpens() throws Exception {
        MainActivity home = RuralStation.openHome();
        RuralStation.tap(home.findViewById(R.id.entry_search));
        RuralSearchActivity search = RuralStation.next(home, RuralSearchActivity.class);
        ((EditText) search.findViewById(R.id.et_input)).setText("YT3000002");
        RuralStation.tap(search.findViewById(R.id.tv_search));

        RecyclerView list = search.findViewById(R.id.rv_package);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();
        List<DeliveryOrder> found = new ArrayList<>();
        ApiBackend.await(() -> {
            found.clear();
            for (Object item : adapter.getItems()) {
                if (item instanceof DeliveryOrder && ((DeliveryOrder) item).siteOrderSn != null) { // not the footer
                    found.add((DeliveryOrder) item);
                }
            }
            return !found.isEmpty();
        }, 10000);
        assertEquals(1, found.size());
        assertEquals("SO2", found.get(0).siteOrderSn);

        search.onCardClick(found.get(0));
        RuralPacketDetailActivity detail = RuralStation.next(search, RuralPacketDetailActivity.class);
        TextView pickCode = detail.findViewById(R.id.tv_detail_sub_tip);
        ApiBackend.await(() -> "2-1-7".contentEquals(pickCode.getText()), 10000);
        assertEquals("2-1-7", pickCode.getText().toString());
    }
}
