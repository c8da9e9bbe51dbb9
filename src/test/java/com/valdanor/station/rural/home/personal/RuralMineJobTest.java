package com.valdanor.station.rural.home.personal;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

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

/** The rural home's mine tab shows the station's org: the name sign-in saved, and the account id. */
@RunWith(RobolectricTestRunner.class)
public class RuralMineJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void mineTabShowsTheOrgName() throws Exception {
        MainActivity home = RuralStation.openHome();
        RuralStation.tap(home.findViewById(R.id.mineTab));

        String expected = "组织信息：Village Station 7301";
        ApiBackend.await(() -> home.findViewById(R.id.tv_org_info) != null
                && expected.contentEquals(((TextView) home.findViewById(R.id.tv_org_info)).getText()), 10000);
        assertEquals(expected, ((TextView) home.findViewById(R.id.tv_org_info)).getText().toString());
    }
}
