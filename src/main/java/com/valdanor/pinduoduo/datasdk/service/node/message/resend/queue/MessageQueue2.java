/*
 * Keeps pending resend messages in an in-memory queue backed by a persisted store, so they outlive
 * a restart. offer writes to both, load refills memory from the store, poll takes from memory
 * only, and remove deletes only the stored row.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message.resend.queue;

import android.content.Context;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageQueue2 {
    private Context context;
    private String identifier;
    private TempMessageStore store;
    private LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();

    public MessageQueue2(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;
        this.store = new TempMessageStore(context, identifier);
    }

    public void load() {
        Iterator iterator = NullSafeOps.safeListIterator(store.loadAll());
        while (iterator.hasNext()) {
            Message msg = (Message) iterator.next();
            try {
                // The queue has no capacity limit, so put does not wait; it throws only when the
                // thread is interrupted, and then that message is logged and skipped.
                queue.put(msg);
            } catch (InterruptedException e) {
                DataSdkLogger.error("msg_queue_msg_auto_resend_queue", "init " + Log.getStackTraceString(e));
            }
        }
    }

    public boolean offer(Message msg) {
        try {
            // Saved before queueing, so if put is interrupted the row stays stored, false is
            // returned, and a later load picks it up.
            store.save(msg);
            queue.put(msg);
            return true;
        } catch (InterruptedException e) {
            DataSdkLogger.error("msg_queue_msg_auto_resend_queue", "put " + Log.getStackTraceString(e));
        }
        return false;
    }

    public Message poll() {
        return queue.poll();
    }

    public void remove(TempMessagePO message) {
        store.delete(message);
    }
}
