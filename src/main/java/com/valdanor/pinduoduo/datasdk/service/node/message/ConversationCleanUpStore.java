/*
 * Reads a string value from the "chat_datasdk" key-value store under a key built from a
 * conversation cid and a user's unique id, so each pair of conversation and user has its own
 * entry.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message;

import android.content.Context;

import com.valdanor.pinduoduo.datasdk.dbOrm.dao.MessageDao;
import com.valdanor.pinduoduo.kv.KvStoreFactory;

public class ConversationCleanUpStore {

    private Context context;

    private String identifier;
    private MessageDao messageDao;

    public ConversationCleanUpStore(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;

        messageDao = new MessageDao(context, identifier);
    }

    /**
     * The key joins a fixed prefix and both ids with underscores; for example, cid "c1" and user
     * "u9" give "clean_up_conv_last_msg_c1_u9".
     */
    private String buildCleanUpKey(String conversationCid, String selfUniqueId) {
        return "clean_up_conv_last_msg_" + conversationCid + "_" + selfUniqueId;
    }

    /**
     * The store is looked up by name with two false flags on every call rather than held in a
     * field.
     */
    public String readCleanUpValue(String conversationCid, String selfUniqueId) {
        return KvStoreFactory.get("chat_datasdk", false, false).getString(buildCleanUpKey(conversationCid, selfUniqueId));
    }

}
