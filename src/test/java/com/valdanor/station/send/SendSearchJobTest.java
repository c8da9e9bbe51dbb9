package com.valdanor.station.send;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Send search (route send_search, as the send page's search entry opens it): for a station with
 * self-post, home shows the send tab, whose page opens the search; a sender's mobile entered and
 * searched finds that sender's send task, and only it; an unknown sender's finds none.
 */
@RunWith(RobolectricTestRunner.class)
public class SendSearchJobTest {

    private StationHome station;
    private StationServer server;

    @Before
    public void setUp() throws Exception {
        station = StationHome.start();
        server = station.server;
        JsonObject selfPost = new JsonObject();
        selfPost.addProperty("name", "退货暂存");
        selfPost.addProperty("guide_background_image_url", "");
        server.table("accounts").get(StationHome.MOBILE).add("self_post", selfPost);
        task(101, "13700001234", "Han Mei");
        task(102, "13700005678", "Wang Fang");
    }

    @After
    public void tearDown() {
        station.stop();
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

    /** The send tasks the search's list shows (its rows, the load-more footer left out). */
    private static List<TaskListData.TaskItem> listed(RecyclerView list) {
        List<TaskListData.TaskItem> tasks = new ArrayList<>();
        for (Object row : ((LoadMoreAdapter) list.getAdapter()).getItems()) {
            if (row instanceof TaskListData.TaskItem) {
                tasks.add((TaskListData.TaskItem) row);
            }
        }
        return tasks;
    }

    @Test
    public void findsTheSendersTask() throws Exception {
        MainActivity main = station.home();
        View sendTab = main.findViewById(R.id.layout_send_tab);
        advanceUntil(() -> sendTab.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, sendTab.getVisibility());
        assertEquals("退货暂存", ((TextView) sendTab.findViewById(R.id.tv_tab)).getText().toString());
        sendTab.performClick();
        advanceUntil(() -> main.findViewById(R.id.send_main_search_entry) != null);
        View searchEntry = main.findViewById(R.id.send_main_search_entry);
        assertNotNull("no send page", searchEntry);
        searchEntry.performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SendSearchAcitvity.class.getName(), open.getComponent().getClassName());
        SendSearchAcitvity page = Robolectric.buildActivity(SendSearchAcitvity.class, open).setup().get();

        EditTextWithDelete input = page.findViewById(R.id.edit_code);
        input.setText("13700001234");
        Thread.sleep(600); // taps within 500 ms of another are ignored
        page.findViewById(R.id.search_button).performClick();
        RecyclerView list = page.findViewById(R.id.task_list);
        // the task's row laid out, its tags placed
        advanceUntil(() -> listed(list).size() == 1 && list.getLayoutManager().findViewByPosition(0) != null
                && list.getLayoutManager().findViewByPosition(0).findViewById(R.id.tag_container) != null);
        assertEquals(1, listed(list).size());
        assertEquals("Han Mei", listed(list).get(0).getSenderName());
        assertNotNull(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.tag_container));

        input.setText("13700009999");
        Thread.sleep(600);
        page.findViewById(R.id.search_button).performClick();
        advanceUntil(() -> listed(list).isEmpty());
        assertEquals(0, listed(list).size());
    }
}
