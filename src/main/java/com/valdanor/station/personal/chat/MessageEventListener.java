/*
 * Receives message sync events, logs each batch and forwards it to ChatAdapter on the UI thread:
 * additions go to appendMessages, deletions to removeMessages and changes to updateMessages.
 * setChatAdapter must be called before any event arrives. onAdded records each new msgId in the
 * adapter's trackedMsgIds before it posts the append, so the ids are present when exposures are
 * reported. It also clears the unread count 500 ms later when the batch holds a customer-service
 * message.
 */
package com.valdanor.station.personal.chat;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.service.SyncEventService;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.List;

/**
 * 消息事件接口监听
 */
public class MessageEventListener implements SyncEventService.SyncListener<Message> {
    private ChatAdapter chatAdapter;

    /**
     * Logs the messages from last to first, or a single line when the list is null or empty;
     * action names the event that produced the batch.
     */
    private void logMessages(List<Message> messages, String action) {
        if (messages == null || NullSafeOps.safeListSize(messages) == 0) {
            Logger.i("MessageEventListener", "notifySessionMessageChanged, list is empty");
            return;
        }
        for (int i=NullSafeOps.safeListSize(messages) - 1; i>=0; i--) {
            Logger.i("MessageEventListener",  action + " notifySessionMessage "+ NullSafeOps.safeListGet(messages,i).toString());
        }
    }

    @Override
    public void onCodeSyncFinished() {
    }

    @Override
    public void onAdded(List<Message> list) {
        logMessages(list, "onAdd");

        boolean readNeeded = false;

        if (list != null) {
            Iterator iterator = NullSafeOps.safeListIterator(list);
            while (iterator.hasNext()) {
                Message message = (Message) iterator.next();
                if (ImClient.isCustomerServiceMessage(message)) readNeeded = true;
                // Messages without a msgId are not recorded, so appendMessages skips the id-gated
                // exposure reports for them.
                if (message != null && !TextUtils.isEmpty(message.getMsgId())) {
                    chatAdapter.trackedMsgIds.add(message.getMsgId());
                }
            }
        }

        if (readNeeded) {
            // The clear runs once per batch on the Chat pool, however many customer-service
            // messages arrived.
            ThreadPool.getInstance().delayTask(ThreadBiz.Chat, "", new Runnable() {
                @Override
                public void run() {
                    ImClient.clearUnreadCount();
                }
            }, 500L);
        }

        // The adapter is changed only on the UI thread; the list arrives as an Object and is cast
        // back before use.
        SafeInvoker.acceptOnUiThread(list, new ValueConsumer() {
            @Override
            public void accept(Object o) {
                handle((List) o);
            }

            public void handle(List<Message> list) {
                chatAdapter.appendMessages(list);
            }
        });
    }

    @Override
    public void onDeleted(List<Message> list) {
        logMessages(list, "onDelete");

        SafeInvoker.acceptOnUiThread(list, new ValueConsumer() {
            @Override
            public void accept(Object o) {
                handle((List) o);
            }

            public void handle(List<Message> list) {
                chatAdapter.removeMessages(list);
            }
        });
    }

    @Override
    public void onChanged(List<Message> list) {
        logMessages(list, "onUpdate");

        SafeInvoker.acceptOnUiThread(list, new ValueConsumer() {
            @Override
            public void accept(Object o) {
                handle((List) o);
            }

            public void handle(List<Message> list) {
                chatAdapter.updateMessages(list);
            }
        });
    }

    public void setChatAdapter(ChatAdapter chatAdapter) {
        this.chatAdapter = chatAdapter;
    }
}
