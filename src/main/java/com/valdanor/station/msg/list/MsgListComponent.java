package com.valdanor.station.msg.list;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.msg.adapter.MessageCallback;
import com.valdanor.station.msg.adapter2.MessageAdapter;
import com.valdanor.station.msg.bean.Message;
import com.valdanor.station.network.RequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A message list of one kind (announcement 0: the message center's messages, 1: operation
 * reminders): an unread tip above the messages, page by page from the server, pulled down to
 * reload; a message opens its page (MessageAdapter).
 */
public class MsgListComponent {
    private static final int PAGE_SIZE = 20;

    protected final Context context;
    protected final MessageCallback callback;
    protected final int announcement;
    protected MessageAdapter adapter;
    protected TextView unreadView;
    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    private final List<Object> messages = new ArrayList<>();
    private int page;

    public MsgListComponent(Context context, MessageCallback callback, int announcement) {
        this.context = context;
        this.callback = callback;
        this.announcement = announcement;
    }

    public View createView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.station_msg_list_component, parent, false);
        unreadView = view.findViewById(R.id.tv_msg_unread);
        refreshLayout = view.findViewById(R.id.msg_refresh_layout);
        recyclerView = view.findViewById(R.id.msg_recycler_view);
        adapter = new MessageAdapter(context, callback, "message_center", String.valueOf(announcement));
        adapter.setRefreshLayout(refreshLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        adapter.setRecyclerView(recyclerView);
        adapter.setLoadMoreListener(() -> load(page + 1));
        refreshLayout.setOnRefreshListener(this::refresh);
        return view;
    }

    public void setUnreadVisible(boolean visible) {
        NullSafeOps.safeSetVisibility(unreadView, visible ? View.VISIBLE : View.GONE);
    }

    /** The unread count as the server gives it; none (empty or "0") hides the tip. */
    public void showUnreadCount(String count) {
        if (unreadView == null) {
            return;
        }
        boolean none = count == null || count.isEmpty() || "0".equals(count);
        NullSafeOps.safeSetText(unreadView, none ? "" : "未读消息 " + count + " 条");
        unreadView.setVisibility(none ? View.GONE : View.VISIBLE);
    }

    /** Shows the message again as the server now has it (read, say). */
    public void addMessage(Message message) {
        if (adapter != null && message != null) {
            adapter.updateMessage(message);
        }
    }

    /** Reloads from the first page. */
    public void refresh() {
        load(1);
    }

    private void load(final int pageToLoad) {
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "announcement", String.valueOf(announcement));
        NullSafeOps.safeMapPut(params, "page", String.valueOf(pageToLoad));
        NullSafeOps.safeMapPut(params, "page_size", String.valueOf(PAGE_SIZE));
        RequestUtil.postForm("/api/orion/basic/message/center/list", null, params, new JsonCallback<MessageListResponse>() {
            @Override
            public void onSuccess(int code, MessageListResponse response) {
                super.onSuccess(code, response);
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                if (response == null || !response.success || response.result == null) {
                    PLog.e("MsgListComponent", "message list failed, page " + pageToLoad);
                    adapter.finishLoadMore(false);
                    return;
                }
                page = pageToLoad;
                if (pageToLoad == 1) {
                    messages.clear();
                }
                if (response.result.list != null) {
                    messages.addAll(response.result.list);
                }
                List<Object> items = new ArrayList<>(messages);
                if (items.isEmpty()) {
                    items.add(NO_MESSAGE);
                }
                adapter.setItems(items);
                adapter.finishLoadMore(response.result.hasMore);
                adapter.setHasMore(response.result.hasMore);
                showUnreadCount(response.result.unread);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                adapter.finishLoadMore(false);
            }
        });
    }

    /** The empty-list marker of MessageAdapter (its view type 5). */
    private static final Integer NO_MESSAGE = 5;

    /** A page of messages: the messages, whether more follow, the unread count of the kind. */
    public static class MessageListResponse extends StationBaseHttpEntity {
        @SerializedName("result")
        public MessageListResult result;
    }

    public static class MessageListResult {
        @SerializedName("list")
        public List<Message> list;
        @SerializedName("has_more")
        public boolean hasMore;
        @SerializedName("unread")
        public String unread;
    }
}
