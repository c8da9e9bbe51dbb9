/*
 * Wraps a per-user chat SDK instance for one fixed conversation. Every call looks the instance up
 * by getStationUserId() and addresses the conversation by the constant key from getChatBizKey().
 * registerMessageListener attaches a static lifecycle listener that syncs on foreground and
 * releases the SDK instance on background. Only once the account reports IM ready does it add the
 * message listener and clear the conversation's unread state; unregisterMessageListener undoes
 * these steps. The other helpers insert, delete, send and page through messages of that same
 * conversation.
 */
package com.valdanor.station.personal.chat;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.lifecycle.AppLifecycleListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.defaultImpl.message.TextMessage;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.pinduoduo.datasdk.service.EventDispatcher2;
import com.valdanor.pinduoduo.datasdk.sync.SyncPushManager;
import com.valdanor.station.biztools.utils.ChatDbMigrator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImClient {
    /**
     * Shared static listener, added by registerMessageListener and removed by
     * unregisterMessageListener.
     */
    private static final AppLifecycleListener appLifecycleListener = new AppLifecycleListener() {
        @Override
        public void onEnterForeground() {
            Logger.i("ImClient", "registerAppLifecycleListener onForeground");
            SyncPushManager.getInstance().syncSeqTypes(Collections.singletonList(1));
        }

        @Override
        public void onEnterBackground() {
            Logger.i("ImClient", "registerAppLifecycleListener onAppBackground");
            SdkInstance.getInstance(getStationUserId()).release();
        }
    };

    /**
     * The SDK instance key is the single database name reported by ChatDbMigrator, so every method
     * here works on the instance for that name.
     */
    public static String getStationUserId() {
        return ChatDbMigrator.getSingleDbName();
    }

    public static String getPddUid() {
        return AppSession.getInstance().getAccount().getUid();
    }

    public static void registerMessageListener(EventDispatcher2.EventListener<Message> messageEventListener) {
        // The lifecycle listener is added before the readiness check, so it is attached even when
        // the method returns early without registering the message listener.
        addLifecycleListener();
        // IM未初始化时，无法获取IM 实例，暂不注册消息
        if(!AppSession.getInstance().getAccount().isImReady()){
            return;
        }
        SdkInstance.getInstance(getStationUserId()).getMessageSyncService().addEventListener(messageEventListener);
        // Registering also clears unread state by deleting the conversation record for the chat
        // key.
        clearUnreadCount();
    }

    /**
     * Unread state is cleared first, then the message listener is detached and the lifecycle
     * listener removed.
     */
    public static void unregisterMessageListener(EventDispatcher2.EventListener<Message> messageEventListener) {
        clearUnreadCount();
        SdkInstance.getInstance(getStationUserId()).getMessageSyncService().removeEventListener(messageEventListener);
        ActivityLifecycleManager.removeListener(appLifecycleListener);
    }

    public static void insertMessage(Message message) {
        SdkInstance.getInstance(getStationUserId()).getMessageSyncService().insertMessage(message);
    }

    public static void deleteMessage(Message message) {
        SdkInstance.getInstance(getStationUserId()).getMessageSyncService().deleteMessage(message);
    }


    public static int getUnreadCount() {
        Conversation conversation = SdkInstance.getInstance(
                getStationUserId()).getConversationSyncService().getConversation(getChatBizKey());
        // Returns -1, not 0, when the SDK has no conversation for the chat key, so callers can
        // tell a missing conversation from zero unread messages.
        return conversation != null ? conversation.getUnreadCount() : -1;
    }

    /**
     * A message counts as customer service when its sender id, decoded into a User, has host id
     * "9"; a null message yields false.
     */
    public static boolean isCustomerServiceMessage(Message event) {
        if (event != null) {
            User user = User.decodeToUser(event.getFromUniqueId());
            return NullSafeOps.safeStringEquals("9", user.getHostId());
        }
        return false;
    }

    /**
     * Clears unread state by deleting the whole conversation record for the chat key rather than
     * resetting a counter.
     */
    public static void clearUnreadCount() {
        SdkInstance.getInstance(getStationUserId()).getConversationSyncService().deleteConversationById(getChatBizKey());
    }

    public static void sendTextMessage(String text) {
        TextMessage.sendText(getStationUserId(), "9", getConversationId(), getChatBizKey(),
                text, null, null);
    }

    /**
     * The result ends with the latest message: with last message L and getHistoryMessages
     * returning [c, b, a], the list is [c, b, a, L]. If there is no last message, an empty list is
     * returned and no history is loaded.
     */
    public static List<Message> getLastSessionMessages() {
        List<Message> messageList = new ArrayList<>();
        Message notifySessionMessage = SdkInstance.getInstance(getStationUserId()).getMessageSyncService().getLastMessage(getChatBizKey());
        if (notifySessionMessage == null) {
            return messageList;
        }
        messageList.add(notifySessionMessage);
        Logger.i("MessageEventListener", "load Last notifySessionMessage " + notifySessionMessage);

        List<Message> historyMessagesList = getHistoryMessages(notifySessionMessage);
        messageList.addAll(0, historyMessagesList);
        return messageList;
    }

    /**
     * Each non-null message from getMessagesBefore (at most 10) is inserted at index 0, which
     * reverses the SDK's order: [a, b, c] becomes [c, b, a]. Null entries are skipped.
     */
    public static List<Message> getHistoryMessages(Message sendMessage) {
        ArrayList<Message> messageList = new ArrayList<>();
        // load up to 10 history messages relative to the given one
        List<Message> historyMessagesList =
                SdkInstance.getInstance(getStationUserId()).getMessageSyncService().getMessagesBefore(
                        getChatBizKey(), sendMessage, 10);

        if (!historyMessagesList.isEmpty()) {
            for (Message message : historyMessagesList) {
                if (message == null) {
                    continue;
                }
                NullSafeOps.safeListAdd(messageList, 0, message);
                Logger.i("MessageEventListener", "load notifySessionMessage " + message);
            }
        }
        return messageList;
    }

    /**
     * Built from the account uid plus a fixed suffix, so it changes with the logged-in account
     * while getChatBizKey stays constant.
     */
    public static String getConversationId() {
        return getPddUid() + "||25";
    }

    public static String getChatBizKey() {
        return "|9|26";
    }

    private static void addLifecycleListener() {
        ActivityLifecycleManager.addListener(appLifecycleListener);
    }

}
