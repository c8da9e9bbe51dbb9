/*
 * Stores messages in the local message table and announces the changes through the message sync
 * service. For single messages, insertAndNotify writes with update3 and posts a changed event.
 * updateAndNotify writes with insert3, copies back a positive row id and posts an added event.
 * Both then pass the saved message to ConversationUpdateNode. Batch saves go through saveMessages
 * and, when upsert is supported, drop messages not above the conversation's clean-up mark and
 * messages flagged revoked. The rest are split into stored and new rows by msgId or clientMsgId,
 * and only messages that end with a row id are returned.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.common.stream.StreamAndMap;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.MessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.convert.MessageConvert;
import com.valdanor.pinduoduo.datasdk.service.node.ConversationUpdateNode;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.service.util.MsgHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MessageUpdateNode {
    private Context context;
    private String uid;
    private MessageDao messageDao;

    public MessageUpdateNode(Context context, String uid) {
        this.context = context;
        this.uid = uid;
        this.messageDao = new MessageDao(context, uid);
    }

    /**
     * Writes through update3 and returns a Message rebuilt from the PO, not the passed-in object.
     * Listeners get the rebuilt copy in a changed event.
     */
    private Message insertAndDispatch(Message message) {
        MessagePO po = MessageConvert.toMessagePO(uid, message);
        messageDao.update3(po);
        Message saved = MessageConvert.toMessageFromPO(uid, po);
        SdkInstance.getInstance(uid).getMessageSyncService().postChangedEvent(Arrays.asList(saved));
        return saved;
    }

    private Message upsertAndDispatch(Message message) {
        MessagePO po = MessageConvert.toMessagePO(uid, message);
        // The row id is copied back only when positive. On a failed insert the message keeps
        // whatever id it had, possibly null, yet the added event is still posted.
        long id = messageDao.insert3(po);
        if (id > 0) {
            message.setId(id);
        }
        SdkInstance.getInstance(uid).getMessageSyncService().postAddedEvent(Arrays.asList(message));
        return message;
    }

    private void dispatchToNode(Message message) {
        ConversationUpdateNode node = new ConversationUpdateNode(context, uid);
        node.onMessageUpdated(message);
    }

    /**
     * Upsert path. Stored and new messages are handled separately. The return value holds only
     * messages whose id is non-null after both writes, and every message that still lacks an id is
     * logged.
     */
    private List<Message> saveAndFilterNewList(List<Message> newList, boolean isSync) {
        if (newList == null || NullSafeOps.size(newList) == 0) return new ArrayList<>();

        if (SdkInstance.getInstance(uid).getMessageSyncService().isUpsertSupported(uid)) {
            // Keeps a message only when MsgHelper.isIdGreaterThan says its msgId is above the
            // clean-up value stored for its conversation.
            newList = StreamAndMap.ofList(newList)
                    .filter(this::syncRevokeStatus)
                    .toList();
        }

        if (SdkInstance.getInstance(uid).getMessageSyncService().isUpsertSupported(uid)) {
            // Drops messages whose msgId was flagged by MessageRevokeNode.markRevoked under this
            // uid.
            newList = StreamAndMap.ofList(newList)
                    .filter(this::isNotRevoked)
                    .toList();
        }

        // One query by msgId and one by clientMsgId, so a row matching both can appear twice in
        // matchedList.
        List<MessagePO> matchedList = queryExistingPOs(newList);
        List<Message> localList = new ArrayList<>();
        List<Message> newMsgList = new ArrayList<>();
        for (Iterator iterator = NullSafeOps.iterator(newList); iterator.hasNext(); ) {
            Message msg = (Message) iterator.next();
            // A message counts as stored if any fetched row matches its msgId or, failing that,
            // its clientMsgId.
            boolean isExisted = containsMessage(matchedList, msg);
            if (isExisted) localList.add(msg);
            else newMsgList.add(msg);
        }

        DataSdkLogger.info("MessageUpdateNode", "localList: " + NullSafeOps.size(localList) + " newList: " + NullSafeOps.size(newMsgList));
        updateExisting(matchedList, localList, isSync);
        insertNewMessages(newMsgList, isSync);

        // Stored messages gain their id in updateExisting through copyFromPO, and new ones gain it
        // in insertNewMessages. A message without an id after both steps failed to save and is
        // left out.
        List<Message> filteredList = StreamAndMap.ofList(newList)
                .filter(MessageUpdateNode::isIdSet)
                .toList();

        if (NullSafeOps.size(filteredList) != NullSafeOps.size(newList)) {
            StreamAndMap.ofList(newList).forEach(MessageUpdateNode::logInsertFailureAfterSync);
        }

        return filteredList;
    }

    /**
     * Non-upsert path. Every message is inserted with no lookup for existing rows, and only
     * messages with an id afterwards are returned.
     */
    private List<Message> saveNonUpsertList(List<Message> newList, boolean isSync) {
        if (newList == null || NullSafeOps.size(newList) == 0) return new ArrayList<>();

        insertNewMessages(newList, isSync);
        List<Message> filteredList = StreamAndMap.ofList(newList)
                .filter(MessageUpdateNode::hasId)
                .toList();
        if (NullSafeOps.size(filteredList) != NullSafeOps.size(newList)) {
            StreamAndMap.ofList(newList).forEach(MessageUpdateNode::logInsertFailure);
        }

        return filteredList;
    }

    /**
     * Both lookups receive the whole batch's ids, including null ones. Null lookup results are
     * ignored rather than failing.
     */
    private List<MessagePO> queryExistingPOs(List<Message> messages) {
        List<MessagePO> matched = new ArrayList<>();
        List<String> msgIdList = StreamAndMap.ofList(messages)
                .map(MessageUpdateNode::msgIdOf)
                .toList();
        List<MessagePO> msgIdMatched = messageDao.getMessagesByMsgIds(msgIdList);
        if (msgIdMatched != null) matched.addAll(msgIdMatched);

        List<String> clientMsgIdList = StreamAndMap.ofList(messages)
                .map(MessageUpdateNode::clientMsgIdOf)
                .toList();
        List<MessagePO> clientMsgIdMatched = messageDao.getMessagesByClientMsgIds(clientMsgIdList);
        if (clientMsgIdMatched != null) matched.addAll(clientMsgIdMatched);

        return matched;
    }

    private boolean isSameMessage(MessagePO po, Message message) {
        // An empty stored id never counts as a match. Two messages that both lack a msgId can
        // still match through clientMsgId.
        return (!TextUtils.isEmpty(po.getMsgId()) && TextUtils.equals(po.getMsgId(), message.getMsgId()))
                || (!TextUtils.isEmpty(po.getClientMsgId()) && TextUtils.equals(po.getClientMsgId(), message.getClientMsgId()));
    }

    private boolean containsMessage(List<MessagePO> messagePOList, Message message) {
        int msgIdSize = NullSafeOps.size(StreamAndMap.ofList(messagePOList)
                .filter(po -> matchMsgId(message, po))
                .toList());
        if (msgIdSize > 0) {
            return true;
        }

        return NullSafeOps.size(StreamAndMap.ofList(messagePOList)
                .filter(po -> matchClientMsgId(message, po))
                .toList()) > 0;
    }

    private static boolean matchClientMsgId(Message message, MessagePO po) {
        return !TextUtils.isEmpty(po.getClientMsgId()) && TextUtils.equals(po.getClientMsgId(), message.getClientMsgId());
    }

    private static boolean matchMsgId(Message message, MessagePO po) {
        return !TextUtils.isEmpty(po.getMsgId()) && TextUtils.equals(po.getMsgId(), message.getMsgId());
    }

    private void mergeExistingIds(List<MessagePO> existingPOs, Message message) {
        StreamAndMap.ofList(existingPOs)
                .forEach(it -> copyFromPO(message, it));
    }

    private void copyFromPO(Message message, MessagePO po) {
        // Copies the stored row id onto the incoming message so the later updateList hits the same
        // row.
        if (isSameMessage(po, message)) {
            message.setId(po.getId());
            // 使用已存储的ext，并保留当前消息中的部分字段
            if (!TextUtils.isEmpty(po.getExt())) {
                // The stored ext is the base, and only the seven listed fields come from the
                // incoming message. Other stored ext fields survive the update, for example
                // quoteMsgRevoked set by MessageRevokeNode. When the stored ext is empty, the
                // message keeps its own ext unchanged.
                Message.MessageExt msgExt = JsonUtil.fromJson(po.getExt(), Message.MessageExt.class);
                msgExt.chatTypeId = message.getMessageExt().chatTypeId;
                msgExt.fromMe = message.getMessageExt().fromMe;
                msgExt.signature = message.getMessageExt().signature;
                msgExt.content = message.getMessageExt().content;
                msgExt.context = message.getMessageExt().context;
                msgExt.templateName = message.getMessageExt().templateName;
                msgExt.quoteMsg = message.getMessageExt().quoteMsg;
                message.setMessageExt(msgExt);
            }
        }
    }

    private static String clientMsgIdOf(Message it) {
        return it.getClientMsgId();
    }

    private static String msgIdOf(Message it) {
        return it.getMsgId();
    }

    private static void logInsertFailure(Message it) {
        if (it.getId() == null) {
            DataSdkLogger.error("MessageUpdateNode", "insert failed msgId " + it.getMsgId());
        }
    }

    private static boolean hasId(Message it) {
        return it.getId() != null;
    }

    private static void logInsertFailureAfterSync(Message it) {
        if (it.getId() == null) {
            DataSdkLogger.error("MessageUpdateNode", "insert failed msgId " + it.getMsgId());
        }
    }

    private static boolean isIdSet(Message it) {
        return it.getId() != null;
    }

    private boolean isNotRevoked(Message message) {
        return !new MessageRevokeNode(context, uid).isRevoked(uid, message.getMsgId());
    }

    private boolean syncRevokeStatus(Message msg) {
        String conversationCid = MsgHelper.getConversationCid(uid, msg);
        ConversationCleanUpStore cleanUpStore = new ConversationCleanUpStore(context, uid);
        String lastRevokeMsgId = cleanUpStore.readCleanUpValue(uid, conversationCid);
        return MsgHelper.isIdGreaterThan(msg.getMsgId(), lastRevokeMsgId);
    }

    public void insertAndNotify(Message message) {
        Message saved = insertAndDispatch(message);
        dispatchToNode(saved);
    }

    public void updateAndNotify(Message message) {
        Message saved = upsertAndDispatch(message);
        dispatchToNode(saved);
    }

    /**
     * 用于列表的批量消息存库
     */
    public List<Message> saveMessages(List<Message> messages, boolean isSync) {
        // 支持upsert的sdk，在存储消息时会自动更新原表的消息内容，已存在的消息不会重复插入
        if (SdkInstance.getInstance(uid).getMessageSyncService().isUpsertSupported(uid)) {
            return saveAndFilterNewList(messages, isSync);
        } else {
            return saveNonUpsertList(messages, isSync);
        }
    }

    /**
     * Expects matchedMessages to come from queryExistingPOs for the same batch, so each message
     * can receive its stored id before the rows are converted and updated. The save flag only
     * controls whether a changed event is posted, and the database update always runs.
     */
    public void updateExisting(List<MessagePO> matchedMessages, List<Message> messages, boolean save) {
        // 已存在的消息，则更新
        StreamAndMap.ofList(messages)
                .forEach(msg -> mergeExistingIds(matchedMessages, msg));
        List<MessagePO> updatePOs = MessageConvert.toMessagePOList(uid, messages);
        messageDao.updateList(updatePOs);
        // 只有同步的消息才回调通知
        if (save) {
            SdkInstance.getInstance(uid).getMessageSyncService().postChangedEvent(messages);
        }
    }

    /**
     * Inserts every message as a new row and assigns the returned ids back by position, which
     * relies on the DAO returning ids in input order. The batch goes through insertReverse when
     * its first message's ext marks it as history ("1"), and through insertList otherwise.
     */
    public void insertNewMessages(List<Message> messages, boolean save) {
        List<MessagePO> messagePOList = MessageConvert.toMessagePOList(uid, messages);
        List<Long> idList;
        if (messages != null && NullSafeOps.size(messages) > 0
                && TextUtils.equals(NullSafeOps.get(messages, 0).getMessageExt().historyMessage, "1")) {
            idList = messageDao.insertReverse(messagePOList);
        } else {
            idList = messageDao.insertList(messagePOList);
        }
        // On a size mismatch no ids are assigned and no event is posted. The batch callers then
        // drop every message that had no id before.
        if (NullSafeOps.size(messages) != NullSafeOps.size(idList)) {
            DataSdkLogger.error("MessageUpdateNode", "insertMessageListFromSync msgList size: " + NullSafeOps.size(messages)
                    + " idList.size() " + NullSafeOps.size(idList));
            return;
        }
        for (int j = 0; j < NullSafeOps.size(messages); j++) {
            NullSafeOps.get(messages, j).setId(NullSafeOps.get(idList, j));
        }
        if (save) {
            SdkInstance.getInstance(uid).getMessageSyncService().postAddedEvent(messages);
        }
    }

}
