package com.valdanor.pinduoduo.datasdk.service.node;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.ConversationDao;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.convert.ConversationConvert;
import com.valdanor.pinduoduo.datasdk.service.ConversationStore;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.service.util.MsgHelper;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.functional.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies the read state of conversations that the server syncs (read on another device): the
 * conversation is read up to read_msg_id, and has no unread left when that is its last message
 * or a later one. States that can't be applied yet (the message sync has not finished, or the
 * conversation is not stored yet) are kept in the "chat_datasdk" store and applied by
 * applyStoredStateToAll once the message sync is done.
 */
public class SyncConversationNode {
    private final String identifier;
    private final ConversationDao conversationDao;

    public SyncConversationNode(Context context, String identifier) {
        this.identifier = identifier;
        this.conversationDao = new ConversationDao(context, identifier);
    }

    private String storeKey() {
        return "datasdk_conv_sync_state_" + identifier;
    }

    private static KvStore store() {
        return KvStoreFactory.get("chat_datasdk", false, false);
    }

    /**
     * @param fromStore true when the states come from the kept ones; those are not kept again.
     */
    public synchronized void applyStateBeans(List<ConvSyncBean> beans, boolean fromStore) {
        boolean syncFinished = SdkInstance.getInstance(identifier).getMessageSyncService().hasMessage(identifier);
        Map<String, ConvSyncBean> pending = fromStore ? new LinkedHashMap<>() : loadPending();
        List<Conversation> changed = new ArrayList<>();
        Iterator<ConvSyncBean> iterator = NullSafeOps.safeListIterator(beans);
        while (iterator.hasNext()) {
            ConvSyncBean bean = iterator.next();
            if (bean == null || TextUtils.isEmpty(bean.conv_id)) {
                continue;
            }
            Conversation conversation = syncFinished
                    ? ConversationConvert.toConversation(identifier, conversationDao.queryConversation(bean.conv_id)) : null;
            if (conversation == null) {
                if (!fromStore) {
                    pending.put(bean.conv_id, bean);
                }
                continue;
            }
            applyState(conversation, bean);
            changed.add(conversation);
            pending.remove(bean.conv_id);
        }
        if (!fromStore) {
            savePending(pending);
        }
        DataSdkLogger.info("SyncConversationNode", "applied " + changed.size() + " kept " + pending.size());
        if (!changed.isEmpty()) {
            ConversationStore conversationStore = SdkInstance.getInstance(identifier).getConversationSyncService();
            conversationStore.updateConversations(changed);
            conversationStore.postUnreadChangedEvent(ConversationTotalUnreadNode.countUnread(conversationStore.getAllConversations()));
        }
    }

    /**
     * Applies every kept state once; the ones whose conversation still isn't stored are dropped.
     */
    public synchronized void applyStoredStateToAll() {
        Map<String, ConvSyncBean> pending = loadPending();
        if (pending.isEmpty()) {
            return;
        }
        savePending(new LinkedHashMap<>());
        applyStateBeans(new ArrayList<>(pending.values()), true);
    }

    private static void applyState(Conversation conversation, ConvSyncBean bean) {
        if (TextUtils.isEmpty(bean.read_msg_id)) {
            return;
        }
        if (MsgHelper.isIdGreaterThan(bean.read_msg_id, conversation.getLastReadMsgId())) {
            conversation.setLastReadMsgId(bean.read_msg_id);
        }
        if (!MsgHelper.isIdGreaterThan(conversation.getLastMsgId(), bean.read_msg_id)) {
            conversation.setUnreadCount(0);
            conversation.setLastReadLocalId(conversation.getLastLocalId());
        }
    }

    private Map<String, ConvSyncBean> loadPending() {
        String json = store().getString(storeKey(), "");
        if (!TextUtils.isEmpty(json)) {
            try {
                Map<String, ConvSyncBean> map = JsonUtil.fromJson(json, new TypeToken<LinkedHashMap<String, ConvSyncBean>>() {
                }.getType());
                if (map != null) {
                    return map;
                }
            } catch (Exception e) {
                DataSdkLogger.error("SyncConversationNode", "bad kept states: " + e.getMessage());
            }
        }
        return new LinkedHashMap<>();
    }

    private void savePending(Map<String, ConvSyncBean> pending) {
        store().putString(storeKey(), pending.isEmpty() ? "" : JsonUtil.toJson(pending));
    }

    /**
     * One conversation's state as the server syncs it.
     */
    public static class ConvSyncBean {
        @SerializedName("conv_id")
        public String conv_id;
        @SerializedName("chat_type_id")
        public int chat_type_id;
        /** The last message read on any device. */
        @SerializedName("read_msg_id")
        public String read_msg_id;
    }
}
