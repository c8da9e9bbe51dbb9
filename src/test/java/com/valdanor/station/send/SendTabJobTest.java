package com.valdanor.station.send;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.send.entity.TaskListData;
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
 * The send tab (退货暂存) of a station with self-post, opened from home: its list of the station's
 * send tasks by tab, and what a task's row and the tab's header do.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTabJobTest {

    private StationHome station;
    private StationServer server;
    private JsonObject selfPost;

    @Before
    public void setUp() throws Exception {
        station = StationHome.start();
        server = station.server;
        selfPost = new JsonObject();
        selfPost.addProperty("name", "退货暂存");
        selfPost.addProperty("guide_background_image_url", "");
        selfPost.addProperty("open", true);
        selfPost.addProperty("finish_course", true);
        server.table("accounts").get(StationHome.MOBILE).add("self_post", selfPost);
        task(201, "1", "13700001234", "Han Mei");
        task(202, "1", "13700005678", "Wang Fang");
        task(203, "7", "13700009012", "Zhou Jie");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private void task(long id, String status, String phone, String sender) {
        JsonObject t = new JsonObject();
        t.addProperty("task_id", id);
        t.addProperty("task_status", status);
        t.addProperty("task_status_desc", "1".equals(status) ? "待收件" : "已完成");
        t.addProperty("phone", phone);
        t.addProperty("sender_name", sender);
        t.addProperty("sender_addr_detail", "Nanjing Road " + id);
        t.addProperty("mail_order_sn", "MO" + id);
        t.addProperty("pick_code", "P" + id);
        t.addProperty("receiver_name", "Li Lei");
        t.addProperty("receiver_full_addr_detail", "Shanghai Pudong Century Avenue " + id);
        server.table("send_tasks").put(String.valueOf(id), t);
    }

    /** Home, its send tab tapped: the send page's first tab once its list came. */
    private MainActivity sendTab() throws Exception {
        MainActivity main = station.home();
        View sendTab = main.findViewById(R.id.layout_send_tab);
        advanceUntil(() -> sendTab.getVisibility() == View.VISIBLE);
        sendTab.performClick();
        advanceUntil(() -> list(main) != null && !listed(list(main)).isEmpty());
        return main;
    }

    /** The list of the send page's first tab. */
    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.body);
    }

    /** The send tasks a list shows (its rows, the load-more footer left out). */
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
    public void listsTheTasksWaitingToBeReceived() throws Exception {
        MainActivity main = sendTab();
        RecyclerView list = list(main);
        assertEquals(2, listed(list).size());
        assertEquals("Wang Fang", listed(list).get(0).getSenderName());
        assertEquals("Han Mei", listed(list).get(1).getSenderName());
        TabLayout tabs = main.findViewById(R.id.send_main_tab_layout);
        advanceUntil(() -> "待收件(2)".equals(String.valueOf(tabs.getTabAt(0).getText())));
        assertEquals("待收件(2)", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("已完成(1)", String.valueOf(tabs.getTabAt(5).getText()));
    }
}
