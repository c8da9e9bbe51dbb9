package com.valdanor.station.send;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Send search (route send_search, as the send page's search entry opens it): a sender's mobile
 * entered and searched finds that sender's send task, and only it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendSearchJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        task(101, "13700001234", "Han Mei");
        task(102, "13700005678", "Wang Fang");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private void task(long id, String phone, String sender) {
        JsonObject t = new JsonObject();
        t.addProperty("task_id", id);
        t.addProperty("task_status", "1");
        t.addProperty("task_status_desc", "待揽收");
        t.addProperty("phone", phone);
        t.addProperty("sender_name", sender);
        t.addProperty("pick_code", "P" + id);
        t.addProperty("receiver_name", "Li Lei");
        server.table("send_tasks").put(String.valueOf(id), t);
    }

    @Test
    public void findsTheSendersTask() throws Exception {
        SendSearchAcitvity page = Robolectric.buildActivity(SendSearchAcitvity.class).setup().get();
        ((EditTextWithDelete) page.findViewById(R.id.edit_code)).setText("13700001234");
        page.findViewById(R.id.search_button).performClick();

        RecyclerView list = page.findViewById(R.id.task_list);
        ApiBackend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
