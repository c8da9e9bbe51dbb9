package com.valdanor.station.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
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
 * Unpack check (route unpack_check, with the send task and its page parameters): with the photos
 * the check needs already taken, submitting keeps them on the send task and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UnpackCheckJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        JsonObject t = new JsonObject();
        t.addProperty("task_id", 201);
        t.addProperty("task_status", "1");
        server.table("send_tasks").put("201", t);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void submitsTheGoodsPhotos() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnpackCheckActivity.class);
        intent.putExtra("task_id", "201");
        intent.putExtra("params", "{\"params\":{\"limitCount\":3,\"imgUrls\":[\"" + server.baseUrl() + "/files/g1.jpg\",\""
                + server.baseUrl() + "/files/g2.jpg\",\"" + server.baseUrl() + "/files/g3.jpg\"]}}");
        UnpackCheckActivity page = Robolectric.buildActivity(UnpackCheckActivity.class, intent).setup().get();
        assertTrue(page.findViewById(R.id.station_submit).isEnabled());

        page.findViewById(R.id.station_submit).performClick();
        JsonObject task = server.table("send_tasks").get("201");
        ApiBackend.await(() -> task.has("inspected"), 10000);
        assertTrue(task.has("inspected"));
        assertTrue(task.get("goods_photo_list").getAsString().contains("/files/g3.jpg"));
        ApiBackend.await(page::isFinishing, 10000);
        assertEquals(true, page.isFinishing());
    }
}
