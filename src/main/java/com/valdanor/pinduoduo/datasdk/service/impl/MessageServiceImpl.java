/*
 * Message store for one identifier: reads go through MessageDao and are converted by
 * MessageConvert, while writes go to node objects that sync, update, resend or check revoked
 * messages. A sync-finished flag is kept in the "chat_datasdk" key-value store under a key that
 * includes the identifier. updateReadStatus sets that flag once, then applies stored conversation
 * state and posts a finished event, and hasMessage reports the flag. getMessagesBefore tops up a
 * short local page from server history, but only after sync has finished, and then queries the
 * database again.
 */
package com.valdanor.pinduoduo.datasdk.service.impl;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.MessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.pinduoduo.datasdk.model.convert.MessageConvert;
import com.valdanor.pinduoduo.datasdk.service.MessageStore;
import com.valdanor.pinduoduo.datasdk.service.httpcall.MessageGetHistoryHttpCall;
import com.valdanor.pinduoduo.datasdk.service.httpcall.model.RemoteMessage;
import com.valdanor.pinduoduo.datasdk.service.node.SyncConversationNode;
import com.valdanor.pinduoduo.datasdk.service.node.message.MessageRevokeNode;
import com.valdanor.pinduoduo.datasdk.service.node.message.MessageUpdateNode;
import com.valdanor.pinduoduo.datasdk.service.node.message.ResendMessageNode;
import com.valdanor.pinduoduo.datasdk.service.node.message.SyncMessageNode;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;

import java.util.List;

public class MessageServiceImpl extends MessageStore {

	/**
	 * Serialises the saving of fetched server history in getMessagesBefore, so concurrent paging
	 * calls on this instance do not save batches at the same time.
	 */
	private final Object lock = new Object();
	private Context context;
	private String identifier;
	private KvStore syncPrefs;

	private MessageDao messageDao;
	private SyncMessageNode syncMessageNode;
	private ResendMessageNode messageNode;
	private MessageUpdateNode messageUpdateNode;

	public MessageServiceImpl(Context context, String identifier) {
		this.context = context;
		this.identifier = identifier;

		// Every identifier shares this one named store, so the keys include the identifier to keep
		// each one's flag apart.
		syncPrefs = KvStoreFactory.create("chat_datasdk", false, false);
		messageDao = new MessageDao(this.context, this.identifier);
		syncMessageNode = new SyncMessageNode(this.context, this.identifier);
		messageUpdateNode = new MessageUpdateNode(context, identifier);
		messageNode = new ResendMessageNode(context, identifier);
	}

	@Override
	protected String getLogTag() {
		return "MessageServiceImpl";
	}

	@Override
	protected String getIdentifier() {
		return this.identifier + "_message_";
	}

	@Override
	public void updateMessageStatus(int scenesType, String jsonData, int startMsgSvrId) {
		syncMessageNode.sync(jsonData, startMsgSvrId);
	}

	@Override
	public void updateReadStatus(int scenesType, boolean finished) {
		// Only a finished sync matters; calls with finished false return and change nothing.
		if (!finished) {
			return;
		}

		// Checking the flag first makes the work below run only the first time per identifier,
		// because later calls find "true".
		if (!hasFinishedSync(identifier)) {
			markSyncFinished();

			DataSdkLogger.infoWithArgs("MessageServiceImpl", "save onMessageSyncFinish  identifier %s", identifier);
			SyncConversationNode node = new SyncConversationNode(context, identifier);
			node.applyStoredStateToAll();

			SdkInstance.getInstance(identifier).getMessageSyncService().postCodeSyncFinishedEvent();
		}
	}

	@Override
	public boolean hasMessage(String identifier) {
		// Answers from the sync-finished flag of the identifier passed in, not from whether any
		// message rows exist.
		return hasFinishedSync(identifier);
	}

	@Override
	public Message getMessageById(long localId) {
		MessagePO messagePO = messageDao.getMessageByLocalId(localId);
		return MessageConvert.toMessageFromPO(identifier, messagePO);
	}

	@Override
	public Message getMessageByMsgId(String msgId) {
		MessagePO messagePO = messageDao.getMessageByMsgId(msgId);

		return MessageConvert.toMessageFromPO(identifier, messagePO);
	}

	@Override
	public Message getLastMessage(String conversationId) {
		MessagePO messagePO = messageDao.getLastMessage(conversationId);
		return MessageConvert.toMessageFromPO(identifier, messagePO);
	}

	@Override
	public List<Message> getMessagesBefore(String conversationId, Message message, int count) {
		List<MessagePO> messagePOList = messageDao
				.getMessagesBeforeId(conversationId, message == null ? null : message.getId(), count);

		// Local page is short: pull older history from the server and query again
		if ((messagePOList == null || NullSafeOps.safeListSize(messagePOList) < count) && SdkInstance
				.getInstance(identifier).getOpenPointService().isIdentifierConvId(identifier) && hasMessage(identifier)) {
			// The self unique id is decoded to a User whose host id goes into the history request,
			// and the value from getConvMinMsgId2 sets where that request starts.
			User selfUser = User.decodeToUser(SdkInstance.getInstance(identifier).getOpenPointService().getSelfUniqueId(identifier));
			String convMinMsgId = messageDao.getConvMinMsgId2(conversationId);
			List<RemoteMessage> messages = new MessageGetHistoryHttpCall(identifier).getHistoryMessages(
					conversationId, convMinMsgId, selfUser.getHostId());
			DataSdkLogger.info("MessageServiceImpl",
					"MessageGetHistoryHttpCall size  " + NullSafeOps.safeListSize(messages));
			// Fewer than 50 results are only logged as a partial page; the flow below is the same
			// either way.
			if (messages == null || NullSafeOps.safeListSize(messages) < 50) {
				DataSdkLogger
						.infoWithArgs("MessageServiceImpl",
								"MessageGetHistoryHttpCall less than One Page uniqueId %s convMinMsgId %s  ",
								conversationId, convMinMsgId
						);
			}

			// A null or empty response skips both the save and the re-query, so the short local
			// page is returned as it was.
			if (NullSafeOps.safeListSize(messages) > 0) {
				List<Message> messageList = ListStream.of(messages).map(m -> toLocalMessage(m))
						.toList();

				synchronized (lock) {
					MessageUpdateNode node = new MessageUpdateNode(context, identifier);
					node.saveMessages(messageList, false);
				}

				// The query runs again with the same arguments so that the rows just saved can
				// fill the page; the result can still be shorter than count.
				messagePOList = messageDao
						.getMessagesBeforeId(conversationId, message == null ? null : message.getId(), count);
			}
		}
		return MessageConvert.toMessageList(identifier, messagePOList);
	}

	private Message toLocalMessage(RemoteMessage m) {
		return MessageConvert.toMessage(m, identifier);
	}

	@Override
	public List<Message> getMessagesAfter(String conversationId, Message message, int count) {
		MessagePO messagePO = MessageConvert.toMessagePO(identifier, message);
		List<MessagePO> messagePOList = messageDao
				.getMessagesAfterMessage(conversationId, messagePO, count);
		return MessageConvert.toMessageList(identifier, messagePOList);
	}

	@Override
	public void insertMessage(Message message) {
		// A message with no id cannot be looked up by local id, so it is ignored.
		if (message == null || message.getId() == null) {
			return;
		}

		Message old = getMessageById(UnboxGuard.unboxLong(message.getId()));
		if (old != null) {
			MessageRevokeNode node = new MessageRevokeNode(context, identifier);
			boolean revoked = node.isRevoked(identifier, old.getMsgId());
			// A stored revoked message is not replaced by an incoming one of a different type,
			// e.g. an incoming text message for a revoked id is dropped.
			if (revoked && old.getType() != message.getType()) {
				return;
			}
		}

		// The write happens only when a stored row with this local id exists; a message with an
		// unknown id is not written here.
		if (old != null) {
			messageUpdateNode.insertAndNotify(message);
		}
	}

	@Override
	public void sendMessage(Message message) {
		messageNode.resend(message);
	}

	@Override
	public void deleteMessage(Message message) {
		messageNode.resend(message);
	}

	@Override
	public void updateMessage(Message message) {
		messageUpdateNode.insertAndNotify(message);
	}

	private String syncFinishedKey(String dispatcherId) {
		// The key is a fixed prefix followed by the id, e.g. "u1" gives
		// "msgsyncsdk_msg_code_sync_finished_keyu1".
		return "msgsyncsdk_msg_code_sync_finished_key" + dispatcherId;
	}

	private boolean hasFinishedSync(String identifier) {
		// Any stored value other than exactly "true" counts as not finished.
		return NullSafeOps.safeStringEquals("true", readSyncPref(syncFinishedKey(identifier)));
	}

	private String readSyncPref(String key) {
		return syncPrefs.getString(key);
	}

	private void markSyncFinished() {
		// commit applies the write that putString prepared.
		syncPrefs.putString(syncFinishedKey(identifier), "true").commit();
	}
}
