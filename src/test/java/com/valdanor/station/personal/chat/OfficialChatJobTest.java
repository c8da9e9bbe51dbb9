package com.valdanor.station.personal.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.sync.SyncPushManager;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The chat with the station's customer service: the mine tab's chat entry routes "official_chat";
 * a text typed and sent shows in the list at once, goes to the server, and stays listed as sent.
 * With chat type 1 the entry's tap also syncs the chat's inbox before the chat opens, and the
 * service's cards come with it: a tapped button of a card (a rating, a course answer's
 * resolved/unresolved, a card's one button) is kept by the service and the card shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfficialChatJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = startWithChatStation();
    }

    /** The stand-in, with a station whose mine tab offers the chat ("official_chat"). */
    static StationServer startWithChatStation() throws IOException {
        StationServer server = ApiBackend.start();
        JsonObject account = ApiBackend.stationAccount(server, "7301", "13500007777", "s3cret", "Chat Station", "ST301");
        JsonObject chat = new JsonObject();
        chat.addProperty("type", 2);
        chat.addProperty("url", "official_chat");
        chat.addProperty("title", "站点客服"); // not the layout's own text, so the wait below holds until the answer
        JsonObject personal = new JsonObject();
        personal.add("chat", chat);
        account.add("personal", personal);
        return server;
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void sentTextIsListedAndReachesTheService() throws InterruptedException {
        OfficialChatActivity chat = openChatFromMineTab();
        View send = chat.findViewById(R.id.tv_send);
        assertEquals("nothing to send while the input is empty", View.GONE, send.getVisibility());
        ((EditText) chat.findViewById(R.id.et_input)).setText("包裹什么时候到");
        assertEquals(View.VISIBLE, send.getVisibility());
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        send.performClick();

        RecyclerView list = chat.findViewById(R.id.rv_message);
        ApiBackend.await(() -> shownText(list, "包裹什么时候到") != null, 20000);
        assertNotNull("the text is listed", shownText(list, "包裹什么时候到"));
        assertEquals("", ((EditText) chat.findViewById(R.id.et_input)).getText().toString());

        ApiBackend.await(() -> !server.table("chat_messages").isEmpty(), 20000);
        JsonObject sent = server.table("chat_messages").values().iterator().next();
        assertEquals("包裹什么时候到", sent.get("content").getAsString());
        assertEquals("7301", sent.getAsJsonObject("from").get("uid").getAsString());
        assertEquals("9", sent.getAsJsonObject("to").get("host_id").getAsString());

        // the app keeps it as sent (status 1) under the server's id, and lists it once
        ApiBackend.await(() -> lastStatus() == 1, 20000);
        assertEquals(1, lastStatus());
        List<Message> kept = ImClient.getLastSessionMessages();
        assertEquals(sent.get("msg_id").getAsString(), kept.get(kept.size() - 1).getMsgId());
        assertEquals(1, server.table("chat_messages").size());
        assertEquals(View.GONE, shownText(list, "包裹什么时候到").findViewById(R.id.resend_status).getVisibility());
    }

    @Test
    public void chatOfTypeOneOpensAndSyncsTheInbox() throws InterruptedException {
        server.table("accounts").get("13500007777").getAsJsonObject("personal").getAsJsonObject("chat").addProperty("type", 1);
        assertNotNull(openChatFromMineTab());
        ApiBackend.await(() -> server.requests().contains("POST /openapi/prairie/chat/inbox/sync"), 20000);
        assertTrue("the tap's sync reached the service", server.requests().contains("POST /openapi/prairie/chat/inbox/sync"));
    }

    @Test
    public void aRatingCardKeepsTheRatingPicked() throws InterruptedException {
        JsonObject card = JsonParser.parseString("{\"title\": \"请评价本次服务\", \"comment_list\": ["
                + "{\"button_id\": \"good\", \"text\": \"满意\"}, {\"button_id\": \"fair\", \"text\": \"一般\"},"
                + " {\"button_id\": \"bad\", \"text\": \"不满意\"}]}").getAsJsonObject();
        RecyclerView list = openWithServiceCard(50, card).findViewById(R.id.rv_message);
        ApiBackend.await(() -> shown(list, R.id.rate_first_item) != null, 20000);
        shown(list, R.id.rate_first_item).performClick();
        ApiBackend.await(() -> shown(list, R.id.rate_first_item).getVisibility() == View.GONE, 20000);

        assertEquals("good", card.getAsJsonObject("comment").get("button_id").getAsString());
        assertEquals("满意", ((TextView) ((ViewGroup) shown(list, R.id.rate_second_item)).getChildAt(1)).getText().toString());
    }

    @Test
    public void aCourseTappedInTheWelcomeIsAnswered() throws InterruptedException {
        server.table("chat_courses").put("11", JsonParser.parseString("{\"title\": \"入库时扫不出单号怎么办\","
                + " \"resolved\": {\"text\": \"已解决\", \"button_id\": \"resolved\"},"
                + " \"unresolved\": {\"text\": \"未解决\", \"button_id\": \"unresolved\"}}").getAsJsonObject());
        JsonObject card = JsonParser.parseString("{\"key\": \"mdkd_custom_service_link_template\", \"data\": {\"card_info\": {"
                + "\"content\": \"您好，请问有什么可以帮您？\", \"course_sort_list\": [{\"course_sort_name\": \"入库\", \"count\": 1,"
                + " \"course_list\": [{\"course_name\": \"入库教程\", \"course_id\": \"11\", \"course_sort_id\": \"1\"}]}]}}}").getAsJsonObject();
        RecyclerView list = openWithServiceCard(64, card).findViewById(R.id.rv_message);
        ApiBackend.await(() -> shown(list, R.id.tv_question) != null, 20000);
        ((View) shown(list, R.id.tv_question).getParent()).performClick();

        // the tapped course goes out as the station's text (kept as sent), and the service answers
        // it with the course's card
        ApiBackend.await(() -> courseAnswers().size() == 1 && lastStatus() == 1, 20000);
        assertEquals("入库教程", courseAnswers().get(0).getAsJsonObject("info").getAsJsonObject("data").get("course_name").getAsString());
        assertEquals(1, lastStatus());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertNotNull(shownText(list, "入库教程"));
    }

    /** The service's course answer cards to the station in the stand-in's chat. */
    private List<JsonObject> courseAnswers() {
        List<JsonObject> answers = new java.util.ArrayList<>();
        synchronized (server.table("chat_messages")) {
            for (JsonObject m : server.table("chat_messages").values()) {
                if (m.has("info") && m.getAsJsonObject("info").has("key")
                        && "mdkd_course_answer_template".equals(m.getAsJsonObject("info").get("key").getAsString())) {
                    answers.add(m);
                }
            }
        }
        return answers;
    }

    @Test
    public void aCourseAnswerKeepsItsResolvedTap() throws InterruptedException {
        JsonObject card = JsonParser.parseString("{\"key\": \"mdkd_course_answer_template\", \"data\": {"
                + "\"title\": \"入库时扫不出单号怎么办\", \"course_id\": \"11\", \"course_name\": \"入库教程\","
                + " \"resolved\": {\"text\": \"已解决\", \"button_id\": \"resolved\"},"
                + " \"unresolved\": {\"text\": \"未解决\", \"button_id\": \"unresolved\"}}}").getAsJsonObject();
        RecyclerView list = openWithServiceCard(64, card).findViewById(R.id.rv_message);
        ApiBackend.await(() -> shown(list, R.id.layout_left) != null, 20000);
        shown(list, R.id.layout_left).performClick();
        ApiBackend.await(() -> !shown(list, R.id.layout_right).isEnabled(), 20000);

        assertEquals(1, card.getAsJsonObject("data").getAsJsonObject("resolved").get("button_status").getAsInt());
        assertEquals(0xFFE53B43, ((TextView) shown(list, R.id.text_left)).getCurrentTextColor());
        assertFalse(shown(list, R.id.layout_left).isEnabled());
    }

    @Test
    public void aCardsButtonIsDoneOnceTapped() throws InterruptedException {
        JsonObject card = JsonParser.parseString("{\"key\": \"dsd-reception-preclose-card\", \"data\": {"
                + "\"content\": \"本次咨询即将结束，还有其他问题吗？\", \"button_text\": \"继续咨询\","
                + " \"button_click_action\": {\"button_id\": \"continue_consult\"}}}").getAsJsonObject();
        RecyclerView list = openWithServiceCard(64, card).findViewById(R.id.rv_message);
        ApiBackend.await(() -> shown(list, R.id.layout_action) != null, 20000);
        assertTrue(shown(list, R.id.layout_action).isEnabled());
        shown(list, R.id.layout_action).performClick();
        ApiBackend.await(() -> !shown(list, R.id.layout_action).isEnabled(), 20000);

        assertEquals(1, card.getAsJsonObject("data").get("status").getAsInt());
        assertFalse(shown(list, R.id.layout_action).isEnabled());
    }

    @Test
    public void aTextTheServiceEditsIsChangedInPlace() throws InterruptedException {
        JsonObject info = new JsonObject();
        info.addProperty("content", "明天到");
        openWithServiceCard(0, info);
        Message before = lastMessage();
        JsonObject edit = JsonParser.parseString("{\"chat_type_id\": 26, \"type\": 1002, \"from\": {\"host_id\": \"9\", \"user_type\": \"26\"},"
                + " \"to\": {\"uid\": \"7301\", \"user_type\": \"25\"}, \"info\": {\"update_type\": 1, \"update_content\": \"后天到\"}}").getAsJsonObject();
        edit.getAsJsonObject("info").addProperty("msg_id", before.getMsgId());
        edit.addProperty("ts", String.valueOf(System.currentTimeMillis() / 1000));
        server.table("chat_messages").put("edit", edit);
        SyncPushManager.getInstance().syncSeqTypes(Collections.singletonList(1)); // as on the app's return to the foreground
        ApiBackend.await(() -> new JsonPrimitive("后天到").equals(lastMessage().getInfo().get("content")), 20000);

        assertEquals("the stored text is edited, not stored anew to be sent", before.getId(), lastMessage().getId());
    }

    /**
     * With chat type 1, a card of the service (message type, info) waiting for the station in the
     * stand-in's chat; the chat opened from the mine tab once the tap's inbox sync has stored it.
     */
    private OfficialChatActivity openWithServiceCard(int type, JsonObject info) throws InterruptedException {
        server.table("accounts").get("13500007777").getAsJsonObject("personal").getAsJsonObject("chat").addProperty("type", 1);
        JsonObject message = JsonParser.parseString("{\"chat_type_id\": 26, \"from\": {\"host_id\": \"9\", \"user_type\": \"26\"},"
                + " \"to\": {\"uid\": \"7301\", \"user_type\": \"25\"}}").getAsJsonObject();
        message.addProperty("type", type);
        message.addProperty("ts", String.valueOf(System.currentTimeMillis() / 1000));
        message.add("info", info);
        server.table("chat_messages").put("card", message);
        return openChatFromMineTab(() -> {
            synchronized (server.table("chat_messages")) {
                return message.has("msg_id") && message.get("msg_id").getAsString().equals(lastMsgId());
            }
        });
    }

    /** The view of the list's rows with the id (the list shown to its end), or null. */
    static View shown(RecyclerView list, int id) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View found = list.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The msg id of the chat's latest stored message, or null with none. */
    static String lastMsgId() {
        List<Message> kept = ImClient.getLastSessionMessages();
        return kept.isEmpty() ? null : kept.get(kept.size() - 1).getMsgId();
    }

    /** Signs in, opens the mine tab and taps its chat entry; the screen it routes to. */
    static OfficialChatActivity openChatFromMineTab() throws InterruptedException {
        return openChatFromMineTab(() -> true);
    }

    /** As {@link #openChatFromMineTab()}, the screen built once ready holds after the tap. */
    static OfficialChatActivity openChatFromMineTab(java.util.function.BooleanSupplier ready) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13500007777");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 20000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        Thread.sleep(600); // the tabs ignore a tap within 500 ms of any earlier one (ClickThrottle)
        main.findViewById(R.id.layout_person_tab).performClick();
        ShadowLooper.idleMainLooper();
        Fragment mine = main.getSupportFragmentManager().findFragmentByTag("PersonalFragment");
        View page = mine.getView();
        ApiBackend.await(() -> "站点客服".contentEquals(((TextView) page.findViewById(R.id.chat)).getText()), 20000);

        Shadows.shadowOf(main).clearNextStartedActivities();
        Thread.sleep(600);
        page.findViewById(R.id.feed_back).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        ApiBackend.await(ready, 20000);
        assertTrue(ready.getAsBoolean());
        assertEquals(OfficialChatActivity.class.getName(), next.getComponent().getClassName());
        OfficialChatActivity chat = Robolectric.buildActivity(OfficialChatActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return chat;
    }

    /** The chat's latest message. */
    static Message lastMessage() {
        List<Message> kept = ImClient.getLastSessionMessages();
        return kept.get(kept.size() - 1);
    }

    /** The status of the chat's latest message (0 sending, 1 sent, 2 failed), -1 with none. */
    static int lastStatus() {
        List<Message> kept = ImClient.getLastSessionMessages();
        return kept.isEmpty() ? -1 : kept.get(kept.size() - 1).getStatus();
    }

    /** The row of the list that shows text, or null. */
    static View shownText(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView summary = list.getChildAt(i).findViewById(R.id.summary);
            if (summary != null && text.contentEquals(summary.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
