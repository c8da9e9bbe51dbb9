/*
 * Sends one message to the server and blocks the caller until the outcome is known. Each attempt
 * runs on an io thread: the message is prepared, checked against the local message store, then
 * sent over HTTP, and the callbacks fill a SendResult and release a one-count latch the caller
 * waits on. send repeats the attempt while an outcome has status 1 and no message, up to three
 * attempts.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message.resend.queue;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.service.httpcall.MsgSendHttpCall;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RemoteSender {
    private String identifier;

    /**
     * Written by callback threads and read by the waiting thread, hence volatile. A non-null
     * message means success; otherwise status holds the outcome: 0 by default or on timeout, 2
     * when prepare failed, 3 when the message is gone locally, or the Integer code the HTTP call
     * passed.
     */
    public static class SendResult {
        public volatile Message message;
        public volatile int status;
    }

    public RemoteSender(String identifier) {
        this.identifier = identifier;
    }

    private SendResult sendAndWait(Message message) {
        DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "repeat msg id is " + message.getId() + " identifier " + identifier);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        SendResult result = new SendResult();
        ThreadPool.getInstance().ioTask(ThreadBiz.Chat, "MsgSendToRemote#repeat", () -> {
            sendToRemote(message, countDownLatch, result);
        });

        try {
            // Waits 20 × 10,000 = 200,000 ms, that is 200 seconds. On timeout or interrupt the
            // latch is counted down here, so late callbacks see a count other than 1 and leave the
            // returned result untouched.
            boolean ok = countDownLatch.await(20 * 10_000, TimeUnit.MILLISECONDS);
            if (!ok) {
                countDownLatch.countDown();
                DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "sendMessage timeout msg localId is " + message.getId());
            }
        } catch (InterruptedException e) {
            countDownLatch.countDown();
            // Restores the interrupt flag that catching the exception cleared, so the caller can
            // still see it.
            Thread.currentThread().interrupt();
            DataSdkLogger.error("msg_queue_msg_auto_resend_queue", "sendMessage InterruptedException error msg localId is " + message.getId());
        }
        return result;
    }


    private void prepareMessage(final String identifier, Message message, final RequestCallback<Message> callback) {
        if (message == null) {
            // A null message fails at once through the callback, so sendToRemote sets status 2 and
            // releases the latch instead of leaving the caller waiting for the timeout.
            callback.onError("msg empty", null);
        } else {
            message.prepare(identifier, new RequestCallback<Message>() {
                @Override
                public void onSuccess(Message data) {
                    DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "onSuccess prepare msg id is " + data.getId());
                    callback.onSuccess(data);
                }

                @Override
                public void onError(String err, Object extra) {
                    DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "onError prepare msg id is " + message.getId());
                    callback.onError(err, extra);
                }
            });
        }
    }

    private void sendToRemote(Message message, final CountDownLatch countDownLatch, final SendResult result) {
        prepareMessage(identifier, message, new RequestCallback<Message>() {
            @Override
            public void onSuccess(Message data) {

                // A count other than 1 means the caller already stopped waiting, so nothing is
                // checked or sent.
                if (countDownLatch.getCount() != 1) {
                    return;
                }

                //如果此时消息被删除，则不发送
                if (SdkInstance.getInstance(identifier).getMessageSyncService().getMessageById(UnboxGuard.unboxLong(data.getId())) == null) {
                    result.status = 3;
                    DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "onError send msg localId is " + data.getId() + " message deleted ");
                    countDownLatch.countDown();
                    return;
                }

                MsgSendHttpCall.send(data, identifier, new RequestCallback<MsgSendHttpCall.Response>() {
                    @Override
                    public void onSuccess(MsgSendHttpCall.Response response) {
                        if (countDownLatch.getCount() != 1) {
                            return;
                        }

                        data.setMsgId(response.msgId);
                        data.setTime(response.ts);
                        data.getMessageExt().signature = response.signature;
                        result.message = data;
                        DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "onSuccess send msg localId is " + data.getId() + " msg msgId is " + data.getMsgId());
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(String err, Object extra) {
                        if (countDownLatch.getCount() != 1) {
                            return;
                        }

                        // A non-Integer extra gives status 0, which send returns without retrying;
                        // only a code of 1 leads to another attempt.
                        result.status = extra instanceof Integer ? UnboxGuard.unboxInteger((Integer) extra) : 0;
                        DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "onError send msg localId is " + data.getId() + " errMessage " + err);
                        countDownLatch.countDown();
                    }
                });

            }

            @Override
            public void onError(String err, Object extra) {
                if (countDownLatch.getCount() != 1) {
                    return;
                }
                result.status = 2;
                countDownLatch.countDown();
            }
        });
    }

    // tries up to three times while no message came back and the status is 1
    public SendResult send(Message message) {
        // Example: the first attempt fails with code 1, so it runs again; the second succeeds and
        // its result, with message set, is returned. A timeout leaves status 0 and message null,
        // so it returns after one attempt. The third attempt's result is returned whatever it
        // holds.
        SendResult result = sendAndWait(message);
        if (result.message != null) {
            return result;
        }

        if (result.status != 1) {
            return result;
        }

        result = sendAndWait(message);
        if (result.message != null) {
            return result;
        }

        if (result.status != 1) {
            return result;
        }

        result = sendAndWait(message);
        return result;
    }
}
