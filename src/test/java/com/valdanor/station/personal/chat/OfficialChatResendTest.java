package com.valdanor.station.personal.chat;

import static com.valdanor.station.personal.chat.OfficialChatJobTest.lastStatus;
import static com.valdanor.station.personal.chat.OfficialChatJobTest.openChatFromMineTab;
import static com.valdanor.station.personal.chat.OfficialChatJobTest.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.valdanor.station.R;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * The chat's failed send: a text the server didn't take stays listed, marked for resending (its
 * status 2), and a tap on the mark sends it once the server is back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfficialChatResendTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = OfficialChatJobTest.startWithChatStation();
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void aTextTheServerDidNotTakeIsMarkedAndResentByATap() throws InterruptedException {
        OfficialChatActivity chat = openChatFromMineTab();
        String host = server.host().substring(0, server.host().lastIndexOf(':'));
        server.takeDown(host);
        ((EditText) chat.findViewById(R.id.et_input)).setText("快递柜打不开");
        Thread.sleep(600);
        chat.findViewById(R.id.tv_send).performClick();

        RecyclerView list = chat.findViewById(R.id.rv_message);
        ApiBackend.await(() -> shownText(list, "快递柜打不开") != null
                && shownText(list, "快递柜打不开").findViewById(R.id.resend_status).getVisibility() == View.VISIBLE, 20000);
        View resend = shownText(list, "快递柜打不开").findViewById(R.id.resend_status);
        assertEquals("a failed text offers a resend", View.VISIBLE, resend.getVisibility());
        assertEquals(2, lastStatus());
        assertTrue(server.table("chat_messages").isEmpty());

        server.bringUp(host);
        Thread.sleep(600);
        resend.performClick();
        ApiBackend.await(() -> lastStatus() == 1, 20000);
        assertEquals(1, lastStatus());
        assertEquals(1, server.table("chat_messages").size());
        assertEquals("快递柜打不开", server.table("chat_messages").values().iterator().next().get("content").getAsString());
        assertEquals("listed once", 1, ImClient.getLastSessionMessages().size());
    }
}
