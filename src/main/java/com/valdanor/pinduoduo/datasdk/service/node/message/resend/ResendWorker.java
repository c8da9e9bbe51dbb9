/*
 * Drives resending for one identifier. The first start loads persisted pending messages into the
 * shared queue and launches a send loop; each enqueue saves and queues one message and launches
 * another loop. Every loop drains the same queue, sends each message through the remote sender,
 * writes the outcome back with a status, and deletes the message's stored row. Loops may run at
 * once, and the queue hands each message to only one of them.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message.resend;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.TempMessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.service.node.message.MessageUpdateNode;
import com.valdanor.pinduoduo.datasdk.service.node.message.resend.queue.MessageQueue2;
import com.valdanor.pinduoduo.datasdk.service.node.message.resend.queue.RemoteSender;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class ResendWorker {
    private volatile Context context;
    private volatile boolean started = false;
    private MessageQueue2 queue;
    private volatile String identifier = "";

    public ResendWorker(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;
        this.queue = new MessageQueue2(context, identifier);
    }

    private void startTasks() {
        queue.load();
        DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "MsgResendTask startTasks identifier " + identifier);
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.ChatMSQueue,
                "MsgResendTask#startTasks",
                new SendLoop(queue, context, identifier));
    }

    /**
     * The started flag, checked under the worker's lock, makes load and the first loop run once
     * per worker however often start is called.
     */
    public void start() {
        synchronized (this) {
            if (!started) {
                started = true;
                startTasks();
            }
        }
    }

    public boolean enqueue(Message msg) {
        synchronized (this) {
            queue.offer(msg);
            // A fresh loop per enqueue picks the message up even when earlier loops have already
            // found the queue empty and returned.
            ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.ChatMSQueue,
                    "MsgResendTask#putTaskToQueue",
                    new SendLoop(queue, context, identifier));
        }
        return false;
    }

    public static class SendLoop implements Runnable {
        private MessageUpdateNode sender;
        private RemoteSender remoteSender;
        private TempMessageDao dao;
        private MessageQueue2 queue;
        private Context context;
        private String identifier;

        public SendLoop(MessageQueue2 queue, Context context, String identifier) {
            this.queue = queue;
            sender = new MessageUpdateNode(context, identifier);
            dao = new TempMessageDao(context, identifier);
            remoteSender = new RemoteSender(identifier);
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        public void run() {
            DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "sendMessage start identifier " + identifier);
            // Ends as soon as poll finds the queue empty; it never waits for new messages.
            while (true) {
                Message msg = queue.poll();
                if (msg == null) {
                    return;
                }
                RemoteSender.SendResult result = remoteSender.send(msg);
                // status 3 means the message was deleted locally, so nothing is written back
                if (result.status != 3) {
                    // A returned message means the server accepted it and carries its new msgId,
                    // time and signature, so that copy is saved with status 1; otherwise the
                    // original is saved with status 2.
                    if (result.message != null) {
                        result.message.setStatus(1);
                        sender.insertAndNotify(result.message);
                    } else {
                        msg.setStatus(2);
                        sender.insertAndNotify(msg);
                    }
                }

                // The stored row is found by local id and deleted on every outcome, including
                // status 3, so the message is not loaded again on a later start.
                TempMessagePO tempMessagePO = dao.getByLocalId(UnboxGuard.unboxLong(msg.getId()));
                queue.remove(tempMessagePO);
            }
        }
    }

}
