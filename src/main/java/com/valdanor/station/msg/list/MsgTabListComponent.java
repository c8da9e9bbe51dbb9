package com.valdanor.station.msg.list;

import android.content.Context;
import android.view.View;

import com.valdanor.station.msg.adapter.MessageCallback;
import com.valdanor.station.msg.bean.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * The message center's list (MsgMainTabListFragment): a {@link MsgListComponent} with the page's
 * params, its unread count and a message refreshed in place.
 */
public class MsgTabListComponent extends MsgListComponent {
    private Map<String, String> pageParams = new HashMap<>();

    public MsgTabListComponent(Context context, MessageCallback callback, int announcement) {
        super(context, callback, announcement);
    }

    public void setPageParams(Map<String, String> pageParams) {
        this.pageParams = pageParams == null ? new HashMap<>() : pageParams;
    }

    public Map<String, String> getPageParams() {
        return pageParams;
    }

    public void setListVisible(boolean visible) {
        if (recyclerView != null) {
            recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The unread count; the scene (route, item refresh) says where it came from. */
    public void showUnreadCount(int count, String scene) {
        showUnreadCount(String.valueOf(count));
    }

    public void refreshMessage(Message message, int position) {
        addMessage(message);
    }
}
