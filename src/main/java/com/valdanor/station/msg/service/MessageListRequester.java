/*
 * Posts a tab id, a message cursor and a page item type to the message-center list-item endpoint
 * and passes the parsed reply to a MessageEventListener. A failure shows the server message as a
 * centered toast. A success with a result forwards the message, the tab unread count and the
 * business unread count to the listener.
 */
package com.valdanor.station.msg.service;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.msg.adapter.MessageEventListener;
import com.valdanor.station.msg.model.MessageItemRefreshResponse;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class MessageListRequester {

    public void fetchMessageItems(String tabId, long tabbedMsgCursor, int pageItemType, MessageEventListener listener) {

        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "id", tabbedMsgCursor);
        NullSafeOps.safeMapPut(params, "page_item_type", pageItemType);
        // tab_id is sent only when non-empty, so a null or "" tab queries without that key, while
        // id and page_item_type are always included.
        if (!TextUtils.isEmpty(tabId)) {
            NullSafeOps.safeMapPut(params, "tab_id", tabId);
        }

        // Exceptions thrown while building or posting the request are only printed, and the
        // listener then gets no call.
        try {
            RequestUtil.postJsonMap("/api/orion/basic/message/center/list/item", null, params, new JsonCallback<MessageItemRefreshResponse>() {
                @Override
                public void onFailure(int errorCode, String msg) {
                    super.onFailure(errorCode, msg);
                    ToastUtil.showTextCentered(msg);
                }

                @Override
                public void onSuccess(int templateId, MessageItemRefreshResponse object) {
                    handleResponse(templateId, (MessageItemRefreshResponse) object);
                }

                public void handleResponse(int templateId, MessageItemRefreshResponse response) {

                    // onSuccess is overridden, so this super call is what still runs the base
                    // callback's success handling before the null checks.
                    super.onSuccess(templateId, response);

                    if(response == null || response.result == null) {
                        return;
                    }

                    // With a null listener the request still runs, but its reply is dropped; a
                    // missing response or result is also dropped silently.
                    if(listener != null) {
                        listener.onItemEvent(response.result.message, (int) response.result.tabUnread, response.result.businessUnread);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
