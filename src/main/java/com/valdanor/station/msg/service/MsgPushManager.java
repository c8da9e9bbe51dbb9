/*
 * Keeps a queue of Titan pushes and shows them one at a time. addPushMessage parses each body and,
 * for templates 31 and 352, rejects a push while one of the same template is still queued.
 * processNextPush only peeks at the head. executePushTask then refreshes registered pages,
 * broadcasts the message-box red dot, plays audio and shows a toast or notification as the
 * message's flags ask. Most paths end in executeWithDelay, which after the toast duration or a
 * fixed delay removes the head and calls processNextPush again, so the queue drains as a chain of
 * delayed steps.
 */
package com.valdanor.station.msg.service;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.msg.bean.Message;
import com.valdanor.station.msg.push.AppNotifyUtils;
import com.valdanor.station.msg.push.MsgPushUtil;
import com.valdanor.station.msg.sync.MsgSyncExecutor;
import com.valdanor.station.util.WeakListenerRegistry;
import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgPushManager {

    /**
     * The head at index 0 is the push being shown, and entries leave only through
     * removePushMessage.
     */
    private static final CopyOnWriteArrayList<TitanPushMessage> pushQueue = new CopyOnWriteArrayList<>();

    /**
     * Template ids of queued pushes whose template is in singleTemplateIds; a second push with one
     * of these ids is refused until the first is removed.
     */
    private static final CopyOnWriteArrayList<Integer> templateIdQueue = new CopyOnWriteArrayList<>();

    // 配置只能处理一次的推送tid
    private static final List<Integer> singleTemplateIds = Arrays.asList(31, 352);

    /**
     * Returns false when the body does not parse to a Message or its single-use template is
     * already queued, and nothing is added in either case.
     */
    public static synchronized boolean addPushMessage(TitanPushMessage titanPushMessage) {

        Message message = JsonUtil.fromJson(titanPushMessage.msgBody, Message.class);
        if (message == null) {
            PLog.i("MsgPushManager", "addMsg message == null");
            return false;
        }
        if (singleTemplateIds.contains(message.getTemplate_id())) {
            if (templateIdQueue.contains(message.getTemplate_id())) {
                PLog.i("MsgPushManager", "templateIdList.contains(message.getTemplate_id()), list size: " + templateIdQueue.toString());
                return false;
            } else {
                PLog.i("MsgPushManager", "getTemplate_id: " + message.getTemplate_id());
                templateIdQueue.add(message.getTemplate_id());
                PLog.i("MsgPushManager", "templateIdList add id, list: " + templateIdQueue.toString());
            }
        } else {
            PLog.i("MsgPushManager", "singleIdList !contain getTemplate_id: " + message.getTemplate_id());
        }

        PLog.i("MsgPushManager", "addMsg pushQueue size: " + NullSafeOps.safeCopyOnWriteListSize(pushQueue));
        pushQueue.add(titanPushMessage);
        return true;
    }

    public static synchronized int getQueueSize() {
        return NullSafeOps.safeCopyOnWriteListSize(pushQueue);
    }

    /**
     * Removes the push by equality and, if the body parses, one occurrence of its template id; ids
     * never added here are simply not found.
     */
    public static synchronized void removePushMessage(TitanPushMessage titanPushMessage) {
        PLog.i("MsgPushManager", "update pushQueue size: " + NullSafeOps.safeCopyOnWriteListSize(pushQueue));
        pushQueue.remove(titanPushMessage);
        Message message = JsonUtil.fromJson(titanPushMessage.msgBody, Message.class);
        if (message != null) {
            PLog.i("MsgPushManager", "message.getTemplate_id()");
            // Boxing to Integer selects remove(Object); passing the int would call remove(int
            // index) and drop whatever sits at that position.
            templateIdQueue.remove(new Integer(message.getTemplate_id()));
            PLog.i("MsgPushManager", "update templateIdList remove, list: " + templateIdQueue.toString());
        } else {
            PLog.i("MsgPushManager", "update message == null");
        }
    }

    /**
     * Schedules on the UI thread the removal of this push and the start of the next one; it shows
     * nothing itself.
     */
    public static synchronized void executeWithDelay(TitanPushMessage titanPushMessage) {
        Message message = JsonUtil.fromJson(titanPushMessage.msgBody, Message.class);
        PLog.i("MsgPushManager", "executeWithDelay message：" + titanPushMessage.msgBody);
        if (message != null) {
            Message.MessageToastDTO toastDTO = message.getMessageToast();
            // With a toast, the wait is its duration in ms, or 2000 ms when unset; with no toast
            // or an unparsed body, the wait is 7000 ms.
            if (toastDTO != null) {
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "MsgPushManager#executeWithDelay", new Runnable() {
                    @Override
                    public void run() {
                        PLog.i("MsgPushManager", "messageToast != null dealOtherPush execute");
                        removePushMessage(titanPushMessage);
                        processNextPush();
                    }
                }, toastDTO.duration != null ? UnboxGuard.unboxLong(toastDTO.duration) : 2000L);
            } else {
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "MsgPushManager#executeWithDelay2", new Runnable() {
                    @Override
                    public void run() {
                        PLog.i("MsgPushManager", "messageToast == null dealOtherPush execute");
                        removePushMessage(titanPushMessage);
                        processNextPush();
                    }
                }, 7000L);
            }
        } else {
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "MsgPushManager#executeWithDelay3", new Runnable() {
                @Override
                public void run() {
                    PLog.i("MsgPushManager", "message == null dealOtherPush execute");
                    removePushMessage(titanPushMessage);
                    processNextPush();
                }
            }, 7000L);
        }
    }

    /**
     * Leaves the head in the queue; it is removed only by the task executeWithDelay schedules.
     */
    public static synchronized void processNextPush() {
        PLog.i("MsgPushManager", "pushQueue size: " + NullSafeOps.safeCopyOnWriteListSize(pushQueue));
        if (getQueueSize() > 0) {
            PLog.i("MsgPushManager", "pushQueue size > 0: " + NullSafeOps.safeCopyOnWriteListSize(pushQueue));
            TitanPushMessage message = (TitanPushMessage) NullSafeOps.safeCopyOnWriteListGet(pushQueue, 0);
            if (!TextUtils.isEmpty(message.msgBody)) {
                // Non-empty bodies are handled on MsgSyncExecutor, and an empty body goes straight
                // to the delayed removal.
                MsgSyncExecutor.getInstance().post(() -> executePushTask(message));
            } else {
                executeWithDelay(message);
            }
        }
    }

    /**
     * 具体处理推送
     */
    private static void executePushTask(TitanPushMessage titanPushMessage) {
        PLog.i("MsgPushManager", "start task");

        Message message = JsonUtil.fromJson(titanPushMessage.msgBody, Message.class);
        if (message == null) {
            PLog.i("MsgPushManager", "message == null");
            executeWithDelay(titanPushMessage);
            return;
        }

        // A push for a business type other than the logged-in account's is skipped through the
        // delay path.
        if (message.businessType != AppSession.getInstance().getAccount().getBusinessType()) {
            PLog.i("MsgPushManager", "message == null");
            executeWithDelay(titanPushMessage);
            return;
        }

        // 以下为通知成功的场景：刷新并展示
        // 数据刷新
        if (!TextUtils.isEmpty(message.getRefreshPage())) {
            // Pages registered under refresh_page are notified before the display checks, so a
            // push that later fails a check still refreshes them.
            PLog.i("MsgPushManager", "refresh_page," + message.getRefreshPage());
            WeakListenerRegistry.getInstance().notifyListeners(message.getRefreshPage());
        }
        // 通知消息盒子红点
        if (message.getShowType() != null) {
            PLog.i("MsgPushManager", "msg_type," + message.getShowType());
            // Show type 2 skips the red-dot broadcast and any other non-null value sends
            // new_message_box_push; a null show type ends in the delay path just below.
            if (UnboxGuard.unboxInt(message.getShowType()) != 2) {
                JsonMessage jsonMessage = new JsonMessage();
                jsonMessage.name = "new_message_box_push";
                MessageCenter2.getInstance().sendMessage(jsonMessage);
            }
        } else {
            executeWithDelay(titanPushMessage);
            return;
        }
        // 展示类型（toast / notification通知）
        if (UnboxGuard.unboxInt(message.getShowType()) != 1) {
            // Reached only when show type is not 1; type 1 means red dot only and goes to the
            // delay path in the else.
            Message.MessageToastDTO toastDTO = message.getMessageToast();
            if (toastDTO == null) {
                PLog.i("MsgPushManager", "toastDTO is null");
                executeWithDelay(titanPushMessage);
                return;
            }

            // 播放语音
            if (toastDTO.getAudio_type() != null) {
                // Audio plays before the title and content check, so a push with audio but no text
                // still plays it.
                PLog.i("MsgPushManager", "audio_type," + toastDTO.getAudio_type());
                MsgPushUtil.playAudio(UnboxGuard.unboxInt(toastDTO.getAudio_type()),message.getTemplate_id());
            }

            if (TextUtils.isEmpty(toastDTO.title) || TextUtils.isEmpty(toastDTO.content)) {
                PLog.i("MsgPushManager", "title or content is null");
                executeWithDelay(titanPushMessage);
                return;
            }

            Message.ControlEntity showControl = toastDTO.show_control;
            if (showControl != null) {
                // backNotify is true when the app is in the foreground.
                boolean backNotify = !ActivityLifecycleManager.getInstance().isInBackground();
                // In the foreground with front_show, only sendToast runs and executeWithDelay is
                // not called here, so the push stays at the queue head; without front_show it
                // takes the delay path.
                if (backNotify) {
                    // app 在前台
                    if (showControl.front_show) {
                        // 配置了 toast 展示
                        MsgPushUtil.sendToast(titanPushMessage);
                    } else {
                        executeWithDelay(titanPushMessage);
                    }
                } else {
                    // app 在后台
                    if (showControl.back_show) {
                        // 配置了 notification 通知
                        AppNotifyUtils.showNotification(titanPushMessage, PddActivityThread.getApplication());
                    } else {
                        Logger.i("MsgPushManager", "back_show is false");
                    }
                    // In the background the delay path runs whether or not a notification was
                    // shown.
                    executeWithDelay(titanPushMessage);
                }
            } else {
                executeWithDelay(titanPushMessage);
            }
        } else {
            // 仅红点，不展示 toast / 通知
            executeWithDelay(titanPushMessage);
        }

    }

}
