/*
 * Maps chat conversations between the in-memory Conversation model and the ConversationPO row used
 * for storage, in both directions, one at a time and as whole lists. Most fields copy straight
 * across. The pin flag is stored as 1 or 0. The top flag is carried inside the ext JSON string as
 * isTop "1" and rebuilt from it on read. Each single converter returns null for null input, and
 * the list helpers push every element through those converters with one shared identifier.
 */
package com.valdanor.pinduoduo.datasdk.model.convert;

import android.text.TextUtils;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.ConversationPO;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.model.Conversation;

import java.util.List;

public class ConversationConvert {

    /**
     * Builds a Conversation scoped to identifier from a stored row, or returns null for a null
     * row.
     */
    public static Conversation toConversation(String identifier, ConversationPO po) {
        if (po == null) {
            return null;
        }
        Conversation conversation = Conversation.createConv(identifier);
        conversation.setId(po.getId());
        conversation.setUniqueId(po.getUniqueId());
        conversation.setNickName(po.getNickName());
        conversation.setLogo(po.getLogo());
        conversation.setDraft(po.getDraft());
        // Only a stored value of exactly 1 reads as pinned; 0 or any other number reads as not
        // pinned.
        conversation.setPin(po.getIsPin() == 1);
        conversation.setRemindType(po.getRemindType());
        conversation.setUnreadCount(po.getUnreadCount());
        conversation.setLastLocalId(po.getLastLocalId());
        conversation.setLastMsgId(po.getLastMsgId());
        conversation.setLastReadLocalId(po.getLastReadLocalId());
        conversation.setLastReadMsgId(po.getLastReadMsgId());
        conversation.setDisplayTime(po.getDisplayTime());
        conversation.setUpdateTime(po.getUpdateTime());
        conversation.setSummary(po.getSummary());
        conversation.setLastMessageStatus(po.getLastMessageStatus());
        // A null or empty ext string skips parsing, so this method sets neither the ext nor the
        // top flag.
        if (!TextUtils.isEmpty(po.getExt())) {
            Conversation.ConversationExt ext = JsonUtil.fromJson(
                    po.getExt(), Conversation.ConversationExt.class);
            // A null parse result leaves ext and top untouched. Otherwise top is true only when
            // isTop equals "1": "1" gives true, while "0" or null gives false.
            if (ext != null) {
                conversation.setConversationExt(ext);
                conversation.setTop(TextUtils.equals(ext.isTop, "1"));
            }
        }
        return conversation;
    }

    public static ConversationPO toConversationPO(Conversation conversation) {
        if (conversation == null) {
            return null;
        }
        ConversationPO po = new ConversationPO();
        po.setId(conversation.getId());
        po.setUniqueId(conversation.getUniqueId());
        po.setNickName(conversation.getNickName());
        po.setLogo(conversation.getLogo());
        po.setDraft(conversation.getDraft());
        // Pinned is written as 1 and unpinned as 0, matching the == 1 test in toConversation.
        po.setIsPin(conversation.isPin() ? 1 : 0);
        po.setRemindType(conversation.getRemindType());
        po.setUnreadCount(conversation.getUnreadCount());
        po.setLastLocalId(conversation.getLastLocalId());
        po.setLastMsgId(conversation.getLastMsgId());
        po.setLastReadLocalId(conversation.getLastReadLocalId());
        po.setLastReadMsgId(conversation.getLastReadMsgId());
        po.setDisplayTime(conversation.getDisplayTime());
        po.setUpdateTime(conversation.getUpdateTime());
        po.setSummary(conversation.getSummary());
        po.setLastMessageStatus(conversation.getLastMessageStatus());
        // Writes the top flag into the caller's own ext before serialising it, so the passed
        // Conversation is changed as a side effect. isTop becomes "1" or null, which
        // toConversation reads back as true or false. This step dereferences getConversationExt(),
        // so it expects a non-null ext.
        if (conversation.isTop()) {
            conversation.getConversationExt().isTop = "1";
        } else {
            conversation.getConversationExt().isTop = null;
        }
        po.setExt(JsonUtil.toJson(conversation.getConversationExt()));
        return po;
    }

    /**
     * Runs each element through toConversationPO, keeping list order.
     */
    public static List<ConversationPO> toConversationPOList(List<Conversation> list) {
        return ListStream.of(list).map(ConversationConvert::toConversationPO).toList();
    }

    /**
     * Runs each row through toConversation with the same identifier.
     */
    public static List<Conversation> toConversationList(String identifier, List<ConversationPO> list) {
        return ListStream.of(list).map((ConversationPO c) -> toConversationFor(identifier, c)).toList();
    }

    /**
     * Exists only so the lambda above can pass the captured identifier into toConversation for
     * every row.
     */
    private static Conversation toConversationFor(String identifier, ConversationPO p) {
        return toConversation(identifier, p);
    }
}
