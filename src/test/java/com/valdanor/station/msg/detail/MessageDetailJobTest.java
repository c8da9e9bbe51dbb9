package com.valdanor.station.msg.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/**
 * A message's detail (route "message_detail", opened with its "id"): the screen shows the
 * message's title and text, hides the process button when nothing is left to do, and the message
 * counts as read.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        JsonObject attachment = new JsonObject();
        attachment.addProperty("attachment_type", 1);
        attachment.addProperty("rich_text_content", "<p>Shelf A1 moves to the back room.</p>");
        JsonArray attachments = new JsonArray();
        attachments.add(attachment);
        JsonObject message = new JsonObject();
        message.addProperty("id", "501");
        message.addProperty("title", "Shelf change");
        message.addProperty("gmt_create", 1765000000000L);
        message.addProperty("process_type", 0);
        message.add("attachment_vos", attachments);
        server.table("messages").put("501", message);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void showsTheMessageAndMarksItRead() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class);
        intent.putExtra("id", "501");
        MessageDetailActivity activity = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.station_message_detail_tv_title);
        long end = System.currentTimeMillis() + 10000;
        while (!"Shelf change".contentEquals(title.getText()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals("Shelf change", title.getText().toString());
        TextView content = activity.findViewById(R.id.station_message_detail_tv_content);
        assertEquals("Shelf A1 moves to the back room.", content.getText().toString().trim());
        assertEquals(View.GONE, activity.findViewById(R.id.station_message_detail_bt_go_process).getVisibility());
        assertEquals(1, server.table("messages").get("501").get("read_status").getAsInt());
    }

    @Test
    public void showsAMessageWhoseTextHoldsAWebImage() throws Exception {
        JsonObject message = server.table("messages").get("501");
        message.getAsJsonArray("attachment_vos").get(0).getAsJsonObject()
                .addProperty("rich_text_content", "<p>Shelf A1 moves to the back room.<img src=\"https://img.example.com/shelf.png\"></p>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class);
        intent.putExtra("id", "501");
        MessageDetailActivity activity = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.station_message_detail_tv_title);
        long end = System.currentTimeMillis() + 10000;
        while (!"Shelf change".contentEquals(title.getText()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        TextView content = activity.findViewById(R.id.station_message_detail_tv_content);
        assertTrue(content.getText().toString(), content.getText().toString().startsWith("Shelf A1 moves to the back room."));
    }
}
