package com.valdanor.station.msg;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.msg.detail.MessageDetailActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The message center (route station_msg_main, the mine tab's message row): the station's
 * messages newest first with the unread one marked and counted; a message opens its detail page.
 * The operation reminders have their own list.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7601", "13800000601", "s3cret", "Message Station", "ST601");
        message("601", "货架调整", 1765000000000L, 1);
        message("602", "系统升级通知", 1765000100000L, 0);
    }

    private JsonObject message(String id, String title, long time, int read) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("title", title);
        m.addProperty("gmt_create", time);
        m.addProperty("process_type", 0);
        m.addProperty("read_status", read);
        server.table("messages").put(id, m);
        return m;
    }

    private void signIn() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000601");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void listsMessagesWithTheUnreadOneAndOpensIt() throws InterruptedException {
        signIn();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());

        RouteNavigator.getInstance().navigateByUrl(RuntimeEnvironment.getApplication(), "station_msg_main");
        Intent intent = app.getNextStartedActivity();
        assertEquals(MsgMainActivity.class.getName(), intent.getComponent().getClassName());
        MsgMainActivity activity = Robolectric.buildActivity(MsgMainActivity.class, intent).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.msg_recycler_view);
        // two messages and the list's footer
        ApiBackend.await(() -> list.getChildCount() == 3, 10000);

        View newest = list.getChildAt(0);
        assertEquals("系统升级通知", ((TextView) newest.findViewById(R.id.tv_message_title)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.unread_dot).getVisibility());
        // gmt_create is in milliseconds: the row shows the day and minute it was sent
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(1765000100000L)),
                ((TextView) newest.findViewById(R.id.tv_message_time)).getText().toString());
        View older = list.getChildAt(1);
        assertEquals("货架调整", ((TextView) older.findViewById(R.id.tv_message_title)).getText().toString());
        assertEquals(View.GONE, older.findViewById(R.id.unread_dot).getVisibility());
        assertEquals("未读消息 1 条", ((TextView) activity.findViewById(R.id.tv_msg_unread)).getText().toString());

        newest.performClick();
        Intent detail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("602", detail.getStringExtra("id"));
    }

    /** The operation reminders (route new_message_list) list only the reminders. */
    @Test
    public void remindersListOnlyTheReminders() throws InterruptedException {
        message("603", "春节营业安排", 1765000200000L, 0).addProperty("announcement", 1);
        signIn();

        RouteNavigator.getInstance().navigateByUrl(RuntimeEnvironment.getApplication(), "new_message_list");
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageAnnouncementActivity.class.getName(), intent.getComponent().getClassName());
        MessageAnnouncementActivity activity = Robolectric.buildActivity(MessageAnnouncementActivity.class, intent).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.msg_recycler_view);
        // the reminder and the list's footer
        ApiBackend.await(() -> list.getChildCount() == 2, 10000);
        assertEquals("春节营业安排", ((TextView) list.getChildAt(0).findViewById(R.id.tv_message_title)).getText().toString());
    }
}
